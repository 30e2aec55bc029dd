// Stand-in for the interface of Google's measurement service that
// FirebaseAnalytics.getScionFrontendApiImplementation returns (analytics SDK, not served by any
// reachable registry). The app calls none of its members.
package x3;

public interface j7_2 {
}

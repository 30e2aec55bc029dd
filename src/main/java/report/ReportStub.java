/*
 * Empty final class with no members; it cannot be subclassed.
 */
package report;

public final class ReportStub {
}

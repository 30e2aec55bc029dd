// Stand-in for the analytics SDK's wrapper of the measurement service (not served by any
// reachable registry): FirebaseAnalytics.getScionFrontendApiImplementation builds it.
package g5;

import com.google.android.gms.internal.measurement.w2_2;

import x3.j7_2;

public class a_2 implements j7_2 {
    public final w2_2 measurement;

    public a_2(w2_2 measurement) {
        this.measurement = measurement;
    }
}

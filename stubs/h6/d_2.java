// Stand-in for Firebase Installations (com.google.firebase:firebase-installations, not served by
// any reachable registry), as FirebaseAnalytics calls it: one installation id, made once and kept
// for the life of the process.
package h6;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class d_2 {
    private static final d_2 instance = new d_2();
    private final String id = UUID.randomUUID().toString();

    public static d_2 k() {
        return instance;
    }

    public Task<String> getId() {
        return Tasks.forResult(id);
    }
}

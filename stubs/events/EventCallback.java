// Stand-in for the event listener interface of Google's measurement service (analytics SDK),
// which no reachable registry serves: called back once for each event that is logged.
package events;

import android.os.Bundle;

public interface EventCallback {
    void onEvent(String origin, String name, Bundle params, long timestampMillis);
}

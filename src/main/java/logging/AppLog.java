/*
 * Hands out the one named logger the app writes to.
 */
package logging;

import java.util.logging.Logger;

/**
 * The app's logger.
 */
public class AppLog {

    public static Logger getLogger() {
        return Logger.getLogger("Ixvolia");
    }
}

package app.timer;

/**
 * Utility methods for timer devices
 */

public final class DeviceUtil {

    /**
     * Attach the given timer device
     * @param device device to attach
     */
    public static void attach(TimerDevice device)
    {

    }
}

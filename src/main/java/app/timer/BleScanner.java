package app.timer;

/**
 * A Bluetooth LE scan that can be started and stopped.
 */
public abstract class BleScanner {
    /**
     * Start or stop scanning
     *
     * @param scanning true to start, false to stop
     */
    public abstract void setScanning(boolean scanning);
}

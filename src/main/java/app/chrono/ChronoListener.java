package app.chrono;

/**
 * Callbacks a device uses to report readings, status changes and errors.
 */
public interface ChronoListener {
  void onValue(int v, int count);

  void onStatus(String status, String message);

  void onError(Throwable e);
}

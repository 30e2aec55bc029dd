package app.chrono;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Kinds of chronograph, stored by id in the "chronographs" preference.
 */
public enum ChronoType {
  ProChrono("prochrono", "ProChrono Digital", "", "https://www.competitionelectronics.com/"),
  ProChronoBle("prochronoble", "ProChrono DLX", "ProChrono", "https://www.competitionelectronics.com/"),
  ChronoSim("sim", "Simulated chronograph", null, null);

  public final String id;
  public final String label;
  /**
   * Prefix of the advertised name to scan for; blank means a choice among the bonded devices.
   */
  public final String namePrefix;
  public final String helpUrl;

  ChronoType(String id, String label, String namePrefix, String helpUrl) {
    this.id = id;
    this.label = label;
    this.namePrefix = namePrefix;
    this.helpUrl = helpUrl;
  }

  /**
   * The Bluetooth kinds need Bluetooth on the device; the simulator is always there.
   */
  public boolean isAvailable(Context ctx) {
    return this == ChronoSim || ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
  }
}

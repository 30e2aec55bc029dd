/*
 * Base for chronograph sources: it holds the list position, type and address, and forwards
 * readings, status and errors to one listener. Device lists are stored as one string of
 * '|'-separated entries. appendEntry builds that string, parseList splits it, and fromEntry turns
 * each entry into a ClassicBluetoothChrono, BleChrono or SimulatedChrono by matching the type id.
 */
package app.chrono;

import android.app.Activity;
import android.content.Context;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class ChronoDevice {
  public final int index;
  public final ChronoType chronoType;

  public final String address;
  public ChronoListener listener;

  public ChronoDevice(int index, ChronoType chronoType, String address) {
    this.index = index;
    this.chronoType = chronoType;
    this.address = address;
  }

  // Entries have the form "type" or "type@address" and are joined with '|'.
  public static String appendEntry(String s, ChronoType chronoType, String address) {
    String e = address == null ? chronoType.id : chronoType.id + "@" + address;
    // A blank list yields just the new entry; otherwise the entry is appended after '|', with no
    // check for duplicates.
    return StringUtils.isBlank(s) ? e : s + "|" + e;
  }

  public static ArrayList<ChronoType> availableTypes(Context ctx) {
    ArrayList<ChronoType> l = new ArrayList<ChronoType>();
    for (ChronoType c : ChronoType.values()) {
      if (c.isAvailable(ctx))
        l.add(c);
    }
    return l;
  }

  public static ChronoDevice fromEntry(int index, String s) {
    // Entries for the two Bluetooth types need an address after '@'; an unrecognized type id gives
    // null.
    String[] fields = s.split("@");
    ChronoDevice result = null;
    if (fields != null) {
      String type = fields[0];
      if (ChronoType.ProChrono.id.equals(type)) {
        String address = fields[1]; // require
        result = new ClassicBluetoothChrono(index, address);
      } else if (ChronoType.ProChronoBle.id.equals(type)) {
        String address = fields[1]; // require
        result = new BleChrono(index, address);
      } else if (ChronoType.ChronoSim.id.equals(type)) {
        result = new SimulatedChrono(index);
      }
    }
    return result;
  }

  public static ArrayList<ChronoDevice> parseList(String s) {
    ArrayList<ChronoDevice> list = new ArrayList<ChronoDevice>();
    if (!StringUtils.isBlank(s)) {
      String[] entries = s.split(Pattern.quote("|"));
      for (int i = 0; i < entries.length; i++) {
        // The index is the entry's position in the string, so skipping an unknown entry leaves a
        // gap: if the middle of three entries is unknown, the devices get indexes 0 and 2.
        ChronoDevice d = fromEntry(i, entries[i]);
        if (d != null)
          list.add(d);
      }
    }
    return list;
  }

  public abstract boolean connect(Activity ctx);

  public void disconnect() {
  }

  public void reset() {
  }

  public void notifyStatus(String status, String message) {
    // Copied to a local so that a concurrent setListener(null) between the check and the call
    // cannot cause a NullPointerException.
    ChronoListener l = listener;
    if (l != null)
      l.onStatus(status, message);
  }

  public void notifyError(Throwable e) {
    ChronoListener l = listener;
    if (l != null)
      l.onError(e);
  }

  public void notifyValue(int v, int count) {
    ChronoListener l = listener;
    if (l != null)
      l.onValue(v, count);
  }

  public void setListener(ChronoListener listener) {
    this.listener = listener;
  }

}

/*
 * Reads a chronograph over a Bluetooth RFCOMM socket using ASCII hex frames and passes readings to
 * the listener. connect opens the socket by address and starts a polling chain on a two-thread
 * scheduler. Each poll sends command 0x3 through send, which writes the frame, waits 100 ms and
 * calls readFrame to parse any reply. reset sends command 0x7 on the same scheduler. After an I/O
 * failure send clears socket, which ends the chain.
 */
package app.chrono;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import app.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleChrono extends ChronoDevice {
  public BluetoothSocket socket;
  public ScheduledExecutorService scheduler;

  public BleChrono(int index, String address) {
    super(index, ChronoType.ProChronoBle, address);
  }

  /**
   * Sums the characters mod 256 and subtracts the result from 256, mod 256: "00000003" gives 256 - 131 =
   * 125, sent as "7D".
   */
  public static int checksum(String s) {
    int checksum = 0;
    for (int i = 0; i < s.length(); i++) {
      checksum += s.charAt(i);
    }
    return (256 - checksum % 256) % 256;
  }

  /**
   * Builds the frame body without the ':' or the checksum: data length, value, hit and command as
   * two uppercase hex digits each, then data.
   */
  public static String buildFrame(int command, int value, int hit, String data) {
    return String.format("%02X%02X%02X%02X%s", data.length(), value, hit,
       command, data);
  }

  public static int frameChecksum(int command, int value, int hit, String data) {
    return checksum(buildFrame(command, value, hit, data));
  }

  @Override
  public void reset() {
    // Does nothing before connect, because only connect creates scheduler.
    if (scheduler != null)
      scheduler.submit(new Runnable() {
        @Override
        public void run() {
          notifyValue(0, 1);
          send(buildFrame(0x7, 0, 0, ""));
        }
      });
  }

  @Override
  public boolean connect(Activity actx) {
    if (!actx.getPackageManager().hasSystemFeature(
       PackageManager.FEATURE_BLUETOOTH)) {
      notifyStatus("ERR", "Bluetooth not supported");
      return false;
    }

    BluetoothManager bluetoothManager = (BluetoothManager) actx
       .getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter bta = bluetoothManager.getAdapter();
    if (bta == null || !bta.isEnabled()) {
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      // Returns false at once; connect must be called again once Bluetooth is on.
      actx.startActivityForResult(enableBtIntent, 101);
      return false;
    }

    BluetoothDevice d = bta.getRemoteDevice(address);
    if (d == null) {
      notifyStatus("ERR", "Device not found " + address);
      return false;
    }

    scheduler = Executors.newScheduledThreadPool(2);

    try {
      socket = d.createRfcommSocketToServiceRecord(UUID
         .fromString("00001101-0000-1000-8000-00805f9b34fb"));
      socket.connect();
      notifyStatus("OK", null);
      schedulePoll();
    } catch (Exception e) {
      notifyError(e);
    }

    // Returns true once a socket attempt was made, even if it failed; the failure reaches the
    // listener through notifyError.
    return true;
  }

  @Override
  public void disconnect() {
    if (scheduler != null) {
      scheduler.shutdownNow();
      scheduler = null;
    }
    IoUtils.closeQuietly(socket);
  }

  public static int parseHex(String part) {
    return Integer.parseInt(part, 16);
  }

  // Frame: ':' + length, value, hit, command (2 hex digits each) + data + checksum.
  public void readFrame() throws IOException {
    InputStream is = socket.getInputStream();
    // Takes only bytes already available, in one read of at most 1024. sb is local, so bytes of an
    // incomplete frame are not kept for a later call.
    if (is == null || is.available() <= 0)
      return;
    byte[] buf = new byte[1024];
    int rsz = is.read(buf);
    if (rsz <= 0)
      return;
    StringBuilder sb = new StringBuilder();
    sb.append(new String(buf, 0, rsz, "US-ASCII"));
    while (sb.length() > 0 && sb.charAt(0) != ':') {
      sb.deleteCharAt(0);
    }

    int sz = sb.length(), frameSz = 0;
    // At least 11 characters are needed: ':', 8 header digits and 2 checksum digits. The length
    // field counts data characters, so for length "04" frameSz is 1 + 8 + 4 + 2 = 15.
    if (sz > 10 && sb.charAt(0) == ':') {
      int dataSz = parseHex(sb.substring(1, 3)) / 2;
      frameSz = 1 + 8 + 2 * dataSz + 2;
      if (sz < frameSz) {
        frameSz = 0;
      }
    }
    if (frameSz <= 0)
      return;
    String f = sb.substring(0, frameSz);
    sb.delete(0, frameSz);

    int dataSz = parseHex(f.substring(1, 3)) / 2;
    int command = parseHex(f.substring(7, 9));
    int hit = parseHex(f.substring(5, 7));
    int msg4 = parseHex(f.substring(3, 5));
    int cksumpos = 1 + 8 + 2 * dataSz;
    String data = f.substring(9, cksumpos);
    int checksum = parseHex(f.substring(cksumpos, cksumpos + 2));

    // The rebuilt body matches the received one only when the length field equals the actual
    // length of data.
    int calcCheckSum = frameChecksum(command, msg4, hit, data);
    if (calcCheckSum != checksum) {
      notifyStatus("CHK", "Checksum error");
    } else {
      // Data "2003" gives 0x20 | (0x03 << 8) = 800, so the first byte is the low one; hit is
      // reported as the count.
      if (command == 0xc && data.length() == 4) {
        int v = parseHex(data.substring(0, 2))
           | ((parseHex(data.substring(2, 4)) << 8));
        notifyValue(v, hit);
      }
    }
  }

  public void poll() {
    // Returning without rescheduling ends the polling chain.
    if (socket == null)
      return;
    send(buildFrame(0x3, 0, 0, ""));
    schedulePoll();
  }

  public final void schedulePoll() {
    if (scheduler != null)
      scheduler.schedule(new Runnable() {
        @Override
        public void run() {
          poll();
        }
      }, 1000L, TimeUnit.MILLISECONDS);
  }

  /**
   * Synchronized so that a poll and a reset on the two scheduler threads cannot interleave writes
   * and reads. Any failure, including a null socket, is reported, and the socket is then closed
   * and cleared.
   */
  public synchronized void send(String frame) {
    try {
      int cksum = checksum(frame);
      String cmd = ":" + frame + String.format("%02X", cksum);
      OutputStream os = socket.getOutputStream();
      os.write(cmd.getBytes());
      os.flush();
      Thread.sleep(100); // wait briefly before reading the reply
      readFrame();
    } catch (Exception e) {
      notifyError(e);
      IoUtils.closeQuietly(socket);
      socket = null;
    }
  }

}

/*
 * STAND-IN DEVICE, not part of the app and not a real chronograph. The app reads a ProChrono-type
 * chronograph over a Bluetooth serial link (app.chrono.ClassicBluetoothChrono and BleChrono), and
 * none is on this machine. This class is that chronograph at the far end of the link: it reads the
 * frames the app sends (':', length, value, hit and command as two hex digits each, data, then a
 * checksum) and answers a poll with the next velocity that was fired through it, as the frame the
 * app parses (command 0x0C, the shot number as hit, the velocity as two bytes low byte first).
 *
 * Use: give it the two ends of the link (what the app writes, what the app reads), start() it,
 * then fire(velocity) for each shot.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class StandInChrono implements Runnable {
    public final InputStream fromApp;
    public final OutputStream toApp;
    public final ConcurrentLinkedQueue<Integer> velocities = new ConcurrentLinkedQueue<Integer>();
    public int shots = 0;
    public volatile int polls = 0;
    public Thread thread;

    public StandInChrono(InputStream fromApp, OutputStream toApp) {
        this.fromApp = fromApp;
        this.toApp = toApp;
    }

    public void start() {
        thread = new Thread(this, "stand-in chronograph");
        thread.setDaemon(true);
        thread.start();
    }

    public void fire(int velocity) {
        velocities.add(velocity);
    }

    public static int checksum(String s) {
        int sum = 0;
        for (int i = 0; i < s.length(); i++)
            sum += s.charAt(i);
        return (256 - sum % 256) % 256;
    }

    public static String frame(int command, int value, int hit, String data) {
        String body = String.format(Locale.ENGLISH, "%02X%02X%02X%02X%s", data.length(), value, hit, command, data);
        return ":" + body + String.format(Locale.ENGLISH, "%02X", checksum(body));
    }

    @Override
    public void run() {
        StringBuilder line = new StringBuilder();
        try {
            int c;
            while ((c = fromApp.read()) != -1) {
                if (c == ':')
                    line.setLength(0);
                line.append((char) c);
                // a frame is ':', eight header digits, the data and two checksum digits
                if (line.length() < 11 || line.length() < 11 + Integer.parseInt(line.substring(1, 3), 16))
                    continue;
                int command = Integer.parseInt(line.substring(7, 9), 16);
                line.setLength(0);
                if (command == 0x7) {
                    shots = 0;
                    answer(frame(0x7, 0, 0, ""));
                } else if (command == 0x3) {
                    polls++;
                    Integer velocity = velocities.poll();
                    answer(velocity == null ? frame(0x3, 0, shots, "")
                            : frame(0xC, 0, ++shots, String.format(Locale.ENGLISH, "%02X%02X", velocity & 0xFF, velocity >> 8)));
                }
            }
        } catch (IOException | RuntimeException e) {
            // the link closed: the chronograph is off.
        }
    }

    public void answer(String frame) throws IOException {
        toApp.write(frame.getBytes(StandardCharsets.US_ASCII));
        toApp.flush();
    }
}

/*
 * STAND-IN DEVICE, not part of the app and not a real timer. The app reads Bluetooth LE shot
 * timers (AMG, RangeTech, ProTimer 1 and 2, SG, SSP, ShooterKun, SP M1A2) that are not on this
 * machine. This class is such a timer at the far end of a GATT link: it offers the GATT service
 * that the app's BtService* classes look up, takes the commands the app writes and sends back, as
 * notifications, the frames that the app's receivers parse (settings, live shots, pulled strings).
 * It answers only what the app's code reads; where the app's command strings are blank
 * (RangeTech, M1A2) it reacts to none.
 *
 * Use under a host whose Bluetooth stands in for the phone's (Robolectric's shadows): offer
 * gattService() on the GATT that the app connects, make link(gatt, appCallback) that GATT's
 * callback, then shoot(...) fires a string of shots.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class StandInTimer {
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** AMG, RT, ProTimer, ProTimer2, SG, SSP, SK or M1A2 */
    public final String kind;
    public final UUID serviceUuid;
    public final UUID notifyUuid;
    public final UUID writeUuid;
    /** Commands received, as text */
    public final List<String> received = new ArrayList<String>();
    /** The device's settings, by the names of its own protocol */
    public final Map<String, Integer> settings = new LinkedHashMap<String, Integer>();
    public double[] lastString = new double[0];
    public int sequence = 0;
    public BluetoothGatt gatt;
    public BluetoothGattCallback app;

    public StandInTimer(String kind) {
        this.kind = kind;
        String[] uuids;
        if ("AMG".equals(kind)) {
            uuids = new String[]{"6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400003-b5a3-f393-e0a9-e50e24dcca9e", "6e400002-b5a3-f393-e0a9-e50e24dcca9e"};
        } else if ("RT".equals(kind)) {
            uuids = new String[]{"958de860-ee25-4627-9cf8-7821b18cbd29", "958de862-ee25-4627-9cf8-7821b18cbd29", "958de861-ee25-4627-9cf8-7821b18cbd29"};
        } else if ("ProTimer".equals(kind)) {
            uuids = new String[]{"0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb"};
        } else if ("ProTimer2".equals(kind)) {
            uuids = new String[]{"26cc3fc0-6241-f5b4-5347-63a3097f6764", "26cc3fc2-6241-f5b4-5347-63a3097f6764", "26cc3fc1-6241-f5b4-5347-63a3097f6764"};
        } else if ("SG".equals(kind)) {
            uuids = new String[]{"0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb"};
        } else if ("SSP".equals(kind)) {
            uuids = new String[]{"6ee549a3-73cb-4f08-8569-39280e8103ec", "12953d54-24ba-4caa-861c-183ca06fff33", "12953d54-24ba-4caa-861c-183ca06fff33"};
        } else if ("SK".equals(kind)) {
            uuids = new String[]{"a9127c8e-3710-4628-bfe4-e8a1060d7682", "d0092001-dd0d-44fb-a69c-6eb9839e0284", "d0092001-dd0d-44fb-a69c-6eb9839e0284"};
        } else if ("M1A2".equals(kind)) {
            uuids = new String[]{"0000fff0-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb", "0000fff2-0000-1000-8000-00805f9b34fb"};
        } else {
            throw new IllegalArgumentException("unknown timer kind " + kind);
        }
        serviceUuid = UUID.fromString(uuids[0]);
        notifyUuid = UUID.fromString(uuids[1]);
        writeUuid = UUID.fromString(uuids[2]);
        settings.put("sensitivity", 5);
        settings.put("echo", 80);
        settings.put("volume", 3);
        settings.put("delay", 30);
        settings.put("par", 0);
    }

    /**
     * The GATT service that the device offers: a characteristic that notifies (with its client
     * configuration descriptor) and one that takes writes, one and the same where the UUIDs are.
     */
    public BluetoothGattService gattService() {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        if (!writeUuid.equals(notifyUuid)) {
            service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return service;
    }

    /**
     * The callback to give the GATT: it hands the app's callback every event and passes what the
     * app writes to this device.
     */
    public BluetoothGattCallback link(BluetoothGatt gatt, final BluetoothGattCallback appCallback) {
        this.gatt = gatt;
        this.app = appCallback;
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicRead(g, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                app.onCharacteristicChanged(g, characteristic);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                receive(characteristic.getValue());
            }
        };
    }

    /**
     * Send one frame to the app as a notification of the notify characteristic.
     */
    public void send(byte[] frame) {
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(notifyUuid);
        characteristic.setValue(frame);
        app.onCharacteristicChanged(gatt, characteristic);
    }

    public void send(String text) {
        send(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fire a string of shots; times are seconds from the start signal.
     */
    public void shoot(double... times) {
        lastString = times.clone();
        sequence++;
        if ("AMG".equals(kind)) {
            for (int i = 0; i < times.length; i++)
                send(amgShot(2, i + 1, times.length, times[i]));
        } else if ("RT".equals(kind)) {
            send("!RT:BEEP|" + sequence);
            for (int i = 0; i < times.length; i++)
                send("!SHOT" + Math.round(times[i] * 1000) + "|" + (i + 1) + "|" + sequence);
            send("!RT:BUTTONUP");
        } else if (kind.startsWith("ProTimer")) {
            sendJson(shotList());
        } else if ("SG".equals(kind)) {
            send(sgFrame(0));
            for (double time : times) {
                int ms = (int) Math.round(time * 1000);
                send(sgFrame(4, ms >> 24, ms >> 16, ms >> 8, ms));
            }
            send(sgFrame(1));
        } else if ("SSP".equals(kind)) {
            for (double time : times)
                send(String.format(Locale.ENGLISH, "%.2f", time));
        } else if ("SK".equals(kind)) {
            send(skRecord('0', 0, 0));
            for (int i = 0; i < times.length; i++)
                send(skRecord('1', times[i], i + 1));
            send(skRecord('2', 0, 0));
        } else if ("M1A2".equals(kind)) {
            send(new byte[]{(byte) 0xF8, (byte) 0xF9, 0x34, (byte) sequence, 0, 0});
            for (int i = 0; i < times.length; i++) {
                int hundredths = (int) Math.round(times[i] * 100);
                int whole = hundredths / 100;
                send(new byte[]{(byte) 0xF8, (byte) 0xF9, 0x36, (byte) (whole >> 8), (byte) whole, (byte) (hundredths % 100),
                        (byte) (i + 1), (byte) sequence, 0, 0});
            }
            send(new byte[]{(byte) 0xF8, (byte) 0xF9, 0x18, 0, 0, 0});
        }
    }

    /**
     * A command written by the app.
     */
    public void receive(byte[] command) {
        String text = new String(command, StandardCharsets.UTF_8);
        received.add(text);
        if ("AMG".equals(kind)) {
            receiveAmg(text);
        } else if (kind.startsWith("ProTimer")) {
            receiveProTimer(text);
        } else if ("SG".equals(kind)) {
            receiveSg(command);
        } else if ("SSP".equals(kind)) {
            if ("R".equals(text))
                lastString = new double[0];
        } else if ("SK".equals(kind)) {
            if ("20000".equals(text)) {
                for (int i = lastString.length; i > 0; i--)
                    send(skRecord('3', lastString[i - 1], i));
            } else if (text.length() == 5 && text.charAt(0) == '0') {
                sequence++;
                settings.put("par", Integer.parseInt(text.substring(1)) * 10);
                send(skRecord('0', 0, 0));
            }
        }
    }

    public void receiveAmg(String text) {
        if (text.startsWith("SET SENSITIVITY ")) {
            settings.put("sensitivity", Integer.parseInt(text.substring(16).trim()));
        } else if (text.startsWith("SET ECHO DELAY ")) {
            settings.put("echo", Integer.parseInt(text.substring(15).trim()) * 10);
        } else if (text.startsWith("SET PAR TYPE ")) {
            if ("0".equals(text.substring(13).trim()))
                settings.put("par", 0);
        } else if (text.startsWith("SET PAR TIME 1 ")) {
            settings.put("par", Integer.parseInt(text.substring(15).trim()) * 10);
        } else if ("REQ SETTINGS".equals(text)) {
            int par = settings.get("par") / 10, echo = settings.get("echo"), delay = settings.get("delay");
            send(new byte[]{100, (byte) (int) settings.get("sensitivity"), 1, (byte) (delay >> 8), (byte) delay, 0, 0,
                    (byte) (par > 0 ? 1 : 0), (byte) (par >> 8), (byte) par, 0, 0, 0, 0, (byte) (echo >> 8), (byte) echo,
                    (byte) (int) settings.get("volume"), 0, 1, 0});
        } else if ("REQ SCREEN HEX".equals(text) && lastString.length > 0) {
            send(amgShot(0, lastString.length, lastString.length, lastString[lastString.length - 1]));
        } else if ("REQ STRING HEX".equals(text)) {
            for (int first = 0; first < lastString.length; first += 9) {
                int count = Math.min(9, lastString.length - first);
                byte[] chunk = new byte[2 + 2 * count];
                chunk[0] = (byte) (10 + first / 9);
                chunk[1] = (byte) count;
                for (int i = 0; i < count; i++) {
                    int hundredths = (int) Math.round(lastString[first + i] * 100);
                    chunk[2 + 2 * i] = (byte) (hundredths >> 8);
                    chunk[3 + 2 * i] = (byte) hundredths;
                }
                send(chunk);
            }
        }
    }

    /**
     * A shot packet: flags (2: holds a time), shot index, shot count, time in hundredths and the
     * string's sequence in bytes 12 and 13.
     */
    public byte[] amgShot(int flags, int index, int count, double time) {
        int hundredths = (int) Math.round(time * 100);
        return new byte[]{1, (byte) flags, (byte) index, (byte) count, (byte) (hundredths >> 8), (byte) hundredths,
                0, 0, 0, 0, 0, 0, (byte) (sequence >> 8), (byte) sequence};
    }

    public void receiveProTimer(String text) {
        try {
            JSONObject message = new JSONObject(text);
            String type = message.optString("t");
            if ("settings".equals(type)) {
                sendJson("{\"t\":\"settings\",\"SS\":\"" + settings.get("sensitivity") + "\",\"DT\":\"" + settings.get("echo")
                        + "\",\"VL\":\"" + settings.get("volume") + "\",\"SD\":\"FX\",\"PT1\":\"" + settings.get("par")
                        + "\",\"PT2\":\"0\",\"PT3\":\"0\",\"PT4\":\"0\",\"PT5\":\"0\",\"VER\":\"1.0\"}");
            } else if ("write-settings".equals(type)) {
                String[][] keys = {{"SS", "sensitivity"}, {"DT", "echo"}, {"PT1", "par"}};
                for (String[] key : keys) {
                    if (message.has(key[0]))
                        settings.put(key[1], message.getInt(key[0]));
                }
            } else if ("get-string".equals(type) && lastString.length > 0) {
                sendJson(shotList());
            }
        } catch (Exception e) {
            // not a message of this device: ignored.
        }
    }

    public String shotList() {
        StringBuilder shots = new StringBuilder();
        for (double time : lastString) {
            shots.append(shots.length() == 0 ? "" : ",").append('"').append(Math.round(time * 1000)).append('"');
        }
        return "{\"t\":\"shot-list\",\"shotLists\":[{\"index\":\"" + sequence + "\",\"start\":\"0\",\"shots\":[" + shots + "]}]}";
    }

    /**
     * JSON messages go out in packets of 20 bytes, the size of a notification.
     */
    public void sendJson(String json) {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        for (int offset = 0; offset < bytes.length; offset += 20) {
            byte[] packet = new byte[Math.min(20, bytes.length - offset)];
            System.arraycopy(bytes, offset, packet, 0, packet.length);
            send(packet);
        }
    }

    public void receiveSg(byte[] command) {
        if (command.length < 4 || (command[0] & 0xFF) != 0xFF)
            return;
        int crc = ((command[command.length - 2] & 0xFF) << 8) | (command[command.length - 1] & 0xFF);
        byte[] body = new byte[command.length - 2];
        System.arraycopy(command, 0, body, 0, body.length);
        if (crc != crc16(body))
            return;
        switch (command[1]) {
            case 0:
                send(sgFrame(0));
                break;
            case 1:
                send(sgFrame(1));
                break;
            case 9:
                int delay = settings.get("delay");
                send(sgFrame(9, delay >> 8, delay, settings.get("sensitivity")));
                break;
            case 23:
                send(sgFrame(23, 0, settings.get("sensitivity"), settings.get("volume"), settings.get("echo") / 10));
                break;
        }
    }

    /**
     * A frame: 0xFF, the command, its payload, then CRC-16 (polynomial 0x1021) of all of it.
     */
    public static byte[] sgFrame(int command, int... payload) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(0xFF);
        bytes.write(command);
        for (int b : payload)
            bytes.write(b);
        int crc = crc16(bytes.toByteArray());
        bytes.write(crc >> 8);
        bytes.write(crc);
        return bytes.toByteArray();
    }

    public static int crc16(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    /**
     * A record: type, two reserved digits, time in hundredths (6 digits), shot index (2 digits),
     * string id (7 hex digits).
     */
    public byte[] skRecord(char type, double time, int index) {
        return String.format(Locale.ENGLISH, "%c00%06d%02d%07x", type, Math.round(time * 100), index, sequence)
                .getBytes(StandardCharsets.US_ASCII);
    }
}

/*
 * Network endpoint record with identity, location and status fields. displayName and formatCode
 * turn the address and port into a short hex code. toBytes turns a dotted address into four bytes.
 * Equality and hashing use only address, port, group and serial.
 */
package app.model;

import app.util.NumberFormatter;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

public class NetworkAddress implements Serializable {
    /**
     * Static and mutable; formatCode leaves the port out only when it equals this value.
     */
    public static int defaultPort = 59613;
    public String group;
    public String serial;
    public String address = null;
    /**
     * -1 marks a port that has not been set; priority uses the same convention.
     */
    public int port = -1;
    public String name;
    public String description;
    public String owner;
    public String location;
    public int priority = -1;
    public boolean active;
    public String remark;
    public boolean deleted;

    public NetworkAddress() {
    }

    public NetworkAddress(NetworkAddress o) {
        group = o.group;
        serial = o.serial;
        address = o.address;
        port = o.port;
        name = o.name;
        description = o.description;
        owner = o.owner;
        location = o.location;
        priority = o.priority;
        active = o.active;
        deleted = o.deleted;
        remark = o.remark;
    }

    public String displayName() {
        // Without an address the display is just the name, which may be null.
        if (address == null) {
            return name;
        }
        // Otherwise it shows the hex code, " : " and the name.
        return formatCode(address, port) + " : " + name;
    }

    // Hex code from the last two address parts, followed by the port when it is not the default one.
    public static String formatCode(String address, int port) {
        String s2 = "0000";
        String[] iSplit = address.replace(".", "-").split("-");
        if (iSplit.length > 1) {
            s2 = Integer.toHexString(NumberFormatter.parseIntOrDefault(iSplit[iSplit.length - 2], 0));
            while (s2.length() < 2) {
                s2 = "0" + s2;
            }
            String s22 = Integer.toHexString(NumberFormatter.parseIntOrDefault(iSplit[iSplit.length - 1], 0));
            while (s22.length() < 2) {
                s22 = "0" + s22;
            }
            s2 = s2 + s22;
        }
        if (port != defaultPort) {
            String s23 = Integer.toHexString(port);
            while (s23.length() < 4) {
                s23 = "0" + s23;
            }
            s2 = s2 + s23;
        }
        return s2.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Left-pads the lower-case hex form with zeros up to width and never truncates: padHex(255, 4)
     * gives "00ff", while a longer value keeps all its digits.
     */
    public static String padHex(int value, int width) {
        String s;
        for (s = Integer.toHexString(value); s.length() < width; s = "0" + s) {
        }
        return s;
    }

    /**
     * Only the first four dot-separated parts are used. Each is masked to its low 8 bits, so "300"
     * becomes 44, and missing parts stay 0. The address must not be null.
     */
    public byte[] toBytes() {
        byte[] bArr = new byte[4];
        String[] iSplit = address.split("\\.");
        for (int i = 0; i < 4 && i < iSplit.length; i++) {
            bArr[i] = (byte) (NumberFormatter.parseIntOrDefault(iSplit[i], 0) & 0xff);
        }
        return bArr;
    }

    /**
     * Orders by the display string, so addressed entries compare by their hex code first.
     */
    public static final Comparator<NetworkAddress> byName = new Comparator<NetworkAddress>() {
        @Override
        public int compare(NetworkAddress n1, NetworkAddress n2) {
            return n1.displayName().compareTo(n2.displayName());
        }
    };

    /**
     * Name, description, owner, location, priority, active, remark and deleted are ignored; only
     * address, port, group and serial decide equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj != null && getClass() == obj.getClass()) {
                NetworkAddress other = (NetworkAddress) obj;
                if (address == null) {
                    if (other.address != null) {
                        return false;
                    }
                } else if (!address.equals(other.address)) {
                    return false;
                }
                if (port != other.port) {
                    return false;
                }
                if (group == null) {
                    if (other.group != null) {
                        return false;
                    }
                } else if (!group.equals(other.group)) {
                    return false;
                }
                if (serial == null) {
                    if (other.serial != null) {
                        return false;
                    }
                } else if (!serial.equals(other.serial)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, so equal addresses hash alike.
        int i = 31 * (31 + (address == null ? 0 : address.hashCode())) + port;
        return 31 * (31 * i + (group == null ? 0 : group.hashCode())) + (serial != null ? serial.hashCode() : 0);
    }

    @Override
    public String toString() {
        return displayName();
    }
}

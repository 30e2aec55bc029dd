package app.timer;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import app.base.Competitor;
import app.util.StringUtils;

import com.alvatec.ixvolia.ble.AmgConnectionBridge;
import com.alvatec.ixvolia.ble.M1A2Controller;
import com.alvatec.ixvolia.ble.RangeTechController;
import com.alvatec.ixvolia.ble.SgBleReceiver;
import com.alvatec.ixvolia.ble.SkBleReceiver;
import com.alvatec.ixvolia.ble.SspBleReceiver;

import java.util.LinkedHashMap;
import java.util.Locale;

public interface TimerDevice {
    /**
     * Register this timer device
     */
    public void register();

    /**
     * Apply a correction offset to each shot
     * @param id shot number
     * @param time time of shot
     */
    public long correctTime(int id, long time);


    public boolean describe();

    /**
     * Start the timer
     */
    public void startTimer();

    /**
     * Pull all the shots from the timer
     */
    public void pullResults();

    /**
     * Get entry for the device
     * @return entry for this device
     */
    public Competitor getEntry();

    /**
     * Stop this timer device
     */
    public void stop();

    /**
     * Set the time offset for this device.
     * @param msOffset offset to give to timer
     */
    void setOffset(long msOffset);

    /**
     * Method used to scale a raw received time to factored time
     *
     * @param factor calculated scale factor
     * @param split split time
     * @return scaled time
     */
    long scaleTime(double factor, long split);

    /**
     * Method used to scale a received time to factored and rounded time
     *
     * @param factor calculated scale factor
     * @param split split time
     * @return scaled time
     */
    long roundTime(double factor, long split);

    /**
     * Determine if the device is live scoring and not retrieved after completion of the stage
     * @return true if live scoring
     */
    boolean isLive();

    /**
     * detect and fromName scan values() in declaration order and return the first match, so
     * reordering constants changes which type wins.
     */
    enum DeviceType {
        AMG             ("amg lab comm") {
            @Override
            public int[] getIdRange() {
                return new int[]{1,10};
            }

            @Override
            public boolean isExclusive() {
                return true;
            }

            @Override
            public boolean isTimed() {
                return true;
            }

            @Override
            public boolean isRemote() {
                return true;
            }

            @Override
            public Competitor parseDevice(String id, LinkedHashMap<Integer, byte[]> entries) {
                // The entry under key 9 is the advertised name. new String uses the platform
                // default charset.
                byte[] data = entries.get(9);
                String name = data == null ? null : new String(data);
                if(name != null) {
                    //Check to see if it is known
                    return !matchesName(name) ? null : new Competitor(id, name.replaceAll("Lab COMM ",""), matchPrefix);
                }
                //Check for service or physical address if advertisement doesnt exist
                if((id.startsWith("94:54:93"))
                || (id.startsWith("60:09:C3"))){
                    //Check for service
                    data = entries.get(7);
                    // Both the address prefix and this exact hex service value are required.
                    if(!"9ecadc240ee5a9e093f3a3b50100406e".equals(StringUtils.bytesToHex(data)))
                        return null;
                    // The label comes from the last two address bytes, e.g. "AA:BB:CC:DD:EE:FF"
                    // gives "AMG EEFF".
                    return new Competitor(id, "AMG "+id.substring(id.length()-5).replaceAll(":",""), matchPrefix);
                }
                return null;
            }

            @Override
            public boolean matchesName(String name) {
                name = name == null ? "" : name.toLowerCase(Locale.ENGLISH);
                // Both checks run on the lowercased name, so "Commander…" also matches.
                return name.startsWith(matchPrefix) || name.startsWith("commander");
            }

            @Override
            public TimerDevice createDevice(Activity activity, ScoreSink timer, Competitor cachedData) {
                return new AmgConnectionBridge(activity,timer,cachedData);
            }
        },
        RT              ("rangetech timer", "RT") {
            @Override
            public int[] getIdRange() {
                return new int[]{0,25};
            }

            @Override
            public boolean isTimed() {
                return true;
            }

            @Override
            public boolean isRemote() {
                return true;
            }

            @Override
            public TimerDevice createDevice(Activity activity, ScoreSink timer, Competitor cachedData) {
                return new RangeTechController(activity,timer,cachedData);
            }
        },
        PRO_TIMER       ("pt link", "ProTimer") {
            @Override
            public int[] getIdRange() {
                return new int[]{0,25};
            }

            @Override
            public boolean isTimed() {
                return true;
            }

            @Override
            public boolean isRemote() {
                return true;
            }

            @Override
            public TimerDevice createDevice(Activity activity, ScoreSink timer, Competitor cachedData) {
                return new ProTimerReceiver(activity,timer,cachedData);
            }

            @Override
            public Competitor parseDevice(String id, LinkedHashMap<Integer, byte[]> entries) {
                // Keys 7 and 3 both present mark a ProTimer2. It carries its name under key 8
                // instead of 9.
                boolean proTimer2 = entries.containsKey(7) && entries.containsKey(3);
                byte[] data = entries.get(proTimer2 ? 8 : 9);
                String name = data == null ? null : new String(data);
                // toLowerCase here uses Locale.ENGLISH, like the other name checks.
                if(name != null && name.toLowerCase(Locale.ENGLISH).startsWith("pt link")) {
                    String addr = id.replaceAll("\\:","");
                    // e.g. "AA:BB:CC:DD:EE:FF" gives "ProTimer EEFF". The third value is
                    // "ProTimer2" or "ProTimer", and matchesName accepts both back.
                    return new Competitor(id, "ProTimer "+addr.substring(addr.length()-4), proTimer2 ? "ProTimer2" : displayName);
                }
                return null;
            }

            @Override
            public boolean matchesName(String name) {
                name = name == null ? "" : name;
                // displayName and "ProTimer2" are compared case-sensitively. Only the "pt link"
                // check ignores case.
                return name != null && (name.equals(displayName) || name.equals("ProTimer2") || name.toLowerCase(Locale.ENGLISH).startsWith("pt link"));
            }
        },
        SG              ("sg-sst", "SG") {
            @Override
            public boolean isRemote() {
                return false;
            }

            @Override
            public boolean isTimed() {
                return false;
            }

            @Override
            public TimerDevice createDevice(Activity activity, ScoreSink timer, Competitor cachedData) {
                return new SgBleReceiver(activity,timer,cachedData);
            }

            @Override
            public int[] getIdRange() {
                return null;
            }

            @Override
            public Competitor parseDevice(String id, LinkedHashMap<Integer, byte[]> entries) {
                byte[] data = entries.get(9);
                String name = data == null ? null : new String(data);
                return matchesName(name) ? new Competitor(id, name.replaceAll("SG-SST","SG "), displayName) : null;
            }

            @Override
            public boolean matchesName(String name) {
                return super.matchesName(name) || "SG".equals(name);
            }
        },
        SSP             ("ssp_") {
            @Override
            public TimerDevice createDevice(Activity activity, ScoreSink timer, Competitor cachedData) {
                return new SspBleReceiver(activity,timer,cachedData);
            }

            @Override
            public Competitor parseDevice(String id, LinkedHashMap<Integer, byte[]> entries) {
                //Name, not device ID
                byte[] data = entries.get(9);
                String name = data == null ? null : new String(data);
                if(!matchesName(name))
                    return null;
                // matchesName ignores case, so the prefix length is cut off whatever its case,
                // e.g. "SSP_01" becomes "SSP 01".
                name = name.substring(matchPrefix.length());
                return new Competitor(id, name() + " "+name, matchPrefix);
            }
        },
        SK              ("shooterkun", "SK") {
            @Override
            public boolean isTimed() {
                return true;
            }

            @Override
            public boolean isExclusive() {
                return true;
            }

            @Override
            public TimerDevice createDevice(Activity activity, ScoreSink timer, Competitor cachedData) {
                return new SkBleReceiver(activity,timer,cachedData);
            }

            @Override
            public Competitor parseDevice(String id, LinkedHashMap<Integer, byte[]> entries) {
                byte[] data = entries.get(9);
                String name = data == null ? null : new String(data);
                if(name == null || !name.toLowerCase(Locale.ENGLISH).startsWith(matchPrefix))
                    return null;
                // e.g. "ShooterKun123" becomes "SK 123", stored with "SK" as its third value.
                name = name.substring(matchPrefix.length());
                return new Competitor(id, name() + " "+name, displayName);
            }

            @Override
            public boolean matchesName(String name) {
                // Accepts the exact stored display name "SK" so fromName can resolve a saved
                // entry.
                return super.matchesName(name) || "SK".equals(name);
            }
        },
        M1A2            ("sp m1a2 timer", "M1A2") {
            @Override
            public TimerDevice createDevice(Activity activity, ScoreSink timer, Competitor cachedData) {
                return new M1A2Controller(activity,timer,cachedData);
            }
        },
        //Intent based devices
        INTENT          ("INTENT") {
            @Override
            public TimerDevice createDevice(Activity activity, ScoreSink timer, Competitor cachedData) {
                return new IntentTimer(activity,timer,cachedData);
            }

            @Override
            public boolean matchesName(String name) {
                super.matchesName(name);
                // Only the exact stored name "INTENT" chooses it, so a saved timer app resolves.
                return matchPrefix.equals(name);
            }
        }
        ;

        /**
         * Prefix used to match device name
         */
        public final String matchPrefix;
        /**
         * Special device name that will be shown for this device
         */
        public final String displayName;

        /**
         * Get full List of device types
         *
         * @return list of device types
         */
        public static DeviceType[] allTypes() {
            // Returns a new array on each call, in the same order as the declarations.
            return new DeviceType[]{
                    AMG,
                    RT,
                    PRO_TIMER,
                    SG,
                    SSP,
                    SK,
                    M1A2,
                    INTENT
            };
        }

        /**
         * Create a device type with the specified prefix and display name
         *
         * @param prefix Prefix to use
         * @param name   Name to use
         */

        DeviceType(String prefix, String name) {
            matchPrefix = prefix;
            displayName = name;
        }

        /**
         * Create a device type with the specified prefix, also used as display name
         *
         * @param prefix Prefix to use
         */
        DeviceType(String prefix) {
            // The prefix doubles as display name, so displayName is never null for the shown
            // constants.
            this(prefix, prefix);
        }

        /**
         * Check to see if this device can only be connected or used to one app at a time
         *
         * @return true if exclusive, false otherwise
         */
        public boolean isExclusive() {
            return false;
        }

        /**
         * Check to see if the device is remote
         *
         * @return true if remote, false otherwise
         */
        public boolean isRemote() {
            return false;
        }

        /**
         * Check to see if the device is timed
         *
         * @return true if timed, false otherwise
         */
        public boolean isTimed() {
            return false;
        }

        /**
         * Get the id range used to query for this type
         *
         * @return valid range or null if none
         */
        public int[] getIdRange() {
            return null;
        }

        /**
         * Check to see if a bluetooth device matches this timer type
         *
         * @param name device name
         * @return true if advertised name matches with this search specification
         */
        public boolean matchesName(String name) {
            // Only the name is lowercased, so a prefix containing uppercase letters can never
            // match.
            return (name == null ? "" : name.toLowerCase(Locale.ENGLISH)).startsWith(matchPrefix);
        }

        /**
         * Try to identify entries for a device type
         *
         * @param id      Address
         * @param entries Service data
         * @return new entry to work with or null if unmatched
         */
        public Competitor parseDevice(String id, LinkedHashMap<Integer, byte[]> entries) {
            //Only support parsing name entries by default
            byte[] data = entries.get(9);
            String name = data == null ? null : new String(data);
            if(name != null) {
                // Replaces the matched prefix with the display name, e.g. "rangetech timer 42"
                // becomes "RT 42".
                if (displayName != null && name.toLowerCase(Locale.ENGLISH).startsWith(matchPrefix)) //This will automatically correct the device name
                    name = displayName + (name.substring(matchPrefix.length()));
                else if (!matchesName(name)) //Make sure the advertised name is actually known
                    return null;
                //Compatible
                return new Competitor(id, name, matchPrefix);
            }
            return null;
        }

        /**
         * Create a new instance of this type and return it
         *
         * @param activity  activity to use
         * @param timer     Broadcast listener and consumer of this device
         * @param cacheData Data that has already been parsed from the bluetooth ad or scan
         * @return new timer device to start and use
         */
        public abstract TimerDevice createDevice(Activity activity, ScoreSink timer, Competitor cacheData);

        /**
         * Find the timer type to use with a specified bluetooth device
         *
         * @param device device to determine the timer type for
         * @return The descriptor to use with the receiver daemon or null
         */
        public static Competitor detect(BluetoothDevice device, LinkedHashMap<Integer, byte[]> serviceData) {
            //Check the device type
            for (DeviceType deviceType : DeviceType.values()) {
                // AMG is tried first. A type whose parseDevice returns non-null stops the scan.
                Competitor entry = deviceType.parseDevice(device.getAddress(), serviceData);
                if (entry != null)
                    return entry;
            }
            return null;
        }

        /**
         * Get a device type from it's optional advertised name
         *
         * @param name name to try and resolve the type using
         * @return new type or null if it doesn't match any known type
         */
        public static DeviceType fromName(String name) {
            // A null name returns null without asking any type.
            if (name != null) {
                for (DeviceType type : values())
                    if (type.matchesName(name))
                        return type;
            }
            return null;
        }
    }
}

/*
 * Connects a bluetooth timer to the app by binding to one of two BLE service classes, listening
 * for their local broadcasts and sending the timer small JSON commands. Outgoing commands go
 * through sendMessage, which posts a delayed write on the handler, so callers chain writes by
 * passing along the delays the setters return. Incoming packets are joined in buffer until a whole
 * JSON object arrives, then routed to handleShotList or handleSettings. handleSettings stores the
 * reported settings in settingsMap, writes back any differences from the competitor entry and asks
 * for the settings again, so the exchange repeats while differences remain.
 */
package app.timer;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import app.base.Competitor;
import app.export.JsonMaps;
import app.util.NumberFormatter;
import app.util.StringUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.report.ErrorReporter;

import com.alvatec.ixvolia.ble.BtServiceProTimer1;
import com.alvatec.ixvolia.ble.BtServiceProTimer2;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
* Receiver for bluetooth connected timers
*/
public class ProTimerReceiver extends BroadcastReceiver implements ServiceConnection, TimerDevice {

	public final Activity activity;
	public final Competitor state;
	public final ScoreSink callback;
	/**
	 * Set once the bound service initialises; null before that, after a failed initialise and
	 * after stop.
	 */
	public BleService service = null;

	/**
	 * Binding starts here, so a new instance begins connecting at once; organization equal to
	 * "ProTimer" selects BtServiceProTimer1, and any other value, null included, selects
	 * BtServiceProTimer2.
	 */
	public ProTimerReceiver(Activity activity, ScoreSink sink, Competitor state) {
		this.activity = activity;
		this.callback = sink;
		this.state = state;
		bindToService(activity,"ProTimer".equals(state.organization)? BtServiceProTimer1.class:BtServiceProTimer2.class);
	}

	@Override
	public void stop() {

		if (callback != null) {
			callback.setTimerIcon(false);
		}

		// Each teardown step has its own try, so a step that throws, such as unregistering a
		// receiver that is not registered, does not skip the steps after it; stop can be reached
		// both from a disconnect broadcast and from a lost service connection.
		try {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
		} catch (Exception e) {}

		try {
			activity.unbindService(this);
		} catch (Exception e) {}

		// Clearing the field makes later writes from sendMessage fail quietly and drop their
		// message.
		try {
			if (this.service != null) {
				this.service.close();
				this.service.stopSelf();
				this.service = null;
			}
		} catch (Exception e) {}

	}

	public final void bindToService(Activity activity, Class<?> bleServiceType) {
		// The receiver is registered before binding so it is already listening when the service
		// starts broadcasting.
		LocalBroadcastManager.getInstance(activity).registerReceiver(this, buildIntentFilter());
		activity.bindService(new Intent(activity, bleServiceType), this, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Lists exactly the six actions onReceive handles; an action left out here never reaches it.
	 */
	public static IntentFilter buildIntentFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(BleService.ACTION_CONNECTED);
		filter.addAction(BleService.ACTION_DISCONNECTED);
		filter.addAction(BleService.ACTION_SERVICES_DISCOVERED);
		filter.addAction(BleService.ACTION_DATA_AVAILABLE);
		filter.addAction(BleService.ACTION_STATUS);
		filter.addAction(BleService.ACTION_MESSAGE);
		return filter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();

		if (BleService.ACTION_CONNECTED.equals(action)) {
			showMessage("Connected");
		}
		else if (BleService.ACTION_SERVICES_DISCOVERED.equals(action)) {
			// Once services are known, prepareServices runs first and the settings request follows
			// 200 ms later; the timer's reply is handled by handleSettings.
			if (service != null) {
				service.prepareServices();
			}
			setOffset(200L); // ask the timer for its settings.
			callback.setTimerIcon(true);
		}
		else if (BleService.ACTION_MESSAGE.equals(action)) {
			handleMessageIntent(intent);
		}
		else if (BleService.ACTION_DATA_AVAILABLE.equals(action)) {
			// The time extra defaults to -1 when absent; missing or empty payloads are dropped,
			// which keeps the buffer non-empty in handleMessageBytes.
			long time = intent.getLongExtra(BleService.EXTRA_TIME, -1L);
			byte[] data = intent.getByteArrayExtra(BleService.EXTRA_DATA);
			if (data != null && data.length > 0) {
				handleMessageBytes(data, time);
			}
		}
		else if (BleService.ACTION_STATUS.equals(action)) {
			handleMessageIntent(intent);
		}
		else if (BleService.ACTION_DISCONNECTED.equals(action)) {
			// The status text is shown before stop tears everything down.
			handleMessageIntent(intent);
			stop();
		}
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		// Only after initialize succeeds does it connect to the device named by state.name;
		// otherwise the field is cleared so the receiver behaves as unconnected.
		this.service = ((BleService.LocalBinder) iBinder).getService();
		if (this.service.initialize()) {
			this.service.connect(this.state.name);
		}
		else {
			this.service = null;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		stop();
	}

	/**
	 * Created on the constructing thread, so delayed writes run on that thread's looper.
	 */
	public final Handler handler = new Handler();

	/**
	 * Sends the message as UTF-8 bytes after delay milliseconds; service is read when the Runnable
	 * runs, and any failure there, including a null service, is swallowed, so the message is
	 * simply lost.
	 */
	public void sendMessage(final String message, long delay) {

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] payload = message.getBytes("utf-8");
					service.write(payload);
				} catch (Exception e) {
					// ignore.
				}
			}
		}, delay);

	}

	@Override
	public boolean isLive() {
		return this.service != null && this.service.connectionState == BluetoothProfile.STATE_CONNECTING;
	}

	@Override
	public boolean describe() {
		return this.service == null || this.service.connectionState != BluetoothProfile.STATE_CONNECTED;
	}

	@Override
	public Competitor getEntry() {
		return this.state;
	}

	@Override
	public void register() {
		String startMessage = JsonMaps.toJsonString(Collections.singletonMap("t", "stop-string"));
		sendMessage(startMessage, 0L);
	}

	@Override
	public void startTimer() {
		String startMessage = JsonMaps.toJsonString(Collections.singletonMap("t", "start-string"));
		sendMessage(startMessage, 0L);
	}

	@Override
	public void pullResults() {
		String startMessage = JsonMaps.toJsonString(Collections.singletonMap("t", "get-string"));
		sendMessage(startMessage, 0 /* can send immediately*/);
	}

	@Override
	public void setOffset(long delay) {
		// Requests the timer's settings; the "settings" reply is handled by handleSettings.
		String settingsMessage = JsonMaps.toJsonString(Collections.singletonMap("t", "settings"));
		sendMessage(settingsMessage, delay);
	}

	@Override
	public long scaleTime(double magic, long offset) {
		// {"t":"write-settings","PT1":"1200","PT2":"0","PT3":"0","PT4":"0","PT5":"0"}
		Map<String,Object> reply = new LinkedHashMap<String, Object>(); // preserve order.
		reply.put("t", "write-settings");

		// Seconds become whole milliseconds, rounded: magic 1.2 gives PT1 "1200"; PT2 to PT5 are
		// cleared to "0" so only the first par stays set.
		final int convertedPar = (int) Math.round(1000 * magic);
		reply.put("PT1", convertedPar + "");
		reply.put("PT2", "0");
		reply.put("PT3", "0");
		reply.put("PT4", "0");
		reply.put("PT5", "0");

		sendMessage(JsonMaps.toJsonString(reply), offset);
		// The returned delay lies 200 ms after this write's, so a caller that feeds it into the
		// next setter keeps writes spaced; roundTime and correctTime return the same way.
		return offset + 200L;
	}

	@Override
	public long roundTime(double input, long offset) {
		// {"t":"write-settings","DT":"120"}
		Map<String,Object> reply = new LinkedHashMap<String, Object>(); // preserve order.
		reply.put("t", "write-settings");
		// Worked example: input 0.12 gives DT "120".
		final int converted = (int) Math.round(1000 * input);
		reply.put("DT", converted + "");
		sendMessage(JsonMaps.toJsonString(reply), offset);
		return offset + 200L;
	}

    @Override
    public long correctTime(int sensitivityDropCorrection, long offset) {
		//{"t":"write-settings","SS":"87"}
		Map<String,Object> reply = new LinkedHashMap<String, Object>(); // preserve order.
		reply.put("t", "write-settings");
		reply.put("SS", sensitivityDropCorrection + "");
		sendMessage(JsonMaps.toJsonString(reply), offset);
		return offset + 200L;
    }

	/**
	 * Filled only by handleSettings, which clears it first, so it holds the latest reported
	 * settings with the value types describeSettings casts back to.
	 */
	public TreeMap<String,Object> settingsMap = new TreeMap<String, Object>();

	public final String describeSettings() {

		// Each part is added only when its key is present: S for sensitivity, E for echo, V for
		// volume, RD when START_TYPE is "RA", then pars after P, then the version.
		String summary = "";

		final Integer sensitivity = (Integer) settingsMap.get("SENSITIVITY");
		if (sensitivity != null) {
			summary += "S" + sensitivity;
		}

		final Double echoDt = (Double) settingsMap.get("ECHO");
		if (echoDt != null) {
			summary += " E" + NumberFormatter.formatTwoDecimals(echoDt);
		}

		final String volume = (String) settingsMap.get("VOLUME");
		if (volume != null) {
			summary += " V" + volume;
		}

		final String startDelay = (String) settingsMap.get("START_TYPE");
		if ("RA".equals(startDelay)) {
			summary += " RD";
		}

		Double par1 = (Double) settingsMap.get("PAR_TIME1");
		Double par2 = (Double) settingsMap.get("PAR_TIME2");
		Double par3 = (Double) settingsMap.get("PAR_TIME3");
		Double par4 = (Double) settingsMap.get("PAR_TIME4");
		Double par5 = (Double) settingsMap.get("PAR_TIME5");

		// A par of 0 counts as absent, since handleSettings stores 0 for missing ones; with no
		// positive par the whole P part is left out.
		boolean hasPars = (par1 != null && par1 > 0) || (par2 != null && par2 > 0) ||
				(par3 != null && par3 > 0) || (par4 != null && par4 > 0) || (par5 != null && par5 > 0);
		if (hasPars) {
			summary += " P";

			if (par1 != null && par1 > 0) {
				summary += NumberFormatter.formatOneDecimal(par1);
			}

			// every missing par adds one more '/' before the next present one.
			String separator = "/";

			// Worked example: par1 set, par2 missing, par3 set leaves the separator at "//" after
			// par2, giving P<par1>//<par3>; each present par resets it to a single slash.
			if (par2 != null && par2 > 0) {
				summary += separator + NumberFormatter.formatOneDecimal(par2);
				separator = "/";
			} else {
				separator += "/";
			}

			if (par3 != null && par3 > 0) {
				summary += separator + NumberFormatter.formatOneDecimal(par3);
				separator = "/";
			} else {
				separator += "/";
			}

			if (par4 != null && par4 > 0) {
				summary += separator + NumberFormatter.formatOneDecimal(par4);
				separator = "/";
			} else {
				separator += "/";
			}

			if (par5 != null && par5 > 0) {
				summary += separator + NumberFormatter.formatOneDecimal(par5);
			}
		}


		final String dayIndependentFirmware = (String) settingsMap.get("VERSION");
		if (dayIndependentFirmware != null) {
			// A char plus a String concatenates, so this appends a space and the version text.
			summary += ' ' + dayIndependentFirmware;
		}

		return summary;
	}

	public final void handleMessageBytes(byte[] data, long field) {

		// the timer sends messages in small packets, so we have to buffer them.
		try {
			String line = new String(data, "utf-8");
			// A packet starting with {"t": begins a new message and discards any unfinished one;
			// any other packet extends the current buffer.
			if (line.startsWith("{\"t\":")) {
				buffer = new StringBuffer(); // reset.
			}
			buffer.append(line);
		} catch (Exception e) {
			ErrorReporter.getInstance().log("Failed to convert message: " + StringUtils.bytesToHex(data) + " :" + buffer.toString());
			ErrorReporter.getInstance().report(e);
			return;
		}

		// messages always end with a '}' char, so we can wait for a full message.
		char last = buffer.charAt(buffer.length() - 1);
		// Until the buffer ends with '}', return and wait for more packets; the buffer is not
		// cleared after a full message, so only a following {"t": header resets it.
		if (last != '}') {
			return;
		}

		try {
			// Only "shot-list" and "settings" types are acted on and other types are ignored;
			// parse or cast failures are logged with the buffered text and reported.
			Map<String, Object> dictionary = JsonMaps.readMapFromString(buffer.toString());
			String type = (String) dictionary.get("t");

			if ("shot-list".equals(type)) {
				handleShotList(dictionary);
			}
			else if ("settings".equals(type)) {
				handleSettings(dictionary);
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().log("Failed to process: " + buffer.toString());
			ErrorReporter.getInstance().report(e);
		}
	}

	/**
	 * Holds the message being assembled across calls to handleMessageBytes.
	 */
	public StringBuffer buffer = new StringBuffer();

	public final void handleSettings(Map<String, Object> settings) {

		// Every value arrives as text; numbers that cannot be read fall back to the default 0
		// given here, and millisecond fields become seconds, e.g. DT "120" becomes 0.12.
		final String ssText = (String) JsonMaps.getValue(settings, "SS");
		final int sensitivity = NumberFormatter.parseIntOrDefault(ssText, 0);

		final String volume = (String) JsonMaps.getValue(settings, "VL");
		final String startDelay = (String) JsonMaps.getValue(settings, "SD");;

		final String ddText = (String) JsonMaps.getValue(settings,"DT");
		final int dropDelayMillis = NumberFormatter.parseIntOrDefault(ddText, 0);
		final double dropDelaySecs = (double) dropDelayMillis / 1000.0;

		final String par1Text = (String) JsonMaps.getValue(settings, "PT1");
		final int par1Millis = NumberFormatter.parseIntOrDefault(par1Text, 0);
		final double par1Secs = (double) par1Millis / 1000.0;

		final String par2Text = (String) JsonMaps.getValue(settings, "PT2");
		final int par2Millis = NumberFormatter.parseIntOrDefault(par2Text, 0);
		final double par2Secs = (double) par2Millis / 1000.0;

		final String par3Text = (String) JsonMaps.getValue(settings, "PT3");
		final int par3Millis = NumberFormatter.parseIntOrDefault(par3Text, 0);
		final double par3Secs = (double) par3Millis / 1000.0;

		final String par4Text = (String) JsonMaps.getValue(settings, "PT4");
		final int par4Millis = NumberFormatter.parseIntOrDefault(par4Text, 0);
		final double par4Secs = (double) par4Millis / 1000.0;

		final String par5Text = (String) JsonMaps.getValue(settings, "PT5");
		final int par5Millis = NumberFormatter.parseIntOrDefault(par5Text, 0);
		final double par5Secs = (double) par5Millis / 1000.0;

		settingsMap.clear();
		settingsMap.put("SENSITIVITY", sensitivity);
		settingsMap.put("ECHO", dropDelaySecs);
		settingsMap.put("VOLUME", volume);
		settingsMap.put("START_TYPE", startDelay);
		settingsMap.put("PAR_TIME1", par1Secs);
		settingsMap.put("PAR_TIME2", par2Secs);
		settingsMap.put("PAR_TIME3", par3Secs);
		settingsMap.put("PAR_TIME4", par4Secs);
		settingsMap.put("PAR_TIME5", par5Secs);
		settingsMap.put("VERSION", JsonMaps.getValue(settings, "VER"));

		// Listeners get the new settings before the summary is written to state.notes and shown.
		callback.onTimerData(settingsMap);

		final String summary = describeSettings();
		this.state.notes = summary;
		callback.showMessage(summary);

		Map<String,Object> reply = new LinkedHashMap<String, Object>(); // preserve order.
		reply.put("t", "write-settings");

		// update sensitivity.
		int diff = this.state.season;
		// A season of -1 or below means no sensitivity preference; otherwise it is written only
		// when it differs from the reported SS.
		if (diff > -1 && diff != sensitivity) {
			reply.put("SS", diff);
		}

		// update drop delay.
		double dropUpper = Math.min(this.state.episode, 0.12); // don't allow for longer than 120ms.
		if (this.state.episode > -1.0 && dropUpper != dropDelaySecs) {
			final int converted = (int) (1000 * dropUpper);
			reply.put("DT", converted);
		}

		// A points value of -1 or below means par 0. Pars are written when the entry is finished
		// or has a par, and PT1 differs or any other par is set: points 2.5 against PT1 "2500"
		// with no other pars writes nothing, while a set PT3 rewrites all five.
		double par = this.state.points > -1.0 ? this.state.points : 0.0;
		boolean hasOtherPars = par2Secs > 0 || par3Secs > 0 || par4Secs > 0 || par5Secs > 0;
		if ((this.state.finished || this.state.points > -1.0) && (par != par1Secs || hasOtherPars)) {
			final int parMillis = (int) Math.round(1000.0 * par);
			reply.put("PT1", parMillis);
			reply.put("PT2", 0);
			reply.put("PT3", 0);
			reply.put("PT4", 0);
			reply.put("PT5", 0);
		}

		// update time if necessary.
		final String yearText = (String) JsonMaps.getValue(settings, "YE");
		// A year of 0 means none was read, and the clock sync below is skipped.
		final int year = NumberFormatter.parseIntOrDefault(yearText, 0);

		final String monthText = (String) JsonMaps.getValue(settings, "MO");
		final int month = NumberFormatter.parseIntOrDefault(monthText, 0);

		final String dayText = (String) JsonMaps.getValue(settings,"DA");
		final int day = NumberFormatter.parseIntOrDefault(dayText, 0);

		final String hourText = (String) JsonMaps.getValue(settings,"HO");
		final int hour = NumberFormatter.parseIntOrDefault(hourText, 0);

		final String minText = (String) JsonMaps.getValue(settings,"MI");
		final int min = NumberFormatter.parseIntOrDefault(minText, 0);

		Calendar now = Calendar.getInstance();
		now.setTime(new Date());

		// Calendar months start at 0, hence the +1. The clock is compared down to the minute, and
		// when rewritten its seconds are set to 0.
		if (year > 0 && (year != now.get(Calendar.YEAR) || month != now.get(Calendar.MONTH) + 1 || day != now.get(Calendar.DAY_OF_MONTH) || hour != now.get(Calendar.HOUR_OF_DAY) || min != now.get(Calendar.MINUTE))) {
			reply.put("YE", now.get(Calendar.YEAR));
			reply.put("MO", now.get(Calendar.MONTH) + 1);
			reply.put("DA", now.get(Calendar.DAY_OF_MONTH));

			reply.put("HO", now.get(Calendar.HOUR_OF_DAY));
			reply.put("MI", now.get(Calendar.MINUTE));

			reply.put("SC", 0);
		}

		// The "t" key is always present, so more than one entry means something changes; the
		// settings are then requested again 600 ms later, and that reply runs this method once
		// more.
		if (reply.size() > 1) {
			sendMessage(JsonMaps.toJsonString(reply), 0);
			setOffset(600L); // ask for the settings again after a slightly longer delay.
		}
	}

	public final void handleShotList(Map<String, Object> shotListWrapper) {

		// Only the first list in "shotLists" is used; its index must parse to 0 or more and shots
		// must be present, otherwise nothing is reported.
		List<Map<String, Object>> shotListCollection = (List<Map<String, Object>>) JsonMaps.getValue(shotListWrapper, "shotLists");
		Map<String, Object> shotList = (Map<String, Object>) JsonMaps.getOrNull(shotListCollection, 0);

		final String messageIndex = (String) JsonMaps.getValue(shotList, "index");
		final long index = NumberFormatter.parseLongOrDefault(messageIndex, -1);

		final String start = (String) JsonMaps.getValue(shotList, "start");

		List<String> shots = (List<String>) JsonMaps.getValue(shotList, "shots");
		if (index > -1 && shots != null) {
			TreeMap<Integer, Double> dict = new TreeMap<Integer, Double>();
			// Keys are positions in the shots list and values are seconds; entries parsed as -1
			// are skipped, leaving gaps, e.g. ["1500","-1","2300"] gives {0:1.5, 2:2.3}.
			for (int i = 0; i < shots.size(); i++) {
				long ms = NumberFormatter.parseLongOrDefault(shots.get(i), -1);
				double seconds = (double) ms / 1000.0;
				if (ms > -1) {
					dict.put(i, seconds);
				}
			}
			// The timestamp is the phone's receive time, not a time taken from the timer.
			long timestampMs = System.currentTimeMillis();
			callback.onShotsRecorded(dict, index, timestampMs, true);
		}
	}

	public void handleMessageIntent(Intent intent) {
		// Reads the "MSG" extra; showMessage forwards it only when it is not blank.
		final String statusString = intent.getStringExtra("MSG");
		showMessage(statusString);
	}

	public void showMessage(String statusString) {
		if (!StringUtils.isBlank(statusString)) {
			callback.showMessage(statusString);
		}
	}

}

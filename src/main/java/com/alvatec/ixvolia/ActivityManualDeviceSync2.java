package com.alvatec.ixvolia;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.StringUtils;
import app.net.NetworkHelper;
import app.net.DeviceStore;
import app.base.AccessGate;
import app.base.AppState;
import app.base.DeviceSyncCodeLongClickListener;
import app.base.Dialogs;
import app.export.MatchJsonIo;
import app.res.DrawableIds;
import app.res.ViewIds;
import app.model.OperationResult;
import app.model.NetworkAddress;
import app.util.ActivityHelper;
import app.device.SocketUtils;

import com.alvatec.ixvolia.sync.DeviceScannerService;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityManualDeviceSync2 extends AppCompatActivity {
	//----------------------------------------------------------------------------------------------
	//Constants
	//----------------------------------------------------------------------------------------------	
	public static String FILTER_DEVICES_KEY = "filterDevices";
	
	//----------------------------------------------------------------------------------------------
	//View Objects
	//----------------------------------------------------------------------------------------------
	public MenuItem refreshItem;
	public View progressSpinner;
	public ListView devicesList;
	public DeviceListAdapter deviceAdapter;
	public Button syncButton;
	public Button clearButton;
	
	//----------------------------------------------------------------------------------------------
	//Broadcast Receiver
	//----------------------------------------------------------------------------------------------	
	public BroadcastReceiver deviceReceiver;
	
	//----------------------------------------------------------------------------------------------
	//Button Handlers
	//----------------------------------------------------------------------------------------------
	public void onDevicesClear(View v)
	{
		// Only selected devices are removed; the list is then reloaded from the store rather than
		// edited in place.
		String matchDir = AppState.currentMatch.id;
		
		//Remove all of the selected devices from the list.
		for (NetworkAddress escapeShotAddress : deviceAdapter.getSelectedDevices())
		{
			DeviceStore.removeDevice(matchDir, escapeShotAddress);
		}
		
		//Refresh the device list.
		deviceAdapter.updateDevices(DeviceStore.loadDevices(matchDir, NetworkHelper.getDeviceId(this)));
	}
	
	public void onDevicesSync(View v)
	{
		//Prompt the user to pick a match to sync with.
		startMatchSync(deviceAdapter.getSelectedDevices());
	}
	
	public void onOtherDeviceSync(View v)
	{
		//Try to get the device for the code.
		NetworkAddress escapeShotAddress = getOtherDevice();
		
		//If a valid device was found, prompt the user to pick a match to sync with.
		if (escapeShotAddress == null)
		{
			Dialogs.showAlert(this, R.string.dialogs_error, R.string.device_sync_invalid_code);
		}
		else
		{
			// Copied into an ArrayList because startMatchSync takes an ArrayList, which is
			// Serializable for the intent extra.
			ArrayList<NetworkAddress> devices = new ArrayList<NetworkAddress>(Collections.singletonList(escapeShotAddress));

			startMatchSync(devices);
		}
	}
	
	public void onUpdateDeviceName(View v)
	{
		EditText deviceNameEditElement = (EditText) this.findViewById(ViewIds.setDeviceName);
		
		// An empty name is rejected with an alert and the keyboard is left open.
		if (deviceNameEditElement.getText().toString().length() > 0)
		{
			//Store the device name.
			AppState.setDeviceName(deviceNameEditElement.getText().toString(),getSharedPreferences("applicationPREFS",Context.MODE_PRIVATE));

			//Hide the keyboard.
			InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(deviceNameEditElement.getWindowToken(),0);
		}
		else
		{
			Dialogs.showAlert(this, R.string.dialogs_error, R.string.match_sync_invalid_device_name);
		}
	}	
	
	public void setFilterEnabled(boolean filterEnabled, SharedPreferences prefs, MenuItem filterDevices)
	{
		//Store the preference.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(FILTER_DEVICES_KEY, filterEnabled);
		// commit writes synchronously, so the next toggle read from the preferences sees this
		// value.
		editor.commit();

		//Update the menu item icon.
		filterDevices.setIcon(filterEnabled ? DrawableIds.filter_on : DrawableIds.filter);
				
		//Update the device adapter.		
		deviceAdapter.filterOn = filterEnabled;
		// Selection and count depend on filterOn, so the list and buttons are refreshed after it
		// changes.
		deviceAdapter.notifyDataSetChanged();
			
		//Update the button state.
		updateButtons();
	}	
	
	//----------------------------------------------------------------------------------------------
	//Private Methods
	//----------------------------------------------------------------------------------------------
	public void updateButtons()
	{
		boolean selectedExists = !deviceAdapter.getSelectedDevices().isEmpty();
		
		//The buttons are only enabled if there are items selected.
		syncButton.setEnabled(selectedExists);
		clearButton.setEnabled(selectedExists);
	}	
	
	public void startScan()
	{
		//Try to get the current ip address, if it fails there is no wifi connection
		//so device sync does nothing.
		java.net.InetAddress ipAddress = NetworkHelper.getWifiAddress(this);

		// With no wifi address the scan is skipped before the spinner is shown, so the spinner and
		// refresh item keep their current state.
		if (ipAddress == null)
		{
			return;
		}
		
		//Show the status to the user.
		progressSpinner.setVisibility(View.VISIBLE);
		
		// refreshItem is only set in onCreateOptionsMenu, which may not have run yet when onResume
		// starts a scan.
		if (refreshItem != null)
		{
			refreshItem.setVisible(false);
		}
		
		//Get information about the "other" device.
		NetworkAddress escapeShotAddress = getOtherDevice();
		
		if (escapeShotAddress != null)
		{
			//Scan from the address of the other device instead.
			try
			{
				// If building or registering the other device's address throws, the exception is
				// dropped and the scan runs from this device's own wifi address.
				java.net.InetAddress otherAddress = java.net.InetAddress.getByAddress(escapeShotAddress.address,escapeShotAddress.toBytes());
				SocketUtils.registerAddress(otherAddress,escapeShotAddress.address);
				ipAddress = otherAddress;
			}
			catch(Exception e) { }
		}
		
		//Build the intent.
		Intent intent = new Intent(this,DeviceScannerService.class);
		// InetAddress is Serializable, so it can travel as an intent extra.
		intent.putExtra("ip",ipAddress);
		
		//Kick off the scan.
		DeviceScannerService.startScan(this,intent);
	}
	
	/**
	 * Callers treat a null result as no valid device for the typed code.
	 */
	public NetworkAddress getOtherDevice()
	{
		//Get the value of the other device edit field.
		EditText otherDeviceNameEditElement = (EditText) this.findViewById(ViewIds.otherDeviceName);
		String otherDeviceName = otherDeviceNameEditElement.getText().toString();
		
		//Return the device which matches the other device name.
		return NetworkHelper.getDevice(otherDeviceName,this);
	}
	
	/**
	 * Synchronized so two callers cannot interleave the read, remove and save steps on the device
	 * store.
	 */
	public synchronized void handleScanResult(OperationResult scanResult)
	{
		try
		{
			// A null parse result, or a reply whose group equals this device's uuid, is ignored,
			// so the device never lists itself. Any exception from parsing or storing is logged
			// with the raw message and dropped, so one bad reply does not stop later replies from
			// being handled.
			NetworkAddress escapeShotAddress = MatchJsonIo.parseDeviceAnnouncement(scanResult.message);

			//Make sure it isn't the current device.
			if (escapeShotAddress != null && AppState.deviceUuid.equals(escapeShotAddress.group) == false)
			{
				//If the source address is available, use that instead of the reply.
				if (scanResult.source != null && scanResult.source.address != null)
				{
					escapeShotAddress.address = scanResult.source.address;
				}

				//Store the id of this device.
				escapeShotAddress.serial = NetworkHelper.getDeviceId(this);
			
				String matchDir = AppState.currentMatch.id;
			
				//If there is a previous entry for the same device with another address, remove it first
				//this will ensure duplicates don't show up in the list.
				for (NetworkAddress existingAddress : DeviceStore.readDevices(matchDir))
				{				
					if (existingAddress.group != null && existingAddress.group.equals(escapeShotAddress.group))
					{
						// Entries with the same group and the same address are kept, because
						// saveDevice below writes that entry again; only stale addresses for that
						// group are removed, so a device that changed address still shows as one
						// row. Entries with a null group or null address are never removed here.
						if (existingAddress.address != null && existingAddress.address.equals(escapeShotAddress.address) == false)
						{
							DeviceStore.removeDevice(matchDir, existingAddress);
						}
					}
				}				
			
				//Add the new host.
				DeviceStore.saveDevice(matchDir, escapeShotAddress, true);
				deviceAdapter.updateDevices(DeviceStore.loadDevices(matchDir, escapeShotAddress.serial));
			}
		}
		catch (Exception e)
		{
			Log.i("Ixvolia",scanResult.message + " :: " + e.getMessage(),e);
		}		
	}
	
	public void startMatchSync(ArrayList<NetworkAddress> devices)
	{
		//Build the intent.
		Intent intent = new Intent(this, ActivityMatchSync.class);
		intent.putExtra("type","sync");
		// The list is sent as a Serializable extra; request code 0 returns to onActivityResult,
		// which reloads the device list.
		intent.putExtra("devices",devices);

		//Kick off the activity.
		startActivityForResult(intent, 0);
	}

	//----------------------------------------------------------------------------------------------
	//Activity Lifecycle Functions
	//----------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.manual_device_sync2);
		
		Toolbar toolbar = findViewById(ViewIds.toolbar);
		
		setSupportActionBar(toolbar);
		
		// When access is blocked the method returns right after the toolbar is set, leaving the
		// adapter, buttons and receiver unassigned.
		if (AccessGate.isBlocked(this.getApplication()))
		{
			return;
		}		

		ActionBar actionBar = getSupportActionBar();
		
		//Set the title and subtitle for the action bar.
		actionBar.setTitle(R.string.device_sync_title);
		actionBar.setSubtitle(AppState.currentMatch.name);        
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		//Track the progress spinner and buttons.
		progressSpinner = this.findViewById(ViewIds.progress_spinner);		
		syncButton = (Button) this.findViewById(ViewIds.devicesSync);
		clearButton = (Button) this.findViewById(ViewIds.devicesClear);

		//Handle long clicks on the other device title.
		this.findViewById(ViewIds.otherDeviceTitle).setOnLongClickListener(new DeviceSyncCodeLongClickListener(this));
		
		//Initialize the device list adapter
		deviceAdapter = new DeviceListAdapter(AppState.currentMatch.id);
		deviceAdapter.filterOn = getSharedPreferences("applicationPREFS",Context.MODE_PRIVATE).getBoolean(FILTER_DEVICES_KEY, false);
		
		//Attach the list adapter to the list view.
		devicesList = (ListView) this.findViewById(ViewIds.devicesList);
		devicesList.setAdapter(deviceAdapter);
		devicesList.setItemsCanFocus(true);
		devicesList.setEmptyView(this.findViewById(ViewIds.empty));
		devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				NetworkAddress escapeShotAddress = deviceAdapter.getDevice(pos);

				escapeShotAddress.active = !escapeShotAddress.active;
				
				DeviceStore.saveDevice(AppState.currentMatch.id, escapeShotAddress, false);
								
				//Update the fields being displayed for the entry.
				((CheckBox) v.findViewById(ViewIds.deviceCheck)).setChecked(escapeShotAddress.active);
				
				//Update the list of device adapter items.
				deviceAdapter.rebuildVisible();
				deviceAdapter.notifyDataSetChanged();
				
				//Update button state.
				updateButtons();
			}
		});

		//Add the ability to receive devices.
		deviceReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// A missing "completed" extra counts as false, so such an intent is handled as a
				// single scan result.
				boolean completed = intent.getBooleanExtra("completed",false);
				
				//If the operation has completed, hide the progress and show the refresh item again.
				if (completed)
				{
					//Hide the scanning message.
					progressSpinner.setVisibility(View.GONE);
					
					if (refreshItem != null)
					{
						refreshItem.setVisible(true);
					}
				}
				else
				{
					//Get the result object.
					OperationResult result = (OperationResult) intent.getSerializableExtra("result");
					
					handleScanResult(result);
				}
			}
		};

		// Only in-process broadcasts from the scanner service arrive here; the receiver is
		// unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(deviceReceiver, new IntentFilter(DeviceScannerService.ACTION_NAME));

		//Reorient the activity.
		onConfigurationChanged(getResources().getConfiguration());
		
		//Check to see if we need to request permissions.	
		ActivityHelper.requestPermissions(this,Manifest.permission.ACCESS_FINE_LOCATION);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{		
		final SharedPreferences prefs = getSharedPreferences("applicationPREFS",Context.MODE_PRIVATE);
		
		//Determine which icon should be used for the filter menu item.
		final boolean filterOn = prefs.getBoolean(FILTER_DEVICES_KEY, false);

		//Add the filter menu option.
		final MenuItem filterDevices = menu.add(R.string.device_sync_filter);
		filterDevices.setIcon(filterOn ? DrawableIds.filter_on : DrawableIds.filter);
		filterDevices.setTitle(R.string.device_sync_filter);
		filterDevices.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		filterDevices.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				//Toggle the filter setting.
				boolean newFilterSetting = !prefs.getBoolean(FILTER_DEVICES_KEY, false);
									
				setFilterEnabled(newFilterSetting,prefs,filterDevices);
				
				return true;
			}
		});
		
		final MenuItem scanItem = menu.add(R.string.device_sync_refresh);
		scanItem.setTitle(R.string.device_sync_refresh_title);
		scanItem.setTitleCondensed(getString(R.string.device_sync_refresh));
		scanItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		scanItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{			    
				//Turn the filter off.
				setFilterEnabled(false,prefs,filterDevices);
				
				//Trigger a scan for devices.
				startScan();

				return true;
			}
		});

		//Store the menu item so the state can be updated.
		refreshItem = scanItem;

		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
	    //Reorient the activity.
		onConfigurationChanged(getResources().getConfiguration());
		
		//Show the sync code.
		AccessGate app = (AccessGate) getApplication();
		
		app.showDeviceInfo(
			(TextView) findViewById(ViewIds.deviceSyncCode),
			(TextView) findViewById(ViewIds.deviceSSID));

		//Show the device name.
		EditText deviceNameEditElement = (EditText) this.findViewById(ViewIds.setDeviceName);

		deviceNameEditElement.setText(AppState.deviceName);

		//Hide the device name if the application is locked.
		if (app.isLocked())
		{
			this.findViewById(ViewIds.deviceNameTitle).setVisibility(View.GONE);
			this.findViewById(ViewIds.deviceName).setVisibility(View.GONE);
		}
		
		//Update the list of devices.
		String matchDir = AppState.currentMatch.id;
		
		deviceAdapter.updateDevices(DeviceStore.loadDevices(matchDir, NetworkHelper.getDeviceId(this)));
		
		//If there are no devices to display, scan for devices.
		if (deviceAdapter.getCount() == 0)
		{
			// Only an empty list starts a scan automatically. The count respects the filter, so a
			// filter that hides every device also triggers a scan.
			startScan();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	{
		// The helper handles the result before the base class sees it.
		ActivityHelper.handlePermissionResult(this, requestCode, permissions, results);
		super.onRequestPermissionsResult(requestCode, permissions, results);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		//Finish the activity on the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back finishes the activity without passing the key to the base class.
			finish();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, msg);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);

		// Rereads the current match so the subtitle and the adapter's matchId follow AppState
		// after returning from the sync screen.
		getSupportActionBar().setSubtitle(AppState.currentMatch.name);
		
		String matchDir = AppState.currentMatch.id;
		
		deviceAdapter.matchId = matchDir;
		deviceAdapter.updateDevices(DeviceStore.loadDevices(matchDir, NetworkHelper.getDeviceId(this)));
	}
	
	@Override
	public void onDestroy()
	{
		//Unregister the broadcast receiver.
		if (deviceReceiver != null)
		{
			// Unregistered before super.onDestroy; the field is cleared so a second call does
			// nothing.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceReceiver);
			deviceReceiver = null;
		}
			
		super.onDestroy();
	}

	//----------------------------------------------------------------------------------------------
	//Device Adapter Class
	//----------------------------------------------------------------------------------------------
	public class DeviceListAdapter extends BaseAdapter
	{
		//Member variables.
		public List<NetworkAddress> devices = new ArrayList<NetworkAddress>();
		public List<NetworkAddress> visibleDevices = new ArrayList<NetworkAddress>();
		public String matchId;
		public boolean filterOn = false;
		
		public DeviceListAdapter(String matchId)
		{
			this.matchId = matchId;
		}
		
		public ArrayList<NetworkAddress> getSelectedDevices()
		{
			ArrayList<NetworkAddress> selectedDevices = new ArrayList<NetworkAddress>();
			
			//Get all the devices that are selected, if the filter is applied, only the device
			//marked as visible need to be check otherwise we need to look at them all.
			for (NetworkAddress escapeShotAddress : filterOn ? visibleDevices : devices)
			{
				if (escapeShotAddress.active)
				{
					selectedDevices.add(escapeShotAddress);
				}
			}
			
			return selectedDevices;
		}
		
		/**
		 * Sorts the caller's list in place by name before wrapping it. The visible list is rebuilt
		 * before notifyDataSetChanged so getCount is correct when the view redraws.
		 */
		public void updateDevices(ArrayList<NetworkAddress> devices)
		{
			//Sort the device list.
			Collections.sort(devices, NetworkAddress.byName);
			
			//Synchronize list access.
			this.devices = Collections.synchronizedList(devices);
			
			//Determine which devices are visible.
			rebuildVisible();
			
			//Trigger the list view to update.
			notifyDataSetChanged();
			
			//Update the buttons.
			updateButtons();
		}
		
		//Determine which devices should be displayed in the list.
		public void rebuildVisible()
		{
			visibleDevices = new ArrayList<NetworkAddress>();
			
			for (int x = 0; x < this.devices.size(); x++)
			{
				NetworkAddress device = devices.get(x);

				//Include the device if is already marked active or it matches the current match.
				if (device.active || (matchId != null && matchId.equals(device.description)))
				{
					// With devices A active, B inactive but with description equal to matchId, and
					// C neither, the visible list is A and B, so the list shows 2 rows with the
					// filter on and 3 with it off.
					visibleDevices.add(device);
				}
			}
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			//Get the matching position object.
			NetworkAddress escapeShotAddress = getDevice(position);
			
			//Create the view to use for the item.
			LinearLayout entryHolder = (LinearLayout)getLayoutInflater().inflate(R.layout.manual_device_info2, null);

			//Show the check box.
			((CheckBox) entryHolder.findViewById(ViewIds.deviceCheck)).setChecked(escapeShotAddress.active);
			
			//Update the device name.			
			((TextView) entryHolder.findViewById(ViewIds.deviceName)).setText(escapeShotAddress.displayName());
			
			//Show the battery percent left.
			if (escapeShotAddress.priority > -1)
			{
				// A priority below 0 leaves the battery field hidden; a priority of 85 shows
				// "85%".
				TextView deviceBatteryElement = (TextView) entryHolder.findViewById(ViewIds.deviceBattery);
				
				deviceBatteryElement.setText(escapeShotAddress.priority + "%");
				deviceBatteryElement.setVisibility(View.VISIBLE);
			}
			
			//Show the match name and whether this is the active match.
			if (escapeShotAddress.owner != null && "null".equals(escapeShotAddress.owner) == false)
			{
				// The literal string "null" is treated as absent, the same as a null owner. The
				// row for the current match is shown bold and green.
				boolean active = StringUtils.equalsBlankAware(AppState.currentMatch.id, escapeShotAddress.description);
				TextView matchElement = (TextView) entryHolder.findViewById(ViewIds.matchName);
				
				matchElement.setVisibility(View.VISIBLE);
				matchElement.setText(escapeShotAddress.owner);
				matchElement.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
				matchElement.setTextColor(active ? Color.GREEN : AccessGate.defaultTextColor);
			}
			
			//Show the last update time.
			if (escapeShotAddress.location != null && "null".equals(escapeShotAddress.location) == false)
			{
				// The same "null" string check applies to the timestamp; a deleted device gets the
				// pulled label appended.
				String matchUpdate = StringUtils.reformatTimestamp(escapeShotAddress.location);
				
				//Indicate the device has been pulled from.
				if (escapeShotAddress.deleted)
				{
					matchUpdate += " / " + getString(R.string.device_sync_pulled);
				}
				
				TextView matchUpdateElement = (TextView) entryHolder.findViewById(ViewIds.matchUpdate);
				
				matchUpdateElement.setVisibility(View.VISIBLE);
				matchUpdateElement.setText(matchUpdate);
			}			
			
			return entryHolder;
		}
		
		public NetworkAddress getDevice(int position)
		{
			// Positions index the visible list when the filter is on and the full list otherwise,
			// matching getCount; both must switch on the same flag.
			return (filterOn ? visibleDevices : devices).get(position);
		}
	
		public long getItemId(int position)
		{
			return 0;
		}
	
		public Object getItem(int position)
		{
			return null;
		}
	
		public int getCount()
		{
			return filterOn ? visibleDevices.size() : devices.size();
		}    
	}
}

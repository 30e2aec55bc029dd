/*
 * Lets the user manage a list of chronographs stored as one string under the "chronographs" key of
 * the "applicationPREFS" preferences. onAddDevice offers the available ChronoType values through
 * ChronoTypeAdapter. Picking a type leads to chooseDevice, which either saves a simulator at once
 * or lists Bluetooth devices in a dialog and saves the one picked through saveChrono. saveChrono
 * appends to the stored string and re-parses it into SavedChronoAdapter. Each row's popup menu
 * deletes an entry by rebuilding and rewriting the whole string, so the ListView and the stored
 * preference change together.
 */
package com.alvatec.ixvolia;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import app.base.AccessGate;
import app.base.Competitor;
import app.base.AppState;
import app.chrono.ChronoDevice;
import app.chrono.ChronoType;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import app.model.Match;
import app.res.DrawableIds;
import app.res.ViewIds;
import app.timer.BleScanner;
import app.timer.LeScanner;
import app.timer.ResultAdapter;
import app.util.ActivityHelper;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ActivityModifyChrono extends AppCompatActivity {
    public ListView				deviceList;
    /**
     * Set in onCreate. saveChrono replaces its chronos list, so it depends on onCreate having got
     * past the access check.
     */
    public SavedChronoAdapter		savedAdapter;

    /**
     * Works only with a Bluetooth adapter that is present and switched on. Otherwise it just sends
     * the system request to enable Bluetooth, with request code 171, and saves nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void chooseDevice(final ChronoType type) {
        // The simulator needs no hardware, so it is stored with a null address and no device
        // dialog appears.
        if (ChronoType.ChronoSim.equals(type)) {
            saveChrono(type, null);
            return;
        }

        final BluetoothAdapter bleAdapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bleAdapter != null && bleAdapter.isEnabled()) {
            // Keyed by device address, so a device that is reported many times by the scan still
            // shows as a single row; a later report replaces the earlier Competitor.
            final Map<String, Competitor> deviceMap = new HashMap<>();
            final ResultAdapter resultAdapter = new ResultAdapter(this);
            // The dialog is shown before its list is filled. The bonded branch fills it at once,
            // while the scan branch adds rows as results arrive.
            final Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(type.label)
                    .setAdapter(
                            resultAdapter,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Passes the chosen row's Competitor name field to saveChrono
                                    // as the address argument. AlertDialog dismisses itself after
                                    // an item click, which in the scan branch also runs the
                                    // dismiss listener.
                                    saveChrono(type, ((Competitor) resultAdapter.getItem(i)).name);
                                }
                            })
                    .setNegativeButton(R.string.dialogs_cancel, null)
                    .setCancelable(true)
                    .create();
            dialog.show();

            // A type with no name prefix offers the already paired devices, with no filtering by
            // name. A type with a prefix offers only devices found by a live scan whose names
            // match.
            if (StringUtils.isBlank(type.namePrefix)) {
                Set<BluetoothDevice> bleDevices = bleAdapter.getBondedDevices();
                for (BluetoothDevice bleDevice : bleDevices) {
                    deviceMap.put(bleDevice.getAddress(), new Competitor(bleDevice.getAddress(), bleDevice.getName(), null));
                }
                resultAdapter.setEntries(deviceMap.values());
            } else {
                final BleScanner scanner = new LeScanner(this, bleAdapter) {
                    @Override
                    public void onLeScan(BluetoothDevice bleDevice, int i, byte[] bytes) {
                        String deviceName = bleDevice.getName();
                        // Devices with no name, or with a name not starting with the type's
                        // prefix, are ignored. Each match re-sends all values of the map to the
                        // adapter, not just the new one.
                        if (deviceName != null && deviceName.startsWith(type.namePrefix)) {
                            deviceMap.put(bleDevice.getAddress(), new Competitor(bleDevice.getAddress(), deviceName, null));
                            resultAdapter.setEntries(deviceMap.values());
                        }
                    }
                };
                // The scan is stopped only by this dismiss listener.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        scanner.setScanning(false);
                    }
                });
                // Started only after the dismiss listener is attached, so closing the dialog by
                // cancel, back or item click turns scanning off.
                scanner.setScanning(true);
            }
        } else {
            /**
             * start an implicit intent to enable bluetooth
             */
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 171);
        }
    }

    /**
     * Reads the stored string and lets ChronoDevice.appendEntry add the new type and address, then
     * commits synchronously. Mode 0 is the same as the MODE_PRIVATE used in onCreate. The adapter
     * list is then rebuilt by parsing the stored string again instead of adding to the old list,
     * so the rows match what was saved.
     */
    public void saveChrono(ChronoType type, String address) {
        SharedPreferences settings = getSharedPreferences("applicationPREFS", 0);
        SharedPreferences.Editor prefEditor = settings.edit();
        String devices = settings.getString("chronographs", null);
        String newDevices = ChronoDevice.appendEntry(devices, type, address);
        prefEditor.putString("chronographs", newDevices);
        prefEditor.commit();

        savedAdapter.chronos = ChronoDevice.parseList(settings.getString("chronographs", null));
        savedAdapter.notifyDataSetChanged();
    }

    public void onAddDevice(View v) {
        // ChronoTypeAdapter.getItem returns null, so the click handler reads the type straight
        // from its chronoTypes list by position.
        final ArrayList<ChronoType> availableTypes = ChronoDevice.availableTypes(this);
        final ChronoTypeAdapter adapter = new ChronoTypeAdapter(availableTypes);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setAdapter(
                        adapter,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                chooseDevice(adapter.chronoTypes.get(i));
                            }
                        })
                .setNegativeButton(R.string.dialogs_cancel, null)
                .setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /*
     * init
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_devices);
        setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));

        // When access is blocked, the activity keeps its bare layout and leaves savedAdapter and
        // deviceList unset.
        if (AccessGate.isBlocked(getApplication())) {
            return;
        }

        // Expects AppState.currentMatch to be set, since its name becomes the subtitle.
        Match match = AppState.currentMatch;
        ActionBar ab = getSupportActionBar();

        ab.setTitle(R.string.device_list_title);
        ab.setSubtitle(match.name);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        SharedPreferences settings = getSharedPreferences("applicationPREFS", Context.MODE_PRIVATE);
        String devices = settings.getString("chronographs", null);
        // When nothing was ever saved, the null string is handed to ChronoDevice.parseList as it
        // is.
        ArrayList<ChronoDevice> entries = ChronoDevice.parseList(devices);

        savedAdapter = new SavedChronoAdapter(entries);
        deviceList = findViewById(ViewIds.list);
        // The empty view takes the place of the list whenever the adapter reports no entries.
        deviceList.setEmptyView(findViewById(ViewIds.empty));
        deviceList.setAdapter(savedAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        onConfigurationChanged(getResources().getConfiguration());

        // Casts the Application to AccessGate, which fills the sync code and SSID views.
        AccessGate app = (AccessGate)getApplication();
        app.showDeviceInfo((TextView) findViewById(ViewIds.deviceSyncCode),(TextView) findViewById(ViewIds.deviceSSID));

    }

    /**
     * Shows the stored ChronoDevice entries. chronos is public and is swapped by saveChrono, so
     * notifyDataSetChanged must follow any change to it. getItem and getItemId return
     * placeholders, so rows are known only by position.
     */
    public final class SavedChronoAdapter extends BaseAdapter {
        public ArrayList<ChronoDevice> chronos;

        public SavedChronoAdapter(ArrayList<ChronoDevice> chronos) {
            this.chronos = chronos;
        }

        @Override
        public int getCount() {
            return chronos.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A fresh row is inflated on every call and the recycled view is not reused. The
            // layout must keep the icon as child 0 and the menu button as child 2.
            LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.chrono_entry2, null);
            ImageView icon = (ImageView)layout.getChildAt(0);
            TextView label = (TextView)layout.findViewById(ViewIds.chronoType);
            TextView address = (TextView)layout.findViewById(ViewIds.chronoAddress);
            ImageView menuButton = (ImageView)layout.getChildAt(2);
            ChronoDevice device = chronos.get(i);
            // The two ProChrono types share one icon and differ only in label. A simulator or any
            // other type hides the address and the icon.
            if (ChronoType.ProChrono.equals(device.chronoType)) {
                label.setText("ProChrono Digital");
                address.setText(device.address);
                icon.setImageResource(DrawableIds.chrono_pro_digital);
                icon.setVisibility(View.VISIBLE);
            } else if (ChronoType.ProChronoBle.equals(device.chronoType)) {
                label.setText("ProChrono DLX");
                address.setText(device.address);
                icon.setImageResource(DrawableIds.chrono_pro_digital);
                icon.setVisibility(View.VISIBLE);
            } else if (ChronoType.ChronoSim.equals(device.chronoType)) {
                label.setText(R.string.chrono_sim);
                address.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
            } else {
                label.setText(R.string.chrono_none);
                address.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
            }

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu menu = new PopupMenu(ActivityModifyChrono.this, v);
                    menu.getMenu()
                            .add(R.string.device_list_delete)
                            .setOnMenuItemClickListener(
                                    new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem menuItem) {
                                            // Removes by the position i captured when this row was
                                            // built. The list is then serialised again from
                                            // scratch: with entries A, B, C and B deleted,
                                            // appendEntry runs for A and then for C, starting from
                                            // null.
                                            chronos.remove(i);
                                            String devices = null;
                                            // If the last entry was deleted, the loop never runs
                                            // and devices stays null. putString with a null value
                                            // removes the key from the preferences.
                                            for (ChronoDevice device : chronos) {
                                                devices = ChronoDevice.appendEntry(devices, device.chronoType, device.address);
                                            }

                                            /*
                                             * update preferences
                                             */
                                            SharedPreferences settings = getSharedPreferences("applicationPREFS", 0);
                                            SharedPreferences.Editor prefEditor = settings.edit();
                                            prefEditor.putString("chronographs", devices);
                                            prefEditor.commit();

                                            // Notifying rebuilds every row, so each menu listener
                                            // gets a fresh position after the removal.
                                            notifyDataSetChanged();
                                            return true;

                                        }
                                    });
                    menu.show();
                }
            });
            return layout;
        }
    }
    
    /**
     * Lists the types offered by onAddDevice. The layout must hold the icon, label and help button
     * as children 0, 1 and 2.
     */
    public class ChronoTypeAdapter extends BaseAdapter {
        public final ArrayList<ChronoType> chronoTypes;

        public ChronoTypeAdapter(ArrayList<ChronoType> chronoTypes) {
            super();
            this.chronoTypes = chronoTypes;
        }

        @Override
        public int getCount() {
            return chronoTypes.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.chrono_entry, null);

            ImageView icon = (ImageView)layout.getChildAt(0);
            TextView label = (TextView)layout.getChildAt(1);
            ImageView helpButton = (ImageView)layout.getChildAt(2);

            final ChronoType type = chronoTypes.get(i);
            label.setText(type.label);

            // Only the ProChrono types get an icon and a help button, which opens the type's
            // helpUrl.
            if (ChronoType.ProChrono.equals(type) || ChronoType.ProChronoBle.equals(type)) {
                icon.setImageResource(DrawableIds.chrono_pro_digital);
                icon.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                helpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityHelper.openUrl(ActivityModifyChrono.this, type.helpUrl);
                    }
                });
            } else if (ChronoType.ChronoSim.equals(type)) {
                icon.setVisibility(View.GONE);
                helpButton.setVisibility(View.GONE);
            } else {
                // For any type other than the ProChrono ones and the simulator, the label set
                // above is replaced by the chrono_none text.
                label.setText(R.string.chrono_none);
                icon.setVisibility(View.GONE);
                helpButton.setVisibility(View.GONE);
            }

            return layout;
        }
    }

}

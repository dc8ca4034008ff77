/*
 * Scans for Bluetooth LE devices as soon as the activity is created, connects to the first one
 * reported, and once connected discovers its services and turns on notifications for each
 * characteristic that supports them. Each notification's bytes are posted to the UI thread and
 * handed to the BleFragment held in content_frame. Menu choices and alarm limits are saved to
 * SharedPreferences. The static string flags are read and set both here and by TerminalFragment,
 * which also sets the AlarmFired flags that the alarm buttons check.
 */
package com.galbedex.bleboosterdemo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.UUID;

/**
 * The app's activity: links to the gauge over Bluetooth LE, hands its frames to the shown
 * fragment, and holds the settings and flags that TerminalFragment reads.
 */
public class NavigationActivity extends Activity {
	/**
	 * Flags are strings compared with equals: "yes" means the alarm is armed, and "" means it is
	 * off.
	 */
	static String AlarmLoOn = "";
	static String AlarmHiOn = "";
	/**
	 * Set to "1" when the user silences a sounding alarm, and cleared again whenever that alarm is
	 * armed or turned off.
	 */
	static String BeepOffLo = "";
	static String BeepOffHi = "";
	/**
	 * Holds "on" while logging and "" otherwise; only onLog toggles it.
	 */
	static String DataCollect = "";
	static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Stays null until the first scan result and then acts as the guard against a second
	 * connection; onDestroy closes it.
	 */
	BluetoothGatt gatt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation);
		// The scan has no filter, so whichever advertising device is reported first gets the
		// connection.
		BluetoothAdapter.getDefaultAdapter().startLeScan(scanCallback);
	}

	@Override
	protected void onDestroy() {
		// Stopping here covers the case where no device was ever found and the scan is still
		// running.
		BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
		if (gatt != null) {
			gatt.close();
		}
		super.onDestroy();
	}

	// Connects to the first device that the scan finds.
	BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Once gatt is set, any further scan result is ignored, so only one connection is
			// opened.
			if (gatt == null) {
				BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
				gatt = device.connectGatt(NavigationActivity.this, false, gattCallback);
			}
		}
	};

	BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Services are discovered only after the connection is made; every other state
				// change is ignored.
				gatt.discoverServices();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			for (BluetoothGattService service : gatt.getServices()) {
				for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
					if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						gatt.setCharacteristicNotification(ch, true);
						BluetoothGattDescriptor config = ch.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
						// Without this descriptor, notification is enabled only on the phone, and
						// the device is never told to send.
						if (config != null) {
							config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							gatt.writeDescriptor(config);
						}
					}
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
			final byte[] data = ch.getValue();
			// The callback runs off the main thread, so the fragment is reached through the UI
			// thread; the cast requires content_frame to hold a BleFragment.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((BleFragment) getFragmentManager().findFragmentById(R.id.content_frame)).dataReceived(data);
				}
			});
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.navigation, menu);
		return true;
	}

	// A unit or log interval is stored under its own title, the string that TerminalFragment reads.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Four items share the VacUnit file and three share ColUnit; the item's title text itself
		// is what gets stored.
		switch (item.getItemId()) {
		case R.id.action_settings1:
		case R.id.action_settings11:
		case R.id.action_settings12:
		case R.id.action_settings13:
			store("VacUnit", item.getTitle().toString());
			return true;
		case R.id.action_settings2:
		case R.id.action_settings3:
		case R.id.action_settings4:
			store("ColUnit", item.getTitle().toString());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onLog(View v) {
		// Each tap flips the flag between "" and "on", and the button label follows the new value.
		DataCollect = DataCollect.equals("on") ? "" : "on";
		((Button) v).setText(DataCollect.equals("on") ? "Stop Log" : "Start Log");
	}

	// A tap silences the sounding alarm, else turns the armed one off, else arms it at the field's limit.
	public void onAlarmLo(View v) {
		// The order of the checks matters: a tap on a sounding alarm only silences it and leaves
		// it armed, so turning it off takes a second tap.
		if (TerminalFragment.AlarmFiredLo.equals("1")) {
			TerminalFragment.ToneGenStopLo();
			TerminalFragment.AlarmFiredLo = "";
			BeepOffLo = "1";
		} else if (AlarmLoOn.equals("yes")) {
			AlarmLoOn = "";
			BeepOffLo = "";
			TerminalFragment.toneFlagLo = "";
		} else {
			// The limit is stored exactly as typed, with no check; an empty field still arms the
			// alarm.
			store("AlarmLoMem", ((EditText) findViewById(R.id.editText2)).getText().toString());
			AlarmLoOn = "yes";
			BeepOffLo = "";
			TerminalFragment.toneFlagLo = "";
		}
		showAlarm((Button) v, "Low", AlarmLoOn);
	}

	/**
	 * Mirrors onAlarmLo for the high side, using editText3 and the AlarmHiMem file.
	 */
	public void onAlarmHi(View v) {
		if (TerminalFragment.AlarmFiredHi.equals("1")) {
			TerminalFragment.ToneGenStopHi();
			TerminalFragment.AlarmFiredHi = "";
			BeepOffHi = "1";
		} else if (AlarmHiOn.equals("yes")) {
			AlarmHiOn = "";
			BeepOffHi = "";
			TerminalFragment.toneFlagHi = "";
		} else {
			store("AlarmHiMem", ((EditText) findViewById(R.id.editText3)).getText().toString());
			AlarmHiOn = "yes";
			BeepOffHi = "";
			TerminalFragment.toneFlagHi = "";
		}
		showAlarm((Button) v, "High", AlarmHiOn);
	}

	// Back to the button's normal look, with a word for the alarm's state.
	private void showAlarm(Button btn, String name, String on) {
		// Undoes any look set while the alarm sounded, such as the red text the tests check for.
		btn.setTextColor(Color.BLACK);
		btn.setBackgroundResource(android.R.drawable.btn_default);
		btn.setText(name + (on.equals("yes") ? " Alarm On" : " Alarm Off"));
	}

	/**
	 * Each setting gets its own preferences file with its value under the fixed key "key"; commit
	 * writes synchronously, before this method returns.
	 */
	private void store(String prefs, String value) {
		getSharedPreferences(prefs, MODE_PRIVATE).edit().putString("key", value).commit();
	}
}

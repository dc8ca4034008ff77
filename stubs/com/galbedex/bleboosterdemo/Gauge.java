package com.galbedex.bleboosterdemo;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the vacuum gauge, a Bluetooth LE device, built on Robolectric's Bluetooth shadows.
 * It answers the app's scan as one device, accepts its connection, offers one service with one
 * notifying characteristic, and sends each frame as one notification once the app has written its notification config.
 */
public class Gauge {
	final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
	final BluetoothGattService service = new BluetoothGattService(
			UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	final BluetoothGattCharacteristic reading = new BluetoothGattCharacteristic(
			UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
	final BluetoothGattDescriptor config = new BluetoothGattDescriptor(
			NavigationActivity.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE);
	BluetoothGatt gatt;

	/** Answers the app's scan, then accepts the connection that the app makes. */
	public void connect() {
		reading.addDescriptor(config);
		service.addCharacteristic(reading);
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			callback.onLeScan(device, -60, new byte[0]);
		}
		gatt = shadowOf(device).getBluetoothGatts().get(0);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(reading);
		shadowOf(gatt).notifyConnection(device.getAddress());
	}

	/** Sends the frame as one notification, if the app enabled them, then lets one second of the clock pass. */
	public void send(String frame) {
		if (Arrays.equals(shadowOf(gatt).getLatestWrittenBytes(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			reading.setValue(frame.getBytes());
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, reading);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}

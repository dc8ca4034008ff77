package com.galbedex.bleboosterdemo;

import android.app.Fragment;

/**
 * A fragment that is handed the bytes received from the BLE device
 */
public abstract class BleFragment extends Fragment {

	/**
	 * NavigationActivity calls this on the UI thread, once per notification.
	 */
	public abstract void dataReceived(byte[] data);
}

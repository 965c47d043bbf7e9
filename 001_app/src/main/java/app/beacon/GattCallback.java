package app.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import java.util.Timer;

/** Serves one beacon's GATT connection: a failed connection is closed, and the adapter restarted before reconnecting. */
final class GattCallback extends BluetoothGattCallback {
	final BeaconDevice beaconDevice;

	GattCallback(BeaconDevice beaconDevice) {
		this.beaconDevice = beaconDevice;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		if (status != BluetoothGatt.GATT_SUCCESS) {
			gatt.close();
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			adapter.disable();
			Timer timer = new Timer();
			timer.schedule(new EnableTimerTask(this, adapter, timer), 3000);
		}
	}
}

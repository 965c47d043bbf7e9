/*
 * Requests that the Bluetooth adapter be enabled, then schedules a ConnectTimerTask on the same
 * Timer, so the GATT connection attempt comes 3000 ms after the enable request.
 */
package app.beacon;

import android.bluetooth.BluetoothAdapter;

import java.util.Timer;
import java.util.TimerTask;

final class EnableTimerTask extends TimerTask {
	final GattCallback owner;
	final BluetoothAdapter adapter;
	final Timer timer;

	EnableTimerTask( GattCallback owner, BluetoothAdapter adapter, Timer timer) {
		super();
		this.owner = owner;
		this.adapter = adapter;
		this.timer = timer;
	}

	@Override
	public void run() {
		this.adapter.enable();
		this.timer.schedule(new ConnectTimerTask(this), 3000);
	}
}

/*
 * Timer task that opens a GATT connection, with autoConnect false, to the owner's beacon device
 * and stores the returned handle in that device's gatt field.
 */
package app.beacon;

import java.util.TimerTask;

final class ConnectTimerTask extends TimerTask {
	final EnableTimerTask enableTask;

	ConnectTimerTask(EnableTimerTask enableTask) {
		super();
		this.enableTask = enableTask;
	}

	@Override
	public void run() {
		enableTask.owner.beaconDevice.gatt = enableTask.owner.beaconDevice.device.connectGatt(
				enableTask.owner.beaconDevice.context
				, false
				, enableTask.owner.beaconDevice.gattCallback);
	}
}

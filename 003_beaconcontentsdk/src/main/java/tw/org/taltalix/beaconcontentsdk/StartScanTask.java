/*
 * Shares the service's adapter, scan callback and scanTimeInterval. The stop runs on a second
 * Timer held in the static innerCheckTimer, which the stop task cancels once it has run.
 */
package tw.org.taltalix.beaconcontentsdk;

import java.util.Timer;
import java.util.TimerTask;

/** Each run starts the LE scan and stops it half a scan interval later. */
final class StartScanTask extends TimerTask {
    private final BeaconContentService service;

    StartScanTask(BeaconContentService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.bluetoothAdapter.startLeScan(service.GetScanRecordCallback);

        // Each run replaces the static field.
        BeaconContentService.innerCheckTimer = new Timer();
        // With a scanTimeInterval of 5000, the stop comes 2500 ms after the start, by integer
        // division.
        BeaconContentService.innerCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                service.bluetoothAdapter.stopLeScan(service.GetScanRecordCallback);
                BeaconContentService.innerCheckTimer.cancel();
            }
        }, service.scanTimeInterval / 2);
    }
}

/*
 * Runs as a TimerTask and holds the lock on logged_beacons while it reads logged_beacons,
 * logged_time and logged_distance by one shared index, then clears all three. The three static
 * lists are treated as parallel lists of equal length.
 */
package tw.org.taltalix.beaconcontentsdk;

import java.util.TimerTask;

/** Posts each logged beacon with its detection time and distance, then empties the log. */
final class LogFlushTask extends TimerTask {
    private final BeaconContentService service;

    LogFlushTask(BeaconContentService service) {
        this.service = service;
    }

    @Override
    public void run() {
        synchronized (BeaconContentService.logged_beacons) {
            // len comes from logged_beacons alone, so a shorter time or distance list would throw
            // IndexOutOfBoundsException.
            int len = BeaconContentService.logged_beacons.size();

            for (int i = 0; i < len; i++) {
                // Each time is formatted with the service's df before it is posted.
                service.logUpdate(BeaconContentService.logged_beacons.get(i),
                        service.df.format(BeaconContentService.logged_time.get(i)),
                        BeaconContentService.logged_distance.get(i));
            }

            BeaconContentService.logged_beacons.clear();
            BeaconContentService.logged_time.clear();
            BeaconContentService.logged_distance.clear();
        }
    }
}

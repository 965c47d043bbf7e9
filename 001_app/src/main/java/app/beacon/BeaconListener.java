package app.beacon;

/** Receives the beacons that a BeaconScanner discovers. */
public abstract class BeaconListener {
	public void onDiscoveryBeacon(BeaconDevice beacon) {
	}
}

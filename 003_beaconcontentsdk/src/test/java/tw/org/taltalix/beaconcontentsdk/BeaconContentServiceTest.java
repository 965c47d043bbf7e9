/*
 * Runs BeaconContentService under Robolectric against a ContentServer on loopback, and drives it
 * through the shadow Bluetooth adapter. Adverts go straight to the LE scan callbacks it
 * registered, and GATT reads are simulated on shadow devices. Outcomes are checked as
 * ResultReceiver codes or as requests the server stored. Each test gets its own copy of the data
 * file and its own server, an enabled adapter and a fresh service, which tearDown destroys before
 * stopping the server. idleUntil advances the main looper while timer threads run in real time, so
 * its waits are upper bounds.
 */
package tw.org.taltalix.beaconcontentsdk;

import static example.ExampleHost.feed;
import static example.ExampleHost.hex;
import static example.ExampleHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import example.ExampleHost;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconContentServiceTest {
    /**
     * The service reports this advert as major 100, minor 1, a beacon listed for demo-key. Tests
     * make 100-2 and 789-3 by swapping its tail, and append bytes where a battery value is
     * expected.
     */
    static final String LISTED = "0201061AFF4C000215E2C56DB5DFFB48D2B060D0F5A71096E000640001C5";
    /**
     * A ResultReceiver built with a null Handler runs onReceiveResult on the sending thread, which
     * may be a timer thread, so a concurrent queue takes the results.
     */
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int code, Bundle data) {
            results.add(new Object[] {code, data});
        }
    };
    private Path data;
    private ContentServer server;
    private ServiceController<BeaconContentService> service;

    @Before
    public void setUp() throws Exception {
        // Each test works on a temp copy because one test rewrites the data file. The relative
        // source path needs a working directory beside the stubs folder.
        data = Files.createTempFile("data", ".json");
        Files.copy(Paths.get("../stubs/data.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the OS pick a free port, which intent reads back through port().
        server = new ContentServer(0, data);
        server.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // onyxUpdated is static, so it is cleared here to keep a read from an earlier test from
        // carrying over.
        BeaconContentService.onyxUpdated = false;
    }

    @After
    public void tearDown() {
        // start(null) only destroys, so the service ends before the server it talks to.
        start(null);
        server.stop();
    }

    /** Starts a new service with the intent, after destroying the one before; null only destroys. */
    private void start(Intent intent) {
        if (service != null) {
            service.destroy();
        }
        // startCommand(0, 1) passes flags 0 and start id 1.
        service = intent == null ? null : Robolectric.buildService(BeaconContentService.class, intent).create().startCommand(0, 1);
    }

    private Intent intent(String key) {
        // detect_timer is 1000, below the 1500 ms pause that checks flushed logs are not posted
        // twice.
        return ExampleHost.intent("127.0.0.1:" + server.port(), key, receiver).putExtra("detect_timer", 1000);
    }

    /**
     * Polls results until one with the code arrives, dropping those with other codes on the way,
     * and fails after 15 s. Results that come after the match stay queued. The one-slot array lets
     * the lambda store what it finds.
     */
    private Bundle await(int code) throws InterruptedException {
        Object[][] found = new Object[1][];
        idleUntil(() -> {
            for (Object[] result; found[0] == null && (result = results.poll()) != null; ) {
                found[0] = (int) result[0] == code ? result : null;
            }
            return found[0] != null;
        }, 15000);
        assertTrue("no result " + code, found[0] != null);
        return (Bundle) found[0][1];
    }

    /**
     * True only while the service's own callback is registered, between its startLeScan and
     * stopLeScan.
     */
    private boolean scanning() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().contains(service.get().GetScanRecordCallback);
    }

    private void startScanning() throws InterruptedException {
        // The detect log must carry this device_account.
        start(intent("demo-key").putExtra("device_account", "host@example.org"));
        assertTrue(idleUntil(this::scanning, 10000));
    }

    private Map<String, String> awaitBattery() throws InterruptedException {
        // Also waits for updated_beacons to be non-empty, then returns the first battery upload
        // stored.
        assertTrue(idleUntil(() -> !server.batteryLevels().isEmpty() && !BeaconContentService.updated_beacons.isEmpty(), 10000));
        return server.batteryLevels().get(0);
    }

    @Test
    public void startScansHalfOfEachInterval() throws Exception {
        startScanning();
        // The demo-key data lists three beacons. The scan must then stop, and afterwards start
        // again, each within 4 s.
        assertEquals(3, BeaconContentService.target_beacon_list.size());
        assertTrue(idleUntil(() -> !scanning(), 4000));
        assertTrue(idleUntil(this::scanning, 4000));
    }

    @Test
    public void startErrorPaths() throws Exception {
        // An empty app key, then an intent holding only the receiver: each makes the service stop
        // itself.
        start(ExampleHost.intent("127.0.0.1:" + server.port(), "", receiver));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        start(new Intent().putExtra("receiver", receiver));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // An unknown key gets the server's error_msg logged, and no scan starts.
        start(intent("no-such-key"));
        assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("BeaconContentService").stream().anyMatch(log -> log.msg.equals("Error:unknown app key")), 10000));
        assertFalse(scanning());

        // A disabled adapter gives 202. The adapter is enabled again for the cases that follow.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start(intent("demo-key"));
        await(202);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // With the server stopped the result is 203. The server stays down for the rest of this
        // test.
        server.stop();
        start(intent("demo-key"));
        await(203);

        // An unsupported adapter gives 201.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start(intent("demo-key"));
        await(201);
    }

    @Test
    public void detectsListedAndMaskedBeaconsAndFlushesTheirLog() throws Exception {
        startScanning();
        // A nameless listed beacon at rssi -65 yields 300, with uuid "-" in its JSON and a
        // distance of 10^(6/20), about 1.995.
        feed(null, "AA:BB:CC:00:00:01", -65, hex(LISTED));
        Bundle detected = await(300);
        assertTrue(detected.getString("beaconJson").contains("\"uuid\":\"-\",\"major\":100,\"minor\":1"));
        assertEquals(Math.pow(10, 6 / 20.0), detected.getDouble("distance"), 1e-9);
        // A WBeacon advert whose UUID bytes come from SecureHttpClient.roundKeysA entry 3, not
        // from LISTED, is still reported, as minor 2.
        feed("WBeacon", "AA:BB:CC:00:00:02", -60, hex("0201061AFF4C000215" + SecureHttpClient.roundKeysA.get(3) + "036703010C"));
        assertTrue(await(300).getString("beaconJson").contains("\"minor\":2"));

        // The two logs may arrive in either order, so the one for 100-1 is picked by its
        // beacon_uuid, written major-minor.
        assertTrue(idleUntil(() -> server.detectLogs().size() == 2, 10000));
        Map<String, String> log = server.detectLogs().get(server.detectLogs().get(0).get("beacon_uuid").equals("100-1") ? 0 : 1);
        assertEquals("100-1", log.get("beacon_uuid"));
        // The posted distance is the double's String.valueOf form.
        assertEquals(String.valueOf(Math.pow(10, 6 / 20.0)), log.get("distance"));
        assertEquals("host@example.org", log.get("device_account"));
        // After 1500 ms there are still two logs, so flushed entries were cleared and not posted
        // again.
        idleUntil(() -> false, 1500);
        assertEquals("the log is emptied once flushed", 2, server.detectLogs().size());

        // With the server down the scan still restarts, and the next detection yields 204.
        server.stop();
        assertTrue(idleUntil(this::scanning, 6000));
        feed(null, "AA:BB:CC:00:00:01", -65, hex(LISTED));
        await(204);
    }

    @Test
    public void uploadsBatteryByMakerOnceAndReportsFailure() throws Exception {
        startScanning();
        // A +Beacon advert with three appended bytes uploads battery 75.0 for 100-1. The map keeps
        // the request's query order, and it holds no key parameter.
        feed("+Beacon", "AA:BB:CC:00:00:01", -65, hex(LISTED + "00004B"));
        assertEquals("{major=100, minor=1, battery=75.0}", awaitBattery().toString());
        // Seeing the same advert again must not upload again.
        feed("+Beacon", "AA:BB:CC:00:00:01", -65, hex(LISTED + "00004B"));
        idleUntil(() -> false, 1000);
        assertEquals(1, server.batteryLevels().size());
        // A nameless advert for 789-3 with its own trailing block uploads 144.0, above any signed
        // byte.
        feed(null, "AA:BB:CC:00:00:03", -65, hex(LISTED.replace("00640001C5", "03150003C5") + "06FF71540090"));
        assertTrue("a battery byte of 0x80 or more", idleUntil(() -> server.batteryLevels().size() == 2, 10000));
        assertEquals("144.0", server.batteryLevels().get(1).get("battery"));

        // Renaming 100-2 in the data file hides it from the server, which rereads the file on each
        // request. The service's target list from start still holds it, so the upload is refused
        // and the service reports 205 with the server's message.
        Files.write(data, new String(Files.readAllBytes(data), "UTF-8").replace("\"100-2\"", "\"100-9\"").getBytes("UTF-8"));
        feed("+Beacon", "AA:BB:CC:00:00:02", -65, hex(LISTED.replace("00640001C5", "00640002C5") + "00004B"));
        assertTrue(await(205).getString("Msg").contains("unknown beacon 100-2"));
    }

    @Test
    public void namelessBeaconGetsItsBatteryFromTheLincScanOnce() throws Exception {
        startScanning();
        feed(null, "AA:BB:CC:00:00:01", -65, hex(LISTED));
        // The record is a 5-byte head, 16 zero bytes, a 6-byte block and the 23-byte linc array,
        // padded with zeros to 62. Byte 0 of the linc array, 64, comes back as battery 64.0.
        byte[] linc = new byte[23];
        linc[0] = 64;
        linc[2] = 100;
        linc[4] = 1;
        byte[] record = ByteBuffer.allocate(62).put(hex("0201051107")).put(new byte[16]).put(hex("1CFF71549000")).put(linc).array();
        // The same record comes first from another address, then from the listed beacon's address.
        feed(null, "AA:BB:CC:00:00:09", -65, record);
        feed(null, "AA:BB:CC:00:00:01", -65, record);
        assertEquals("64.0", awaitBattery().get("battery"));
        // A further sighting must not upload again.
        feed(null, "AA:BB:CC:00:00:01", -65, record);
        idleUntil(() -> false, 1000);
        assertEquals(1, server.batteryLevels().size());

        // After two more listed beacons are seen, exactly one callback other than the service's
        // may be registered.
        feed(null, "AA:BB:CC:00:00:02", -65, hex(LISTED.replace("00640001C5", "00640002C5")));
        feed(null, "AA:BB:CC:00:00:03", -65, hex(LISTED.replace("00640001C5", "03150003C5")));
        assertEquals("one Linc scan at a time", 1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().stream()
                .filter(callback -> callback != service.get().GetScanRecordCallback).count());
    }

    /** An OnyxBeacon seen with the record, its GATT battery characteristic holding the value; returns its connection. */
    private static BluetoothGatt onyx(String address, String record, int value) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName("OnyxBeacon");
        // Every registered scan callback gets the advert from an OnyxBeacon-named device.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -65, hex(record));
        }
        // The service and characteristic use the service's own UUID constants, and the value is
        // stored as uint16 at offset 0.
        BluetoothGattService onyx = new BluetoothGattService(BeaconContentService.ONYX_BEACON_SERVICE, 0);
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(BeaconContentService.BATTERY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        battery.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        onyx.addCharacteristic(battery);
        // get(0) needs the scan above to have made the service open a GATT connection on this
        // device; otherwise it throws.
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).addDiscoverableService(onyx);
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    private static void read(BluetoothGatt gatt) {
        // Fires one successful connect on the device's GATT callback.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    @Test
    public void uploadsOnyxBatteryFromGattOnce() throws Exception {
        startScanning();
        // 409 is uploaded as 100.0 and the GATT is closed after the read. A second connect after
        // closing adds no upload.
        BluetoothGatt gatt = onyx("AA:BB:CC:00:00:05", LISTED, 409);
        read(gatt);
        assertTrue("closed once read", shadowOf(gatt).isClosed());
        read(gatt);
        assertEquals("100.0", awaitBattery().get("battery"));
        idleUntil(() -> false, 1000);
        assertEquals(1, server.batteryLevels().size());

        // Beacons 100-2 and then 789-3 are both seen before either read, and the reads come in
        // that order. Only one upload is stored, for 789-3, at 0.0.
        BluetoothGatt stale = onyx("AA:BB:CC:00:00:06", LISTED.replace("00640001C5", "00640002C5"), 341);
        BluetoothGatt target = onyx("AA:BB:CC:00:00:07", LISTED.replace("00640001C5", "03150003C5"), 273);
        read(stale);
        read(target);
        assertTrue(idleUntil(() -> server.batteryLevels().size() == 2, 10000));
        idleUntil(() -> false, 1000);
        assertEquals("a read that comes in after another beacon is seen is not the target's", 2, server.batteryLevels().size());
        assertEquals("{major=789, minor=3, battery=0.0}", server.batteryLevels().get(1).toString());
    }
}

/*
 * Runs BeaconContentService under Robolectric against a local ContentServer that serves the stub
 * data. The receiver accepts only code 300 and queues its bundles; scans are watched on the shadow
 * adapter, and uploads and logs are watched on the server. The tests cover start and key errors,
 * detection with logs that repeat until a beacon is dropped, teardown of every start's timers,
 * battery uploads and BeaconContent lookups.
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
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import example.ExampleHost;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconContentServiceTest {
    static final String LISTED = "0201061AFF4C000215E2C56DB5DFFB48D2B060D0F5A71096E000640001C5";
    private final LinkedBlockingQueue<Bundle> detections = new LinkedBlockingQueue<>();
    private ContentServer server;
    private ServiceController<BeaconContentService> service;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(0, Paths.get("../stubs/data.json"));
        server.start();
        // a new host process: the service's static state starts empty
        BeaconContentService.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(BeaconContentService.bluetoothAdapter).setEnabled(true);
        // These lists are emptied as well, because static lists carry their contents from one test
        // to the next.
        BeaconContentService.target_beacon_list.clear();
        BeaconContentService.updated_beacons.clear();
        BeaconContentService.logged_beacons.clear();
        BeaconContentService.logged_time.clear();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    private void start(Intent intent) {
        if (service != null) {
            service.destroy();
        }
        service = Robolectric.buildService(BeaconContentService.class, intent).create().startCommand(0, 1);
    }

    private Intent intent(String key) {
        return ExampleHost.intent("127.0.0.1:" + server.port(), key, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                // Only detection results are expected in these tests, so any other code trips this
                // assertion.
                assertEquals(300, code);
                detections.add(data);
            }
        }).putExtra("detect_timer", 1000);
    }

    private boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    private void startScanning() throws InterruptedException {
        start(intent("demo-key"));
        assertTrue(idleUntil(this::scanning, 10000));
    }

    @Test
    public void startFetchesTheKeysBeaconsAndScans() throws Exception {
        startScanning();
        // Once scanning runs, target_beacon_list must hold the three beacons that the stub data
        // gives demo-key.
        assertEquals(3, BeaconContentService.target_beacon_list.size());

        // An empty key with no receiver, and then an intent with a key but no host, must each make
        // the service stop itself.
        start(ExampleHost.intent("127.0.0.1:" + server.port(), "", null));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        start(new Intent().putExtra("app_key", "demo-key"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void unknownKeyLogsTheErrorAndDoesNotScan() throws Exception {
        start(intent("no-such-key"));
        // The server's error text is logged under the service's tag, and no scan starts.
        assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("BeaconContentService").stream().anyMatch(log -> log.msg.equals("Error:unknown app key")), 10000));
        assertFalse(scanning());
    }

    @Test
    public void detectsListedAndMaskedBeaconsAndPostsTheirLogUntilUnseen() throws Exception {
        startScanning();
        feed(null, "AA:BB:CC:00:00:01", -65, hex(LISTED));
        // The detection JSON carries the listed entry whole: uuid, major, minor, beaconID and
        // coordinates, in that order.
        assertTrue(detections.poll(10, TimeUnit.SECONDS).getString("beaconJson").contains("\"uuid\":\"100-1\",\"major\":100,\"minor\":1,\"beaconID\":\"1\",\"longitude\":121.5654,\"latitude\":25.033"));
        // A masked UUID from SecureHttpClient.roundKeysB, under the name HERE_Beacon, must map to
        // 100-2.
        feed("HERE_Beacon", "AA:BB:CC:00:00:02", -60, hex("0201061AFF4C000215" + SecureHttpClient.roundKeysB.get(5) + "056105070C"));
        assertTrue(detections.poll(10, TimeUnit.SECONDS).getString("beaconJson").contains("\"uuid\":\"100-2\""));

        // At least four logs for two beacons means entries are posted again while the beacons stay
        // logged; detect_time must read as year-month-day hours:minutes:seconds.
        assertTrue(idleUntil(() -> server.detectLogs().size() >= 4, 10000));
        assertTrue(server.detectLogs().stream().anyMatch(log -> log.get("beacon_uuid").equals("100-1") && log.get("detect_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")));

        // logged_time runs parallel to logged_beacons. Backdating entry 0 by 121000 ms, two
        // minutes and a second, is enough for 100-1 to be dropped within three seconds, which
        // leaves 100-2.
        BeaconContentService.logged_time.set(0, new Date(System.currentTimeMillis() - 121000));
        assertTrue(idleUntil(() -> BeaconContentService.logged_beacons.size() == 1, 3000));
        assertEquals("100-2", BeaconContentService.logged_beacons.get(0));
    }

    @Test
    public void destroyStopsTheTimersOfEveryStart() throws Exception {
        startScanning();
        // A second start command on the same service; destroy must stop the timers of both starts.
        service.startCommand(0, 2);
        feed("+Beacon", "AA:BB:CC:00:00:01", -65, hex(LISTED + "00004B"));
        service.destroy();
        service = null;
        // A live list timer would drop this backdated entry, so the entry staying in place, with
        // no log posted, shows that neither start's timers ran on.
        BeaconContentService.logged_time.set(0, new Date(System.currentTimeMillis() - 121000));
        idleUntil(() -> false, 1500);
        assertTrue("no log timer runs on", server.detectLogs().isEmpty());
        assertEquals("no list timer runs on", 1, BeaconContentService.logged_beacons.size());
    }

    @Test
    public void uploadsBatteryByMakerOnce() throws Exception {
        startScanning();
        feed("+Beacon", "AA:BB:CC:00:00:01", -65, hex(LISTED + "00004B"));
        assertTrue(idleUntil(() -> !server.batteryLevels().isEmpty() && !BeaconContentService.updated_beacons.isEmpty(), 10000));
        // 0x4B is 75, and the upload here carries only major, minor and battery.
        assertEquals("{major=100, minor=1, battery=75.0}", server.batteryLevels().get(0).toString());
        feed("+Beacon", "AA:BB:CC:00:00:01", -65, hex(LISTED + "00004B"));
        idleUntil(() -> false, 1000);
        assertEquals(1, server.batteryLevels().size());
        feed(null, "AA:BB:CC:00:00:03", -65, hex(LISTED.replace("00640001C5", "03150003C5") + "06FF71540090"));
        // 0x90 is 144, and it must be uploaded unchanged as 144.0.
        assertTrue("a battery byte of 0x80 or more", idleUntil(() -> server.batteryLevels().size() == 2, 10000));
        assertEquals("144.0", server.batteryLevels().get(1).get("battery"));
    }

    @Test
    public void namelessBeaconGetsItsBatteryFromTheLincScan() throws Exception {
        startScanning();
        feed(null, "AA:BB:CC:00:00:01", -65, hex(LISTED));
        // A 23-byte Linc packet: battery 88 in byte 0, then major 100 and minor 1 big-endian in
        // bytes 1 to 4.
        byte[] linc = new byte[23];
        linc[0] = 88;
        linc[2] = 100;
        linc[4] = 1;
        // 0x1C is the 23 packet bytes plus five; the nameless listed beacon must get this battery,
        // uploaded as 88 with no decimal.
        feed(null, "AA:BB:CC:00:00:01", -65, ByteBuffer.allocate(62).put(hex("0201051107")).put(new byte[16])
                .put(hex("1CFF71549000")).put(linc).array());
        assertTrue(idleUntil(() -> !server.batteryLevels().isEmpty(), 10000));
        assertEquals("{major=100, minor=1, battery=88}", server.batteryLevels().get(0).toString());
    }

    /** An OnyxBeacon seen with the record, its GATT battery characteristic holding the value; returns its connection. */
    private static BluetoothGatt onyx(String address, String record, int charge) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName("OnyxBeacon");
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -65, hex(record));
        }
        BluetoothGattService onyx = new BluetoothGattService(BeaconContentService.ONYX_BEACON_SERVICE, 0);
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(BeaconContentService.BATTERY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The charge sits in byte 2, after two other bytes, and the expected upload of 77 as 77.0
        // shows it is read from there.
        battery.setValue(new byte[] {1, 2, (byte) charge});
        onyx.addCharacteristic(battery);
        // Using the device's first recorded connection relies on the service having opened one
        // when it saw the advert above.
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).addDiscoverableService(onyx);
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    private static void read(BluetoothGatt gatt) {
        // Simulates a successful connection; the tests then expect the connection to be closed and
        // the charge uploaded.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    @Test
    public void uploadsOnyxBatteryFromByteTwoOfTheCharacteristic() throws Exception {
        startScanning();
        BluetoothGatt gatt = onyx("AA:BB:CC:00:00:05", LISTED, 77);
        read(gatt);
        assertTrue("closed once read", shadowOf(gatt).isClosed());
        assertTrue(idleUntil(() -> !server.batteryLevels().isEmpty(), 10000));
        assertEquals("77.0", server.batteryLevels().get(0).get("battery"));

        // Two Onyx beacons are seen before either is read, and only the later one, 789-3 holding
        // 90, may be uploaded.
        BluetoothGatt stale = onyx("AA:BB:CC:00:00:06", LISTED.replace("00640001C5", "00640002C5"), 50);
        BluetoothGatt target = onyx("AA:BB:CC:00:00:07", LISTED.replace("00640001C5", "03150003C5"), 90);
        read(stale);
        read(target);
        assertTrue(idleUntil(() -> server.batteryLevels().size() == 2, 10000));
        idleUntil(() -> false, 1000);
        assertEquals("a read that comes in after another beacon is seen is not the target's", 2, server.batteryLevels().size());
        assertEquals("{major=789, minor=3, battery=90.0}", server.batteryLevels().get(1).toString());
    }

    @Test
    public void beaconContentFetchesPushContentByUuidAndById() {
        BeaconContent content = new BeaconContent("127.0.0.1:" + server.port());
        // Lookups go either by uuid or by beacon ID, and 789-3 gets an error_msg instead of
        // content.
        assertEquals("product", content.beaconContent("100-1", "demo-key").result_content.contentType);
        assertEquals("coupon", content.beaconContentByBeaconID("2", "demo-key").result_content.contentType);
        assertEquals("未指派推播", content.beaconContent("789-3", "demo-key").error_msg);
        // A "/gone" path gives a non-OK answer; it and a stopped server both yield the same
        // error_msg rather than an exception.
        assertEquals("a non-OK answer", "查詢發生錯誤", new BeaconContent("127.0.0.1:" + server.port() + "/gone").beaconContent("100-1", "demo-key").error_msg);
        server.stop();
        assertEquals("查詢發生錯誤", content.beaconContentByBeaconID("1", "demo-key").error_msg);
    }
}

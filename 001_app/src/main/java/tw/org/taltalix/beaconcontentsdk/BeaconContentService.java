/*
 * Runs as a started Android service that scans for Bluetooth LE beacons and matches them against
 * the beacon list the server returns for an app key. It reports matches, scan state and errors to
 * the caller through a ResultReceiver using numeric codes. onStartCommand checks the intent and
 * requests the list, and the list handler builds target_beacon_list in the same order as
 * AppBeacon, then starts either a timed scan cycle or a continuous scan. Each advertisement
 * becomes a major-minor key that is logged with time and distance for the periodic LogUpdateTask
 * upload, and a target without a successful battery report triggers a battery read that is posted
 * to the server. Most state is static and is shared by the scan callback, Timer threads, the GATT
 * callback and HTTP worker threads.
 */
package tw.org.taltalix.beaconcontentsdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import app.beacon.BeaconDecryptor;
import app.beacon.BeaconDevice;
import app.beacon.BeaconListener;
import app.beacon.BeaconScanner;
import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.AppBeacon;
import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.Beacon_list;

public class BeaconContentService extends Service {

    private static final String TAG = "BeaconContentService";
    /**
     * Sent as sdk_version and sdk_release_time with the beacon-list request and with every detect
     * log.
     */
    private String sdk_version = "V2.5";
    private String sdk_release_time = "201609221200";
    /**
     * Filled from Build.SERIAL in onCreate and sent as device_id in each detect log.
     */
    private String device_id = "";
    /**
     * Optional account from the start intent; a missing extra becomes an empty string, so the log
     * request always carries a value.
     */
    public String device_account = "";
    /**
     * Shared HTTP client created in onCreate; requests are posted asynchronously and answered on
     * the handler passed with them.
     */
    static SecureHttpClient Global;

    /**
     * GATT service and characteristic that mGattCallback reads for a battery value after
     * getManufacturerAndPower calls connectGatt.
     */
    static final UUID ONYX_BEACON_SERVICE = UUID.fromString("2aaceb00-c5a5-44fd-0000-3fd42d703a4f");
    static final UUID BATTERY_CHARACTERISTIC = UUID.fromString("2aaceb00-c5a5-44fd-0400-3fd42d703a4f");

    private BluetoothAdapter LincBluetoothAdapter;

    private BeaconScanner mLincBeaconManager;

    static String MacA;
    /**
     * Address of the current battery target; mGattCallback only reports reads that come from this
     * device.
     */
    static String targetMacA;

    /**
     * Major and minor of the current battery target, copied by updateBatteryInfo when it builds
     * its request.
     */
    static String targetMajor;
    static String targetMinor;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager mBluetoothManager;

    /**
     * Static so the static callbacks and worker threads can report; codes 300-303 carry matches
     * and scan state, 201-205 carry error messages.
     */
    static ResultReceiver resultReceiver;

    String selectedBeacon;

    byte[] beaconScanRecord;

    static String BeaconName;

    /**
     * Hex slices of the current target's scan record, filled by getScanRecordPart and compared in
     * getManufacturerAndPower.
     */
    String uuidHex = "";
    String nameHex = "";
    String majorMinorHex = "";
    String manufacturerIdHex = "";

    static String currentManufacturer = "";
    /**
     * Static because the static GATT callback writes it, as well as getManufacturerAndPower.
     */
    static double batteryPower = 0;
    static String powerString = "";

    /**
     * RSSI and advertised power of the latest advertisement as strings; the decrypt callback reads
     * them back when it reports a match.
     */
    static String bRssi = "";
    static String tx_power = "";

    /**
     * Cleared for each new battery target, so the GATT read reports at most once for it.
     */
    static boolean onyxUpdated = false;
    static boolean lincUpdated = false;
    static boolean updating = false;

    /**
     * Static so the static updateBatteryInfo can build its URL from them.
     */
    static String app_key = "";
    static String server_ip = "";
    static String api_server;

    /**
     * Holds each server entry's uuid value in server order, so an index found here also indexes
     * AppBeacon; scan keys of the form major-minor are looked up in it.
     */
    static ArrayList<String> target_beacon_list = new ArrayList<>();
    /**
     * Keys whose battery report succeeded; synchronized because HTTP worker threads add to it
     * while the scan callback and timer threads read it.
     */
    static List<String> updated_beacons = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Parallel lists: entry i of each describes the same beacon, with one entry per key holding
     * its latest time and distance. The scan callback and LogUpdateTask access them under the
     * logged_beacons monitor.
     */
    static ArrayList<String> logged_beacons = new ArrayList<>();
    static ArrayList<Date> logged_time = new ArrayList<>();
    static ArrayList<Double> logged_distance = new ArrayList<>();

    /**
     * Keys of beacons with the fixed encrypted UUID that were seen but are not yet in
     * updated_beacons; while one is still missing, ScanCycleTask adds a BeaconScanner phase.
     */
    static ArrayList<String> unupdated_linc_list = new ArrayList<>();

    private String UUID_for_decode = SecureHttpClient.keyBackup;

    /**
     * Parsed server response; its beacon list is rewritten in place, and each entry becomes the
     * JSON sent with code 300.
     */
    Beacon_list Beacon_list;
    List<AppBeacon> AppBeacon = new ArrayList<>();
    ArrayList beacon_list = new ArrayList();

    /**
     * Index into target_beacon_list and AppBeacon of the last matched beacon.
     */
    static int current_index = 0;

    /**
     * Timestamp format for detect logs, created in onCreate.
     */
    DateFormat df;

    /**
     * Each timer is static and is replaced when rescheduled; onDestroy cancels the instances that
     * are still referenced.
     */
    private static Timer logTimer;
    private static Timer scanCheckTimer;
    private static Timer innerCheckTimer;
    private static Timer lincStartTimer;
    private static Timer lincStopTimer;

    /**
     * Upload delay and period in milliseconds, from detect_timer (default 180000).
     */
    static int logUpdateTimer = 0;

    /**
     * Length of one LE scan window in milliseconds, from scan_interval and never below 5000.
     */
    int scanTimeInterval =0;

    /**
     * True runs the timed ScanCycleTask loop; false starts one LE scan and never stops it on a
     * timer.
     */
    boolean use_interval = true;

    @Override
    public IBinder onBind(Intent intent) {
        // Only started mode is supported; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Global = new SecureHttpClient(getApplicationContext());
        device_id = Build.SERIAL;

        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent, as on a sticky restart, makes the service stop itself.
        if (intent != null){

            resultReceiver = intent.getParcelableExtra("receiver");

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            // Errors at this stage are reported on the receiver just read from the intent, before
            // the other extras are checked.
            if (bluetoothAdapter == null) {
                Bundle bundle = new Bundle();
                bundle.putString("Msg", "Device does not support Bluetooth.");
                resultReceiver.send(201, bundle);
            } else {

                if (!bluetoothAdapter.isEnabled()) {

                    Bundle bundle = new Bundle();
                    bundle.putString("Msg", "Bluetooth is not enable.");
                    resultReceiver.send(202, bundle);

                } else {

                    // server_ip, app_key and receiver are required; if any is missing, the service
                    // stops.
                    if (intent.hasExtra("server_ip") && intent.hasExtra("app_key") && intent.hasExtra("receiver")) {

                        server_ip = intent.getStringExtra("server_ip");
                        app_key = intent.getStringExtra("app_key");
                        // Optional extras fall back to 180000 ms between uploads, 5000 ms scan
                        // windows and interval scanning.
                        logUpdateTimer = intent.getIntExtra("detect_timer", 180000);
                        scanTimeInterval = intent.getIntExtra("scan_interval", 5000);

                        use_interval = intent.getBooleanExtra("use_interval", true);

                        device_account = intent.getStringExtra("device_account");

                        if(device_account == null){
                            device_account = "";
                        }

                        // Clamp: a scan_interval of 2000 becomes 5000, while 8000 is kept.
                        if (scanTimeInterval < 5000){
                            scanTimeInterval = 5000;
                        }

                        if (!server_ip.isEmpty() && !app_key.isEmpty()) {

                            // Base for the REST calls; the battery updates build their own URLs on
                            // the same host.
                            api_server = "http://" + server_ip + "/api/rest/";

                            String url = api_server + "beacons/get_beacons_withkey";
                            String[] keys = {"key", "sdk_version", "sdk_release_time"};
                            String[] vals = {app_key, sdk_version, sdk_release_time};
                            String args = SecureHttpClient.buildJsonArgs(keys, vals);
                            // The reply arrives on appKeyBeaconListHandler, which starts scanning
                            // only after the list is parsed.
                            Global.sendRequestAsync(url, args, appKeyBeaconListHandler);

                            // Cancelling the earlier timer leaves one upload schedule after a
                            // repeated start command; the first upload runs after one full period.
                            if (logTimer != null) {
                                logTimer.cancel();
                            }
                            logTimer = new Timer();
                            logTimer.scheduleAtFixedRate(new LogUpdateTask(), logUpdateTimer, logUpdateTimer);

                            Log.d(TAG, "Timer start: " + logUpdateTimer / 1000 + " seconds");

                        }else{
                            stopSelf();
                        }
                    }else{
                        stopSelf();
                    }
                }
            }
        }else{
            stopSelf();
        }

        // START_STICKY asks the system to restart the service after it is killed; the restart
        // intent may be null, and then the null branch stops it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the scans and cancels the timers still referenced by the static fields.
        if (mLincBeaconManager != null) {
            mLincBeaconManager.stopScanLinBeacon();
        }

        if (logTimer != null) {
            logTimer.cancel();
        }

        if (scanCheckTimer != null){
            scanCheckTimer.cancel();
        }

        if (innerCheckTimer != null){
            innerCheckTimer.cancel();
        }

        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(GetScanRecordCallback);
        }

        if (lincStartTimer != null){
            lincStartTimer.cancel();
        }

        if (lincStopTimer != null){
            lincStopTimer.cancel();
        }

    }

    /**
     * Handles the beacon-list reply: what 0 is a transport error reported as 203, and what 1
     * carries the body to parse. It runs on the looper of the thread that created the service.
     */
    private Handler appKeyBeaconListHandler = new Handler(){
        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                Bundle bundle = new Bundle();
                bundle.putString("Msg", "get beacon list http request error.");
                resultReceiver.send(203, bundle);
            }

            if (msg.what == 1) {

                // get beaconInfo
                Gson gson;
                boolean isJsonSyntax = true;
                String responseBody;

                responseBody = msg.getData().getString("responseBody");

                try{
                    gson = new Gson();
                    // Any parse failure, including a missing result_content, is swallowed and
                    // leaves scanning unstarted.
                    Beacon_list = gson.fromJson(responseBody, Beacon_list.class);

                    AppBeacon = Beacon_list.getResult_content().getListBeacons();

                }catch(Exception e){
                    isJsonSyntax = false;
                }

                if (isJsonSyntax) {

                    // Only a result of "1" starts scanning; otherwise the server's error is only
                    // logged.
                    if (Beacon_list.getResult().equals("1")) {

                        // create target beacon list
                        target_beacon_list.clear();
                        // target_beacon_list must keep AppBeacon's order, since the scan callback
                        // uses one index for both.
                        for (int i =0, j = AppBeacon.size(); i < j; i++){

                            String uuid = AppBeacon.get(i).getUuid();

                            target_beacon_list.add(uuid);
                            // Example: major 100 and beaconID "42" give major 789, minor 42 and
                            // uuid "789-42". The original uuid is already saved in
                            // target_beacon_list.
                            Integer major = AppBeacon.get(i).getMajor() + 689;
                            AppBeacon.get(i).setMajor(major);
                            Integer minor = Integer.valueOf(AppBeacon.get(i).getBeaconID());
                            AppBeacon.get(i).setMinor(minor);

                            String key = major + "-" + AppBeacon.get(i).getBeaconID();
                            AppBeacon.get(i).setUuid(key);
                        }

                        // clear updated list
                        updated_beacons.clear();
                        logged_beacons.clear();
                        logged_time.clear();
                        logged_distance.clear();

                        if(use_interval) {
                            // scan timer
                            if (scanCheckTimer != null) {
                                scanCheckTimer.cancel();
                            }
                            scanCheckTimer = new Timer();
                            // A delay of 0 runs the first cycle at once; each cycle then schedules
                            // the next itself.
                            scanCheckTimer.schedule(new ScanCycleTask(), 0);

                            Log.d(TAG, "scan Timer start: " + scanTimeInterval / 1000 + " seconds");
                        }else{

                            if (bluetoothAdapter != null) {
                                bluetoothAdapter.startLeScan(GetScanRecordCallback);
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("Msg", "Scanning Beacon without interval.");
                            resultReceiver.send(303, bundle);
                        }

                        // Created here so that onDestroy has an instance to stop even before a
                        // StartLincScanTask replaces it.
                        mLincBeaconManager = new BeaconScanner(bluetoothAdapter);

                    } else {
                        Log.d(TAG, "Error:" + Beacon_list.getError_msg());
                    }
                }
            }
        }
    };

    /**
     * Handles detect-log replies: transport errors are reported as 204, and a successful body is
     * read but otherwise ignored.
     */
    private Handler logUpdateHandler = new Handler(){
        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                Bundle bundle = new Bundle();
                bundle.putString("Msg", "beacon detect log update http request error.");
                resultReceiver.send(204, bundle);
            }

            if (msg.what == 1) {

                String key_result = msg.getData().getString("responseBody");

                if (key_result.equals("1")){
                    // nothing
                }
            }

        }
    };

    private final class LogUpdateTask extends TimerTask { //runs periodically to upload the logged beacons

        public void run() {
            // Holding the lock keeps the scan callback from adding or updating entries between the
            // upload loop and the clear; three entries give three logUpdate calls, then all three
            // lists are emptied.
            synchronized (logged_beacons) {
                int len = logged_beacons.size();

                if (len != 0) {
                    for (int i = 0; i < len; i++) {
                        String beacon = logged_beacons.get(i);
                        Date d = logged_time.get(i);
                        String date = df.format(d);
                        Double distance = logged_distance.get(i);

                        logUpdate(beacon, date, distance); //post to beacon_detect_log API.
                    }

                    logged_beacons.clear();
                    logged_time.clear();
                    logged_distance.clear();
                }
            }
        }
    }

    /**
     * Ends one LE scan window: stops the scan, reports 302, and cancels the timer that ran this
     * task.
     */
    private final class StopScanTask extends TimerTask {

        public void run() {

            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(GetScanRecordCallback);
            }

            Bundle bundle = new Bundle();
            bundle.putString("Msg", "Stop Scanning Beacon.");
            resultReceiver.send(302, bundle);

            if(innerCheckTimer != null) {
                innerCheckTimer.cancel();
            }
        }
    }

    /**
     * Ends the BeaconScanner phase started by StartLincScanTask.
     */
    private final class StopLincScanTask extends TimerTask {

        public void run() {

            if (mLincBeaconManager != null) {
                mLincBeaconManager.stopScanLinBeacon();
            }
        }
    }

    /**
     * Starts a new BeaconScanner on the manager's adapter; its discoveries go to
     * mLincBeaconCallback, which reports battery levels.
     */
    private final class StartLincScanTask extends TimerTask {

        public void run() {

            LincBluetoothAdapter = mBluetoothManager.getAdapter();
            mLincBeaconManager = new BeaconScanner(LincBluetoothAdapter);
            mLincBeaconManager.startScanLinBeacon(BeaconContentService.this, mLincBeaconCallback);
        }
    }

    /**
     * One scan cycle: starts the LE scan, reports 301, then schedules the stop and the next cycle.
     * It adds a BeaconScanner phase while any key in unupdated_linc_list still lacks a battery
     * update.
     */
    private final class ScanCycleTask extends TimerTask {

        public void run() {

            if (bluetoothAdapter != null) {
                bluetoothAdapter.startLeScan(GetScanRecordCallback);
            }

            Bundle bundle = new Bundle();
            bundle.putString("Msg", "Scanning Beacon.");
            resultReceiver.send(301, bundle);

            // Stays true when the list is empty or when every listed key is already in
            // updated_beacons.
            boolean all_updated = true;

            if (!unupdated_linc_list.isEmpty()) {
                for (String uuid : unupdated_linc_list) {
                    if (!updated_beacons.contains(uuid)){
                        all_updated = false;
                        break;
                    }
                }
            }

            if (!all_updated && !unupdated_linc_list.isEmpty()){ // not every unupdated linc already updated

                // Trace with scanTimeInterval 5000: random_delay is 5 to 7, so linc_scan_duration
                // is 10000 to 12000 ms.
                int random_delay = new Random().nextInt(3) + 5;
                int linc_scan_duration = scanTimeInterval + random_delay*1000;

                innerCheckTimer = new Timer();
                // All delays count from now: the LE scan stops at 5000, BeaconScanner starts at
                // 6000 and stops at 10000 to 12000, and the next cycle starts at 16000 to 18000
                // ms, so the two scans do not overlap.
                innerCheckTimer.schedule(new StopScanTask(), scanTimeInterval);

                lincStartTimer = new Timer();
                lincStartTimer.schedule(new StartLincScanTask(), scanTimeInterval+1000);

                lincStopTimer = new Timer();
                lincStopTimer.schedule(new StopLincScanTask(), linc_scan_duration);

                scanCheckTimer = new Timer();
                scanCheckTimer.schedule(new ScanCycleTask(), scanTimeInterval + linc_scan_duration + 1000);

            }else{
                // Without the extra phase, the LE scan runs for scanTimeInterval and then pauses
                // for the same time; with 5000, the next cycle starts at 10000 ms.
                innerCheckTimer = new Timer();
                innerCheckTimer.schedule(new StopScanTask(), scanTimeInterval);

                // Cancelling the timer that runs this task lets the current run finish but drops
                // its other tasks, so a new timer carries the next cycle.
                scanCheckTimer.cancel();
                scanCheckTimer = new Timer();
                scanCheckTimer.schedule(new ScanCycleTask(), scanTimeInterval*2);
            }
        }

    }

    private void logUpdate(String beacon_uuid, String detect_time, Double distance) { // FOR INTERNAL USE, sends to beacon_detect_log

        String url = api_server + "beacons/beacon_detect_log"; //define API for logging beacon detected time

        // Keys and values are paired by position, so both arrays must keep the same order and
        // length.
        String[] keys = {"appkey", "beacon_uuid", "device", "detect_time", "distance", "device_id", "device_account", "sdk_version", "sdk_release_time"};
        String[] vals = {app_key, beacon_uuid, "android", detect_time, String.valueOf(distance), device_id, device_account, sdk_version, sdk_release_time};

        String args = SecureHttpClient.buildJsonArgs(keys, vals);
        // Replies go to logUpdateHandler.
        Global.sendRequestAsync(url, args, logUpdateHandler);
    }

    /**
     * Parses each LE advertisement into a major-minor key, logs and reports matches against the
     * targets, and starts a battery read for a target not yet updated.
     */
    private BluetoothAdapter.LeScanCallback GetScanRecordCallback = new BluetoothAdapter.LeScanCallback() {
        @SuppressLint("NewApi")
        @Override //실제 검색된 비콘들을 받아오는 함수
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            double distance;

            // Bytes up to index 29 are read below, so shorter or missing records are dropped.
            if (scanRecord == null || scanRecord.length < 30) {
                return;
            }

            // Big-endian fields: bytes 25-26 hold the major and 27-28 the minor, so the bytes 0x01
            // 0x02 give 258.
            int major = (scanRecord[25] & 0xFF) * 256 + (scanRecord[26] & 0xFF);
            int minor = (scanRecord[27] & 0xFF) * 256 + (scanRecord[28] & 0xFF);
            String beacon_major = String.valueOf(major);
            String beacon_minor = String.valueOf(minor);
            String beacon_key = beacon_major + "-" + beacon_minor;

            BeaconName = device.getName();
            MacA = device.getAddress();
            // Byte 29 is the advertised power; as a signed byte it widens to a negative value such
            // as -59.
            int signal = scanRecord[29];
            bRssi = String.valueOf(rssi);
            tx_power = String.valueOf(signal);

            distance = getDistance(rssi, signal); //calculate distance

            byte[] buf = new byte[16];
            System.arraycopy(scanRecord, 9, buf, 0, 16);
            String proximityUuid = bytesToHex(buf);  // byte buf[16] to hex string

            // Both strings hold the 16 bytes at indices 9-24: compared_uuid is the uppercase
            // 32-digit hex form, and compared_uuid2 is the lowercase 8-4-4-4-12 form.
            String compared_uuid = proximityUuid.substring(0, 8) + proximityUuid.substring(8, 12) + proximityUuid.substring(12, 16) + proximityUuid.substring(16, 20) + proximityUuid.substring(20, 32);
            String compared_uuid2 = proximityUuid.substring(0, 8).toLowerCase() + "-" + proximityUuid.substring(8, 12).toLowerCase() + "-" + proximityUuid.substring(12, 16).toLowerCase() + "-" + proximityUuid.substring(16, 20).toLowerCase() + "-" + proximityUuid.substring(20, 32).toLowerCase();

            // For the two device names below, the key is unmasked with an XOR whose mask repeats
            // the key index in both bytes: index 3 gives mask 771 (0x0303), so a major of 1000
            // becomes 235.
            if (BeaconName != null){
                if (BeaconName.equals("WBeacon") || BeaconName.equals("HERE_Beacon")){

                    // The index comes from roundKeysA, or from roundKeysB when roundKeysA does not
                    // contain it.
                    int keyIndex = SecureHttpClient.roundKeysA.indexOf(compared_uuid);
                    if(keyIndex == -1) {
                        keyIndex = SecureHttpClient.roundKeysB.indexOf(compared_uuid);
                    }

                    // the raw major/minor stay untouched for the decryptor below
                    int xor_major = major ^ ( (keyIndex*256) + keyIndex );
                    int xor_minor = minor ^ ( (keyIndex*256) + keyIndex );
                    beacon_major = String.valueOf(xor_major);
                    beacon_minor = String.valueOf(xor_minor);
                    beacon_key = beacon_major + "-" + beacon_minor;

                }
            }

            // Advertisements with this fixed UUID take the decryptor path when their key is not a
            // target.
            if(compared_uuid2.equals("f4a6628e-647b-4794-8f12-3d24686081a8")){

                if(!target_beacon_list.contains(beacon_key)) { // if beacon has not bind to this app_key

                    BeaconDecryptor bd = new BeaconDecryptor(BeaconContentService.this);

                    // Receives the raw major and minor; a decoded key that is a target is logged
                    // and reported the same way as a direct match.
                    bd.decrypt(compared_uuid2, major, minor, new BeaconDecryptor.DecryptCallback() {
                        @Override
                        public void onSuccess(int decoded_major, int decoded_minor) {
                            String decoded_key = decoded_major + "-" + decoded_minor;

                            if (target_beacon_list.contains(decoded_key)) {

                                synchronized (logged_beacons) {
                                    if (!logged_beacons.contains(decoded_key)) {
                                        logged_beacons.add(decoded_key);
                                        logged_time.add(new Date());
                                        logged_distance.add(distance);
                                    } else {
                                        int i = logged_beacons.indexOf(decoded_key);
                                        logged_time.set(i, new Date()); //update logged time for the given beacon
                                        logged_distance.set(i, distance); //update logged distance for the given beacon
                                    }
                                }

                                // Decoded targets are queued for the BeaconScanner phase until
                                // their battery update succeeds.
                                if (!updated_beacons.contains(decoded_key) && !unupdated_linc_list.contains(decoded_key)) {
                                    unupdated_linc_list.add(decoded_key);
                                }

                                current_index = target_beacon_list.indexOf(decoded_key);

                                Gson gson = new Gson();

                                String beaconJson  = gson.toJson(AppBeacon.get(current_index));

                                Bundle bundle = new Bundle();
                                bundle.putString("beaconJson", beaconJson);
                                // rssi and tx_power come from the static strings, which hold the
                                // values of the latest advertisement at the moment this callback
                                // runs.
                                bundle.putInt("rssi", Integer.valueOf(bRssi));
                                bundle.putInt("tx_power", Integer.valueOf(tx_power));
                                bundle.putDouble("distance", distance);
                                resultReceiver.send(300, bundle);
                            }
                        }
                    });
                }else{ // this is encrypted beacon has bound to app_key
                    // Bound beacons with the encrypted UUID skip the battery read below and are
                    // only queued for the BeaconScanner phase.
                    if (!updated_beacons.contains(beacon_key) && !unupdated_linc_list.contains(beacon_key)) {
                        unupdated_linc_list.add(beacon_key);
                    }
                }
            }

            // Direct match: adds or refreshes this key's log entry under the lock, then sends its
            // AppBeacon entry as JSON with code 300 on every advertisement.
            if (target_beacon_list.contains(beacon_key)) {

                synchronized (logged_beacons) {
                    if (!logged_beacons.contains(beacon_key)) {
                        logged_beacons.add(beacon_key);
                        logged_time.add(new Date());
                        logged_distance.add(distance);
                    } else {
                        int i = logged_beacons.indexOf(beacon_key);
                        logged_time.set(i, new Date()); //update logged time for the given beacon
                        logged_distance.set(i, distance); //update logged distance for the given beacon
                    }
                }

                current_index = target_beacon_list.indexOf(beacon_key);

                Gson gson = new Gson();

                String beaconJson  = gson.toJson(AppBeacon.get(current_index));

                Bundle bundle = new Bundle();
                bundle.putString("beaconJson", beaconJson);
                bundle.putInt("rssi", rssi);
                bundle.putInt("tx_power", signal);
                bundle.putDouble("distance", distance);
                resultReceiver.send(300, bundle);

                if (!updated_beacons.contains(beacon_key) && !compared_uuid2.equals("f4a6628e-647b-4794-8f12-3d24686081a8")) { //if not updated yet and not an encrypted beacon

                    // These statics mark the battery target for updateBatteryInfo and the GATT
                    // callback; a later target overwrites them.
                    targetMajor = beacon_major;
                    targetMinor = beacon_minor;

                    lincUpdated = false;
                    onyxUpdated = false;
                    targetMacA = device.getAddress();
                    beaconScanRecord = scanRecord;
                    // Fills the hex slices before getManufacturerAndPower compares them.
                    getScanRecordPart(scanRecord);

                    getManufacturerAndPower(BeaconContentService.this, scanRecord, BeaconName, device);

                }
            }
        }
    };

    /**
     * Copies fixed byte ranges of the record into lowercase hex: indices 9-24 into uuidHex, 30-42
     * into nameHex, 32-33 into manufacturerIdHex and 25-27 into majorMinorHex. The loops stop at
     * the record's end, so a short record gives shorter strings instead of an exception.
     */
    private void getScanRecordPart(byte[] scanRecord) {

        uuidHex = "";

        for (int i = 0; i < scanRecord.length; i++) {
            if (i > 8 && i < 25){
                uuidHex += String.format("%02x", scanRecord[i]);

            }
        }

        nameHex = "";

        for (int i = 0; i < scanRecord.length; i++) {
            if (i > 29 && i < 43){
                nameHex += String.format("%02x", scanRecord[i]);
            }
        }

        manufacturerIdHex = "";

        for (int i = 0; i < scanRecord.length; i++) {
            if (i > 31 && i < 34){
                manufacturerIdHex += String.format("%02x", scanRecord[i]);
            }
        }

        majorMinorHex = "";

        for (int i = 0; i < scanRecord.length; i++) {
            if (i > 24 && i < 28){
                majorMinorHex += String.format("%02x", scanRecord[i]);
            }
        }
    }

    /**
     * Picks a battery value by device name and by the hex slices, and later matching checks
     * override earlier ones. Most paths report at the end through updateBatteryInfo, while the
     * connectGatt case leaves the report to mGattCallback.
     */
    private void getManufacturerAndPower(Context context, byte[] scanRecord, String beaconName, BluetoothDevice device) {

        batteryPower = 0;
        currentManufacturer = "";

        try{

            // A null name makes the String switch throw; the catch absorbs it, so only the hex
            // checks below apply.
            switch (beaconName) {
                case "OnyxBeacon":
                    currentManufacturer = "潤鉅 OnyxBeacon";
                    device.connectGatt(context, true, mGattCallback);
                    break;
                case "+Beacon":
                    // Parsing the hex string gives the unsigned byte value, so 0x5A gives 90.
                    batteryPower = Integer.parseInt(Integer.toHexString(scanRecord[32] & 0xFF), 16);
                    currentManufacturer = "+Beacon";
                    break;
                case "WBeacon":
                    batteryPower = Integer.parseInt(Integer.toHexString(scanRecord[43] & 0xFF), 16);
                    currentManufacturer = "詠燦 WBeacon";
                    break;
            }
        }catch(Exception e){
        }

        if (uuidHex.equals("00112233445566778899aabbccddeeff")){
            // Scaled from tenths: a byte of 28 gives 28 / 10 / 3.1 * 100 = 90.3, which is stored
            // as 90.
            batteryPower = Long.parseLong(Integer.toHexString(scanRecord[28] & 0xFF), 16);
            batteryPower = (int)(batteryPower / 10.0 / 3.1 * 100);
            currentManufacturer = "太和光";
        }
        // The length check guards the read at index 47.
        if (nameHex.equals("0c09484552455f426561636f6e") && scanRecord.length > 47){
            batteryPower = Integer.parseInt(Integer.toHexString(scanRecord[47] & 0xFF), 16);
            currentManufacturer = "歐德堡";
        }
        if (majorMinorHex.equals("ffff00")){
            batteryPower = Integer.parseInt(Integer.toHexString(scanRecord[28] & 0xFF), 16);
            currentManufacturer = "rue";
        }
        // This branch reports at once; if the name is non-null and not the connectGatt case, the
        // check below reports again.
        if (manufacturerIdHex.equals("7154") && scanRecord.length > 35){
            batteryPower = Integer.parseInt(Integer.toHexString(scanRecord[35] & 0xFF), 16);
            currentManufacturer = "依德";

            updateBatteryInfo(String.valueOf(batteryPower));
        }

        // The connectGatt case reports from onCharacteristicRead instead, and a null name reports
        // nothing here.
        if (beaconName != null){
            if (!beaconName.equals("OnyxBeacon")){
                updateBatteryInfo(String.valueOf(batteryPower));
            }
        }
    }

    /**
     * Static callback, so it works only through static fields. It requests services on any
     * connection-state change, reads the battery characteristic, and closes the connection after
     * the read.
     */
    private static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService gattService = gatt.getService(ONYX_BEACON_SERVICE);
                BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(BATTERY_CHARACTERISTIC);

                gatt.setCharacteristicNotification(gattChar, true);
                gatt.readCharacteristic(gattChar);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().toString().equals(BATTERY_CHARACTERISTIC.toString())) {
                if (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0) != null) {

                    int batteryReading = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

                    // Clamps the reading to 273..409 and maps it linearly to 0..100 over the
                    // 136-unit span; 341 gives (341 - 273) * 100 / 136 = 50.
                    if(batteryReading > 409){
                        batteryReading = 409;
                    }
                    if(batteryReading < 273){
                        batteryReading = 273;
                    }

                    // Integer division truncates before the value becomes a double, so the ceil
                    // that follows leaves it unchanged.
                    batteryPower = ((batteryReading - 273) * 100 ) / 136;
                    batteryPower = (int)Math.ceil(batteryPower);

                    if (!onyxUpdated && gatt.getDevice().getAddress().equals(targetMacA)) { // the read is still for the target beacon
                        onyxUpdated = true;

                        updateBatteryInfo(String.valueOf(batteryPower)); //report the onyxbeacon battery once for each target
                    }
                }
            }
            // Closed after every read callback, whether or not a value was reported.
            gatt.close();
        }
    };

    /**
     * Reports each discovered beacon's own battery level on a new thread, keyed by its major and
     * minor, until a report for that key succeeds.
     */
    private BeaconListener mLincBeaconCallback = new BeaconListener() {
        @Override
        public void onDiscoveryBeacon(BeaconDevice beacon) {
            super.onDiscoveryBeacon(beacon);

            String linc_addr = beacon.getAddress();
            String key = beacon.getMajor() + "-" + beacon.getMinor();
            final int lincMajor = beacon.getMajor();
            final int lincMinor = beacon.getMinor();
            final int battery = beacon.getBatteryLevel();

            // Repeated discoveries before the first success each start another request.
            if (!updated_beacons.contains(key)){

                Thread requestThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // This URL carries no key parameter, unlike the one in updateBatteryInfo.
                        String url_str = "http://" + server_ip + "/wifi/beacon_update_power?major=" + lincMajor + "&minor=" + lincMinor + "&battery=" + battery;

                        HttpRequest httpGet;
                        try {

                            httpGet = HttpRequest.get(url_str);

                            if (httpGet.ok()){

                                String updated_key = lincMajor + "-" + lincMinor;
                                // Adding the key also ends the extra BeaconScanner phase once
                                // every queued key is present.
                                updated_beacons.add(updated_key);

                                Log.d(TAG, "power update success: " + httpGet.body());

                            }else{
                                Bundle bundle = new Bundle();
                                bundle.putString("Msg", "update beacon power http request error:\n" + httpGet.body());
                                resultReceiver.send(205, bundle);

                                Log.d(TAG, "power update error: " + httpGet.body());
                            }

                        } catch (HttpRequest.HttpRequestException e) {
                            Log.d(TAG, "http exception: " + e);
                        }
                    }
                });
                requestThread.start();

            }
        }
    };

    /**
     * Posts the battery value for the current target with a GET on a new thread. On success it
     * adds the key to updated_beacons, so later scans skip the battery read; failures are reported
     * as 205.
     */
    public static void updateBatteryInfo(final String battery) {

        final String major = targetMajor, minor = targetMinor; // the target when the battery was read
        Thread requestThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // battery is the string form of a double, for example "50.0".
                String url_str = "http://" + server_ip + "/wifi/beacon_update_power?major=" + major + "&minor=" + minor + "&battery=" + battery + "&key=" + app_key;

                HttpRequest httpGet;
                try {

                    httpGet = HttpRequest.get(url_str);

                    if (httpGet.ok()){

                        String key = major + "-" + minor;
                        updated_beacons.add(key);

                        Log.d(TAG, "power update success: " + httpGet.body());

                    }else{
                        Bundle bundle = new Bundle();
                        bundle.putString("Msg", "update beacon power http request error:\n" + httpGet.body());
                        resultReceiver.send(205, bundle);

                        Log.d(TAG, "power update error: " + httpGet.body());
                    }

                } catch (HttpRequest.HttpRequestException e) {
                    Log.d(TAG, "http exception: " + e);
                }
            }
        });
        requestThread.start();
    }

    /**
     * Two uppercase hex digits per byte, high nibble first, so 0xAF gives "AF".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns 10 raised to (txPower - rssi) / 20: a tx power of -59 and an rssi of -79 give 10,
     * and an rssi equal to the tx power gives 1.
     */
    private double getDistance(int rssi, int txPower) {

        return Math.pow(10d, ((double) txPower - rssi) / 20);
    }

    /**
     * Uppercase digits used by bytesToHex.
     */
    static final char[] hexArray = "0123456789ABCDEF".toCharArray();
}

/*
 * Runs a background service that scans Bluetooth LE advertisements, matches them against a beacon
 * list fetched from a REST server with an app key, and reports matches and beacon battery levels.
 * onStartCommand reads the server and timing extras, posts the key request and starts a periodic
 * log-flush timer. The key reply, handled in appKeyBeaconListHandler, fills target_beacon_list and
 * starts the scan timer. onLeScan decodes major and minor, records matches in the logged_* lists
 * and sends the matched entry to the caller's ResultReceiver. For a beacon not yet updated, it
 * reads the battery from advertisement bytes, a GATT read or a second scanner, and uploads it
 * through updateBatteryInfo.
 */
package tw.org.taltalix.beaconcontentsdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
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
import java.util.Timer;
import java.util.UUID;

import app.beacon.BeaconDevice;
import app.beacon.BeaconListener;
import app.beacon.BeaconScanner;
import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.AppBeacon;
import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.Beacon_list;

/**
 * Most fields are static, so they live for the whole process rather than one service instance, and
 * the static GATT callback and updateBatteryInfo can read them; earlier lists survive a restart
 * until the next key reply clears them.
 */
public class BeaconContentService extends Service {

    private static final String TAG = "BeaconContentService";
    private String sdk_version = "V2.3";
    private String sdk_release_time = "2016年8月2日 下午1:29:58";
    private String device_id = "";
    public String device_account = "";

    // hex fragments of the scan record used to identify the manufacturer
    String thg = "";
    String odb = "";
    String rue = "";
    String edd = "";

    /**
     * Created in onCreate and used by onStartCommand and logUpdate, which the service lifecycle
     * runs only after onCreate.
     */
    static SecureHttpClient Global;
    /**
     * Fixed service and characteristic looked up in mGattCallback to read a battery value over a
     * GATT connection.
     */
    static final UUID ONYX_BEACON_SERVICE     = UUID.fromString("2aaceb00-c5a5-44fd-0000-3fd42d703a4f");
    static final UUID BATTERY_CHARACTERISTIC  = UUID.fromString("2aaceb00-c5a5-44fd-0400-3fd42d703a4f");

    BluetoothAdapter bluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    static ResultReceiver resultReceiver;
    String selectedBeacon;
    byte[] beaconScanRecord;
    static String BeaconName;
    static String MacA;
    static String targetMacA;
    static String targetMajor;
    static String targetMinor;
    static String currentManufacturer = "";
    /**
     * Reset to 0 at the start of each getManufacturerAndPower call; whichever path sets it last is
     * the value that gets uploaded.
     */
    static double batteryPower = 0;
    static String powerString = "";
    static String bRssi = "";
    static String tx_power = "";
    /**
     * One-shot guards for the two asynchronous battery paths. onLeScan resets them to false
     * whenever it picks a new target, so each path uploads at most once per target.
     */
    static boolean onyxUpdated = false;
    static boolean lincUpdated = false;
    static boolean updating = false;
    static String app_key = "";
    static String server_ip = "";
    static String api_server;
    /**
     * Holds "major-minor" keys in the same order as AppBeacon, so an index found in this list is
     * used directly to fetch the matching AppBeacon entry.
     */
    static ArrayList<String> target_beacon_list = new ArrayList<>();
    /**
     * Synchronized because upload threads add to it while the scan callback reads it; a key listed
     * here makes onLeScan skip further battery reads for that beacon.
     */
    static List<String> updated_beacons = Collections.synchronizedList(new ArrayList<String>());
    /**
     * logged_beacons, logged_time and logged_distance are parallel lists: a key's position in
     * logged_beacons indexes its latest time and distance. onLeScan changes all three while
     * holding the logged_beacons lock.
     */
    static ArrayList<String> logged_beacons = new ArrayList<>();
    static ArrayList<Date> logged_time = new ArrayList<>();
    static ArrayList<Double> logged_distance = new ArrayList<>();
    private String UUID_for_decode = SecureHttpClient.keyBackup;

    Beacon_list Beacon_list;
    List<AppBeacon> AppBeacon = new ArrayList<>();
    ArrayList beacon_list = new ArrayList();
    static int current_index = 0;
    DateFormat df;
    BeaconScanner mLincBeaconManager;
    private static Timer mainTimer;
    static Timer scanCheckTimer;
    static Timer innerCheckTimer;
    static int logUpdateTimer=0;
    /**
     * Scan period in milliseconds, clamped to at least 5000 in onStartCommand before the key
     * request is sent. scheduleAtFixedRate would throw on a period of zero or less.
     */
    int scanTimeInterval = 0;


    /**
     * A Handler built without a Looper binds to the thread that constructs the service, which is
     * the main thread, so these replies are handled there. what 0 means the request failed, and
     * what 1 carries the body under "responseBody".
     */
    private Handler appKeyBeaconListHandler = new Handler() {
        @Override

        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                Log.e(TAG, "Http error");

                Bundle bundle = new Bundle();
                bundle.putString("Msg", "get beacon list http request error.");
                resultReceiver.send(203,bundle);
            }

            if (msg.what == 1) {
                String responseBody = msg.getData().getString("responseBody");

                Log.e(TAG, responseBody);

                boolean gotBeacons = false;

                try {
                    Gson gson = new Gson();

                    // Any parse failure, including a missing result_content, is swallowed.
                    // gotBeacons then stays false and the previous target list and timers stay in
                    // place.
                    Beacon_list = gson.fromJson(responseBody, Beacon_list.class);
                    AppBeacon = Beacon_list.getResult_content().getListBeacons();

                    gotBeacons = true;
                } catch (Exception ex) {
                }

                if (gotBeacons) {
                    // Only a result of "1" replaces the list; any other value just logs the
                    // server's error message.
                    if (Beacon_list.getResult().equals("1")) {

                        target_beacon_list.clear();  // clean the old list

                        int beaconSize = AppBeacon.size();

                        // Entry i of the reply becomes key i of target_beacon_list, which keeps
                        // the two lists aligned for the index lookup in onLeScan.
                        for (int i = 0; i < beaconSize; i++) {
                            String uuid = AppBeacon.get(i).getUuid();
                            target_beacon_list.add(uuid);    // copy all the uuids into target beacon list
                            AppBeacon.get(i).setUuid("-");   // reset the uuid to use for display purpose
                        }

                        updated_beacons.clear();    // reset updated info once user reload the key
                        logged_beacons.clear();
                        logged_time.clear();
                        logged_distance.clear();

                        // The old timer is cancelled first, so reloading the key never leaves two
                        // scan tasks running.
                        if (scanCheckTimer!=null){ scanCheckTimer.cancel(); }
                        scanCheckTimer = new Timer();
                        scanCheckTimer.scheduleAtFixedRate(new StartScanTask(BeaconContentService.this), 0, scanTimeInterval);     // 0 延遲，每 scanTimeInterval 毫秒執行一次
                        Log.e(TAG, "scan Timer start: " + scanTimeInterval/1000 + " seconds");

                        //監聽lincBeacon
                        mLincBeaconManager = new BeaconScanner(bluetoothAdapter);

                    } else {
                        Log.e(TAG, "Error:" + Beacon_list.getError_msg());

                    }
                }
            }
        }
    };

    private Handler logUpdateHandler = new Handler() {
        @Override

        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                // http error!
                Log.e(TAG, "Http error");

                Bundle bundle = new Bundle();
                bundle.putString("Msg", "beacon detect log update http request error.");
                // Code 204 tells the caller the detect-log upload failed; the logged lists are not
                // touched here.
                resultReceiver.send(204, bundle);
            }

            if (msg.what == 1) {
                String responseBody = msg.getData().getString("responseBody");

                // The server answers with the literal "1" on success; any other body is only
                // logged.
                if (responseBody.equals("1")) {
                    Log.e(TAG, "detect log updated:" + responseBody);
                } else {
                    Log.e(TAG, "detect log updated failed:" + responseBody);
                }
            }

        }

    };

    public BeaconContentService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Global = new SecureHttpClient(getApplicationContext());

        // Sent as device_id in every request body built by this class.
        device_id = Build.SERIAL;

        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // With START_STICKY, a restart after the process is killed delivers a null intent, which
        // this branch answers by stopping.
        if (intent == null){
            stopSelf();
        }else {

            // Grab the receiver
            resultReceiver = intent.getParcelableExtra("receiver");

            // check if this device support ble
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            // These early returns keep the service alive but send no request and start no timers;
            // codes 201 and 202 tell the caller why.
            if (bluetoothAdapter == null) {
                Bundle bundle = new Bundle();
                bundle.putString("Msg", "Device does not support Bluetooth.");
                resultReceiver.send(201, bundle);
                return START_STICKY;
            }

            if (!bluetoothAdapter.isEnabled()) {
                Bundle bundle = new Bundle();
                bundle.putString("Msg", "Bluetooth is not enable.");
                resultReceiver.send(202, bundle);
                return START_STICKY;
            }

            // check if important intent is received

            if ((intent.hasExtra("server_ip") != true) ||
                    (intent.hasExtra("app_key") != true) ||
                    (intent.hasExtra("receiver") != true)) {

                Log.e(TAG, "requested data not received, please check your intent extra.");

                stopSelf();

            } else {

                server_ip = intent.getStringExtra("server_ip");

                app_key = intent.getStringExtra("app_key");

                // Defaults are 180000 ms (3 minutes) between log flushes and 5000 ms between
                // scans.
                logUpdateTimer = intent.getIntExtra("detect_timer", 180000);
                scanTimeInterval = intent.getIntExtra("scan_interval", 5000);

                device_account = intent.getStringExtra("device_account");

                if (device_account==null){ device_account = ""; } //若沒帶account過來就給空字串

                // fix the parameter wrong
                if (scanTimeInterval < 5000){ scanTimeInterval = 5000; }

                if ((server_ip.isEmpty()==false) && (app_key.isEmpty()==false)) {
                    api_server = "http://" + server_ip + "/api/rest/";

                    String Api_method = "beacons/get_beacons_withkey";
                    String target_url = api_server + Api_method;
                    String[] attribute = {"key", "sdk_version", "sdk_release_time", "device_id", "device_account"};
                    String[] value = {app_key, sdk_version, sdk_release_time, device_id, device_account};
                    String jsonBody = SecureHttpClient.buildJsonArgs(attribute, value);
                    // API -- Get beacon list by app key
                    Global.sendRequestAsync(target_url, jsonBody, appKeyBeaconListHandler);

                    // start repeat flush detect log timer
                    if (mainTimer!=null){ mainTimer.cancel(); }
                    mainTimer = new Timer();
                    mainTimer.scheduleAtFixedRate(new LogFlushTask(this), logUpdateTimer, logUpdateTimer);
                    Log.e(TAG, "Timer start: " + logUpdateTimer / 1000 + " seconds");
                } else{
                    Log.e(TAG, "data contain empty string, please check your intent extra.");

                    stopSelf();
                }
            }
        }

        return START_STICKY;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the second scanner, all three timers and the LE scan, so no task or callback keeps
        // running after the service ends.
        if (mLincBeaconManager!=null) { mLincBeaconManager.stopScanLinBeacon(); }

        if (mainTimer!=null){ mainTimer.cancel(); }
        if (scanCheckTimer!=null){ scanCheckTimer.cancel(); }
        if (innerCheckTimer!=null){ innerCheckTimer.cancel(); }

        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(GetScanRecordCallback);
        }


    }

    /**
     * Posts one detection record for a beacon key; the distance is sent as the Double's text, so
     * 10.0 becomes "10.0". The reply goes to logUpdateHandler.
     */
    final void logUpdate(String current_beacon_key, String log_detect_time_final, Double current_distance) {
        String api_name = "beacons/beacon_detect_log";
        String target_url = api_server + api_name;

        String[] attribute = {"appkey", "beacon_uuid", "device", "detect_time", "distance", "device_id", "device_account"};
        String[] value = {app_key, current_beacon_key, "android", log_detect_time_final, String.valueOf(current_distance), device_id, device_account};
        String jsonBody = SecureHttpClient.buildJsonArgs(attribute, value);
        Global.sendRequestAsync(target_url, jsonBody, logUpdateHandler);
    }

    /**
     * Fills the four instance-field fragments that getManufacturerAndPower compares, so it must
     * run first. Each fragment is lowercase two-digit hex of a fixed byte range: thg covers 9–24
     * (32 chars), rue 25–27 (6), odb 30–42 (26) and edd 32–33 (4). A shorter record yields a
     * shorter or empty fragment, so later comparisons fail instead of throwing.
     */
    final void getScanRecordPart(byte[] scanRecord) {

        thg = "";
        odb = "";
        rue = "";
        edd = "";

        for (int i = 0; i < scanRecord.length; i++) {

            //9	、10、11、12、13、14、15、16、17、18、19、20、21、22、23、24
            if (i > 8 && i < 25) {
                thg += String.format("%02x", scanRecord[i]);
            }
        }

        for (int i = 0; i < scanRecord.length; i++) {

            //30、31、32、33、34、35、36、37、38、39、40、41、42
            if (i > 29 && i < 43) {
                odb += String.format("%02x", scanRecord[i]);
            }
        }

        for (int i = 0; i < scanRecord.length; i++) {

            //32、33
            if (i > 31 && i < 34) {
                edd += String.format("%02x", scanRecord[i]);
            }
        }

        for (int i = 0; i < scanRecord.length; i++) {

            //25、26、27
            if (i > 24 && i < 28) {
                rue += String.format("%02x", scanRecord[i]);
            }
        }

    }

    /**
     * First a switch on the advertised name sets the label and battery, then the fragment checks
     * run in order, each later match overwriting earlier ones. A null name makes the switch throw
     * NullPointerException, which the catch absorbs, so the checks below still run. For names
     * outside the GATT case, it uploads batteryPower at the end, which is 0 if nothing matched.
     */
    final void getManufacturerAndPower(Context context, byte[] scanRecord, String beaconName, BluetoothDevice device) {
        batteryPower = 0;
        currentManufacturer = "";


        try {

            switch (beaconName) {
                case "OnyxBeacon":
                    currentManufacturer = "潤鉅 OnyxBeacon";
                    // 潤鉅 OnyxBeacon 要用連線才抓的到 power 值
                    device.connectGatt(context, true, mGattCallback);
                    break;

                case "WBeacon":
                    // Parsing the hex text of b & 0xFF just yields the unsigned byte, e.g. 0xFA
                    // gives 250. A record too short for index 43 throws here, and the catch leaves
                    // batteryPower at 0.
                    batteryPower = Integer.parseInt(Integer.toHexString(scanRecord[43] & 0xFF), 16);
                    currentManufacturer = "詠燦 WBeacon";
                    break;

                case "+Beacon":
                    batteryPower = Integer.parseInt(Integer.toHexString(scanRecord[32] & 0xFF), 16);
                    currentManufacturer = "+Beacon";
                    break;
            }



        } catch (Exception error) {
            Log.i(TAG, error.toString());
        }


        if (thg.equals("00112233445566778899aabbccddeeff")) { //判斷太和

            // Worked example: byte 31 gives 31 / 10 / 3.1 * 100 = 100, and byte 28 gives 90.3,
            // cast to 90.
            batteryPower = (int) (Long.parseLong(Integer.toHexString(scanRecord[28] & 0xFF), 16) / 10.0 / 3.1 * 100.0);
            currentManufacturer = "太和光";

        }

        // The length check keeps index 47 inside the record.
        if (odb.equals("0c09484552455f426561636f6e") && scanRecord.length > 47) { //判斷歐德堡

            batteryPower = Integer.parseInt(Integer.toHexString(scanRecord[47] & 0xFF), 16);
            currentManufacturer = "歐德堡";

        }

        if (rue.equals("ffff00")) { //判斷rue

            batteryPower = Integer.parseInt(Integer.toHexString(scanRecord[28] & 0xFF), 16);
            currentManufacturer = "rue";

        }

        // The length check keeps index 35 inside the record; this match uploads straight away.
        if (edd.equals("7154") && scanRecord.length > 35) { //判斷依德

            batteryPower = Integer.parseInt(Integer.toHexString(scanRecord[35] & 0xFF), 16);
            currentManufacturer = "依德";

            updateBatteryInfo(String.valueOf(batteryPower));
        }



        // Any running second scanner is stopped before a new one starts, so only one reports to
        // mLincBeaconCallback.
        if (beaconName == null) {
            if (mLincBeaconManager!=null) { mLincBeaconManager.stopScanLinBeacon(); }
            LincBluetoothAdapter = mBluetoothManager.getAdapter();
            mLincBeaconManager = new BeaconScanner(LincBluetoothAdapter);
            mLincBeaconManager.startScanLinBeacon(context, mLincBeaconCallback);
        }
        if (beaconName != null) {
            // The GATT case reports from mGattCallback instead, once the read completes.
            if (beaconName.equals("OnyxBeacon")==false) {
                updateBatteryInfo(String.valueOf(batteryPower));
            }
        }

    }

    /**
     * Uploads one battery reading with a GET on a new thread. On success, "major-minor" is added
     * to updated_beacons, so onLeScan stops reading that beacon until a key reload clears the
     * list. A non-OK response sends code 205 with the body, and transport exceptions are only
     * logged.
     */
    public static void updateBatteryInfo(final String power) {

        final String major = targetMajor, minor = targetMinor; // the target when the battery was read

        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "http://" + server_ip + "/wifi/beacon_update_power?major="
                        + major + "&minor=" + minor + "&battery=" + power;

                try {
                    HttpRequest resp = HttpRequest.get(url);
                    if (resp.ok()) {
                        String temp = major + "-" + minor;
                        updated_beacons.add(temp);
                        Log.e(TAG, "power update success: " + resp.body());
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("Msg", "update beacon power http request error:\n" + resp.body());
                        resultReceiver.send(205, bundle);
                        Log.e(TAG, "power update error: " + resp.body());
                    }
                } catch (HttpRequest.HttpRequestException e) {
                    Log.e(TAG, "http exception: " + e);
                }
            }
        }).start();

    }

    static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Produces uppercase hex, two characters per byte, e.g. {0x0A, 0xFF} gives "0AFF".
     */
    static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    final double getDistance(int rssi, int txPower) {
        /*
         * RSSI = TxPower - 10 * n * lg(d)
         * n = 2 (in free space)
         *
         * d = 10 ^ ((TxPower - RSSI) / (10 * n))
         */

        return Math.pow(10d, ((double) txPower - rssi) / 20);
    }

    @SuppressLint("NewApi")
    LeScanCallback GetScanRecordCallback = new LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Bytes up to index 29 are read below, so shorter records are skipped.
            if (scanRecord == null || scanRecord.length < 30) {
                return;
            }

            // Big-endian pairs: bytes 0x01, 0x02 at 25–26 give major 258; minor comes from 27–28
            // the same way.
            int major = (scanRecord[25] & 0xff) * 0x100 + (scanRecord[26] & 0xff);
            int minor = (scanRecord[27] & 0xff) * 0x100 + (scanRecord[28] & 0xff);
            String scan_result_major = String.valueOf(major);
            String scan_result_minor = String.valueOf(minor);
            String MAJOR_MINOR = scan_result_major + "-" + scan_result_minor;
            BeaconName = device.getName();
            MacA = device.getAddress();
            bRssi = String.valueOf(rssi);
            // Java bytes are signed, so 0xC5 gives "-59"; the same signed value feeds getDistance.
            tx_power = String.valueOf(scanRecord[29]);

            double current_distance = getDistance(rssi, scanRecord[29]);

            //編碼過的 major/minor 要先以 UUID 查表解碼
            byte[] barr = new byte[16];
            System.arraycopy(scanRecord, 9, barr, 0, barr.length);
            String uuid_final_for_decode = bytesToHex(barr);
            String rtn = "";

            // The slices follow the 8-4-4-4-12 grouping but are joined with no separator, so
            // uuid_for_decode equals the full 32-character uppercase string.
            rtn += uuid_final_for_decode.substring(0, 8);
            rtn += uuid_final_for_decode.substring(8, 12);
            rtn += uuid_final_for_decode.substring(12, 16);
            rtn += uuid_final_for_decode.substring(16, 20);
            rtn += uuid_final_for_decode.substring(20, 32);
            String uuid_for_decode = rtn;

            int vendor_index_id = 0;
            int vendor_xor_temp = 0;

            // find the vender byte to decode the minor and major
            if (BeaconName != null) {
                if (BeaconName.equals("WBeacon") || BeaconName.equals("HERE_Beacon")) {

                    // If neither table holds the string, the index stays -1 and the mask becomes
                    // -256 + -1 = -257.
                    vendor_index_id = SecureHttpClient.roundKeysA.indexOf(uuid_for_decode);  // find the vendor id from the table
                    if (vendor_index_id == -1) {
                        vendor_index_id = SecureHttpClient.roundKeysB.indexOf(uuid_for_decode);  // find the vendor id from the table
                    }
                    // The index fills both bytes of the mask. For index 3 the mask is 0x0303 =
                    // 771, and major 258 (0x0102) becomes 0x0201 = 513.
                    vendor_xor_temp = vendor_index_id * 0x100 + vendor_index_id;
                    major = major ^ vendor_xor_temp;
                    minor = minor ^ vendor_xor_temp;

                    scan_result_major = String.valueOf(major);
                    scan_result_minor = String.valueOf(minor);
                    MAJOR_MINOR = scan_result_major + "-" + scan_result_minor;
                }
            }


            //Main detect action
            if (target_beacon_list.contains(MAJOR_MINOR)) {

                synchronized (logged_beacons) {
                    if (logged_beacons.contains(MAJOR_MINOR)==false) {  // add first encounter beacon
                        logged_beacons.add(MAJOR_MINOR);
                        logged_time.add(new Date());
                        logged_distance.add(current_distance);
                    } else {  // add all the detect beacons, will send the list back to API server

                        int index = logged_beacons.indexOf(MAJOR_MINOR);
                        logged_time.set(index, new Date());
                        logged_distance.set(index, current_distance);
                    }
                }

                //return the beacon info to main thread, if needed
                current_index = target_beacon_list.indexOf(MAJOR_MINOR);


                Gson gson = new Gson();
                String jsonBeacon = gson.toJson(AppBeacon.get(current_index)) ;

                Bundle bundle = new Bundle();
                bundle.putString("beaconJson",jsonBeacon);
                bundle.putDouble("distance",current_distance);
                resultReceiver.send(300, bundle);

                // The target fields are set before the battery read starts, because the
                // asynchronous paths compare against targetMacA and updateBatteryInfo reads
                // targetMajor and targetMinor.
                if(updated_beacons.contains(MAJOR_MINOR)==false) {
                    targetMajor = scan_result_major;
                    targetMinor = scan_result_minor;
                    lincUpdated = false;
                    onyxUpdated = false;
                    targetMacA = device.getAddress();
                    beaconScanRecord = scanRecord;

                    getScanRecordPart(scanRecord);
                    getManufacturerAndPower(BeaconContentService.this,beaconScanRecord, BeaconName, device);
                }else{
                    Log.e(TAG,"Beacon:" +MAJOR_MINOR+", is updated.");
                }

            }
            //---------end of if
        }
    };

    private BluetoothAdapter LincBluetoothAdapter;

    private BeaconListener mLincBeaconCallback = new BeaconListener() {
        @Override
        public void onDiscoveryBeacon(final BeaconDevice beacon) {
            super.onDiscoveryBeacon(beacon);
            String address = beacon.getAddress();
            if (targetMacA.equals(address)) {
                currentManufacturer = "依德";
                batteryPower = beacon.getBatteryLevel();
                if (!lincUpdated) {
                    lincUpdated = true;
                    updateBatteryInfo(String.valueOf(batteryPower));
                    mLincBeaconManager.stopScanLinBeacon();
                }
            }
        }
    };

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Runs on every state change, whether connecting or disconnecting.
            gatt.discoverServices();

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Looks up the fixed service and characteristic; the value comes back in
                // onCharacteristicRead.
                BluetoothGattCharacteristic characteristic =
                        gatt.getService(ONYX_BEACON_SERVICE)
                                .getCharacteristic(BATTERY_CHARACTERISTIC);

                gatt.setCharacteristicNotification(characteristic, true);
                gatt.readCharacteristic(characteristic);

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (characteristic.getUuid().toString().equals(BATTERY_CHARACTERISTIC.toString())
                        && characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0) != null) {
                    // getIntValue reads a little-endian unsigned 16-bit value at offset 0.
                    int power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    // The raw value is clamped to 273–409 and mapped to 0–100, so 341 gives 68 *
                    // 100 / 136 = 50. The integer division runs before Math.ceil, so 300 gives 19,
                    // not 20.
                    if (power > 409) {
                        power = 409;
                    }

                    if (power < 273) {
                        power = 273;
                    }
                    power = (int) Math.ceil((power - 273) * 100 / (409 - 273));
                    batteryPower = power;

                    if (!onyxUpdated && gatt.getDevice().getAddress().equals(targetMacA)) { // the read is still for the target beacon
                        onyxUpdated = true;
                        updateBatteryInfo(String.valueOf(batteryPower));
                    }
                }


            }
            // Closes the connection after every read callback, whatever the status, so each GATT
            // connection serves one read.
            gatt.close();
        }



    };



}

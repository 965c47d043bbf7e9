/*
 * Holds what is known about one scanned beacon: the BluetoothDevice it came from, plus its major,
 * minor, battery level, uuid, address and token, each with a getter and a setter. The token starts
 * as an empty string and the address as the device's own. Major, minor and battery level are ints
 * that start at zero, and uuid stays null until it is set.
 */
package app.beacon;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

/** A beacon seen by BeaconScanner: its major, minor, battery level, uuid, address and token. */
public final class BeaconDevice {
	final BluetoothDevice device;
	Context context;
	BluetoothGatt gatt;
	GattCallback gattCallback;

	private int major;
	private int minor;
	private int batteryLevel;
	private String uuid;
	private String address;
	private String token = "";

	public BeaconDevice(BluetoothDevice device, int major, int minor) {
		this.device = device;
		this.major = major;
		this.minor = minor;
		// This is only a starting value: setAddress can replace it, so getAddress need not equal
		// device.getAddress().
		this.address = device.getAddress();
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}

/*
 * Collects data from several kinds of manufacturer-specific advertisements and merges it per
 * device until an entry has nonzero major, minor and battery level, then hands the entry to the
 * listener. startScanLinBeacon() clears the shared list and starts the scan. Every packet goes
 * through the callback, which parses one structure, updates or adds a BeaconDevice, and then
 * reports and removes complete entries. Packets of subtype 0x81 are AES-decrypted under an
 * MD5-derived key before their IDs are used.
 */
package app.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class BeaconScanner {
	
    private BluetoothAdapter bluetoothAdapter		= null;
    /**
     * Holds partial records awaiting completion; entries are removed once reported, so later
     * packets can collect and report the same device again.
     */
    private ArrayList<BeaconDevice> beacons	= new ArrayList<BeaconDevice>();
    private BeaconListener listener			= null;
    private Context context;
    
    private static String logTag = "LincBeaconLib";
	
	public BeaconScanner(BluetoothAdapter bluetoothAdapter) {
		this.bluetoothAdapter = bluetoothAdapter;
	}

	/**
	 * Starts an LE scan and reports beacons with major, minor and battery level to the listener.
	 */
	public final void startScanLinBeacon(Context context, BeaconListener listener) {
		this.context = context;
		this.listener = listener;
	    // Clearing stops partial data from an earlier scan from merging with new packets.
	    beacons.clear();	   
	    bluetoothAdapter.startLeScan(scanCallback);

	}

	public final void stopScanLinBeacon() {
		bluetoothAdapter.stopLeScan(scanCallback);
	}
	
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        	// Only records that begin with exactly this five-byte prefix are parsed.
        	if(scanRecord.length >= 5 && scanRecord[0] == 0x02 && scanRecord[1] == 0x01 && scanRecord[2] == 0x05 && scanRecord[3] == 0x11 && scanRecord[4] == 0x07) {

        		// Walks the record one AD structure at a time: len is the structure's length byte
        		// and b1 its type, where 0xFF marks manufacturer-specific data.
        		for (int k = 0; k < scanRecord.length-3; k++) {
        			int len = (scanRecord[k] & 0xFF);
        			int b1 = (scanRecord[k+1] & 0xFF);
        			int b2 = (scanRecord[k+2] & 0xFF);
        			int b3 = (scanRecord[k+3] & 0xFF);
        			
        			if(b1 == 0xFF && b2 == 0x71 && b3 == 0x54 ) {
        				// A structure shorter than 5 bytes, or one that runs past the record end,
        				// discards the whole packet.
        				if (len < 5 || k + 1 + len > scanRecord.length) {
        					return;
        				}
        				// Copying starts after the type byte and takes the len - 1 data bytes, so
        				// beaconInfo[0..1] hold 0x71 0x54 and the last element stays 0.
        				byte[] beaconInfo = new byte[len];
        				System.arraycopy(scanRecord, k+2, beaconInfo, 0, len-1);

        				// Byte 2 must be 0x90 and byte 3 picks the subtype; after any subtype the
        				// callback checks for complete entries and returns.
        				if((beaconInfo[2] & 0xFF) == 0x90) {
        					if((beaconInfo[3] & 0xFF) == 0x00) {
        						int battery = beaconInfo[4] & 0xFF;
        						
        						// When len is 28 or more, a new entry is added without looking for
        						// an existing one.
        						if( beaconInfo.length >= 28) {
        							// Long packet: major, minor and proximity UUID
	        						int major = ((beaconInfo[5] & 0xFF) << 8) | (beaconInfo[6] & 0xFF);
	        						int minor = ((beaconInfo[7] & 0xFF) << 8) | (beaconInfo[8] & 0xFF);
	
	        						// Bytes 9..24 are printed as uppercase hex in 8-4-4-4-12
	        						// groups.
	        						String uuid = String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X", beaconInfo[9], beaconInfo[10], beaconInfo[11], beaconInfo[12], beaconInfo[13], beaconInfo[14], beaconInfo[15], beaconInfo[16], beaconInfo[17], beaconInfo[18], beaconInfo[19], beaconInfo[20], beaconInfo[21], beaconInfo[22], beaconInfo[23], beaconInfo[24]);
	        						BeaconDevice beacon = new BeaconDevice(device, major, minor);
	        						beacon.setBatteryLevel(battery);
	        						beacon.setUuid(uuid);
	        						beacons.add(beacon);
        						}
        						else {
        							// Short packet: battery level only
        							boolean isExist = false;
        							// Entries are matched by comparing getAddress() with the
        							// sender's address; a nonzero stored battery is kept, so the
        							// first reading wins.
        							for (BeaconDevice _beacon : beacons) {
        								if(_beacon.getAddress().compareTo(device.getAddress()) == 0) {
        									isExist = true;
        									if(_beacon.getBatteryLevel() == 0) {
        										_beacon.setBatteryLevel(battery);
        									}
        									break;
        								}
        							}
        				        	if(!isExist) {
        				        		BeaconDevice beacon = new BeaconDevice(device, 0, 0);
        				        		beacon.setBatteryLevel(battery);
        				        		beacons.add(beacon);
        				        	}
        						}
        					}
        					else if((beaconInfo[3] & 0xFF) == 0x80) {
        						// Works like the short 0x00 case, except that entries are keyed by
        						// a token set to the sender's address, so these merge with 0x81
        						// entries and not with 0x00 or 0x01 ones.
        						int battery = beaconInfo[4] & 0xFF;
        						boolean isExist = false;
    							for (BeaconDevice _beacon : beacons) {
    								if(_beacon.getToken().compareTo(device.getAddress()) == 0) {
    									isExist = true;
    									if(_beacon.getBatteryLevel() == 0) {
    										_beacon.setBatteryLevel(battery);
    									}
    									break;
    								}
    							}
    				        	if(!isExist) {
    				        		BeaconDevice beacon = new BeaconDevice(device, 0, 0);
    				        		beacon.setToken(device.getAddress());
    				        		beacon.setBatteryLevel(battery);
    								beacons.add(beacon);
    				        	}
        					}
        					else if((beaconInfo[3] & 0xFF) == 0x01) {
        						// Little-endian major and minor
	        					if( beaconInfo.length >= 28) {
	        						return;
	        					}
	        					else if (beaconInfo.length < 14) {
	        						return;
	        					}
	        					else {
	        						int major = ((beaconInfo[11] & 0xFF) << 8) | (beaconInfo[10] & 0xFF);
	        						int minor = ((beaconInfo[13] & 0xFF) << 8) | (beaconInfo[12] & 0xFF);
	        						boolean isExist = false;
	    							for (BeaconDevice _beacon : beacons) {
	    								if(_beacon.getAddress().compareTo(device.getAddress()) == 0) {
	    									isExist = true;
	    									// Major and minor are written only while both are
	    									// still zero, keeping the first values seen.
	    									if (_beacon.getMajor() == 0 && _beacon.getMinor() == 0) {
	    										_beacon.setMajor(major);
	    										_beacon.setMinor(minor);
	    									}
	    									break;
	    								}
	    							}
	    				        	if(!isExist) {
	    								BeaconDevice beacon = new BeaconDevice(device, major, minor);
	    								beacons.add(beacon);
	    				        	}
	        					}	
        					}
        					else if((beaconInfo[3] & 0xFF) == 0x81) {
        						// Encrypted packet: the key is derived from the first 8 bytes, the 16-byte block holds address, major and minor
        						if (beaconInfo.length < 28) {
        							return;
        						}
        						// Bytes 4..11 feed the key derivation, and bytes 12..27 form
        						// exactly one 16-byte AES block.
        						byte[] keySource = {beaconInfo[4], beaconInfo[5], beaconInfo[6], beaconInfo[7], beaconInfo[8], beaconInfo[9], beaconInfo[10], beaconInfo[11]};
        						byte[] encryptedBlock = {beaconInfo[12], beaconInfo[13], beaconInfo[14], beaconInfo[15], beaconInfo[16], beaconInfo[17], beaconInfo[18], beaconInfo[19], beaconInfo[20], 
        								beaconInfo[21], beaconInfo[22], beaconInfo[23], beaconInfo[24], beaconInfo[25], beaconInfo[26], beaconInfo[27]};
        						
    							// If the digest failed this is null, so the SecretKeySpec
    							// constructor throws, and the empty catch below drops the packet
    							// along with any decryption error.
    							byte[] key = computeMd5Key(keySource);

    							try {
    								byte[] result = aesDecrypt(encryptedBlock, key);
    								// The first six decrypted bytes are printed in reverse order
    								// as a colon-separated address; major sits at 6..7 and minor
    								// at 8..9, both little-endian.
    								String address = String.format("%02X:%02X:%02X:%02X:%02X:%02X", result[5], result[4], result[3], result[2], result[1], result[0]);
    								int major = ((result[7] & 0xFF) << 8) | (result[6] & 0xFF);
    								int minor = ((result[9] & 0xFF) << 8) | (result[8] & 0xFF);

	        						boolean isExist = false;
	    							for (BeaconDevice _beacon : beacons) {
	    								if(_beacon.getToken().compareTo(device.getAddress()) == 0) {
	    									isExist = true;
	    									if (_beacon.getMajor() == 0 && _beacon.getMinor() == 0) {
	    										_beacon.setMajor(major);
	    										_beacon.setMinor(minor);
	    										_beacon.setAddress(address);
	    									}
	    									break;
	    								}
	    							}
	    				        	if(!isExist) {
	    								BeaconDevice beacon = new BeaconDevice(device, major, minor);
	    								beacon.setAddress(address);
	    								beacon.setToken(device.getAddress());
	    								beacons.add(beacon);
	    				        	}
    							} catch (Exception e) {
    							}
        					}

        					// An entry is reported only when major, minor and battery are all
        					// nonzero and a listener is set, so a real value of 0 keeps it
        					// waiting. Iterator.remove() allows deletion during the walk without a
        					// ConcurrentModificationException.
        					Iterator<BeaconDevice> iterator = beacons.iterator();
        					while (iterator.hasNext()) {
        						BeaconDevice _beacon = iterator.next();
        						if(_beacon.getMajor() != 0 && _beacon.getMinor() != 0 && _beacon.getBatteryLevel() != 0 && listener != null) {
        							listener.onDiscoveryBeacon(_beacon);
        							iterator.remove();
        						}
        					}
        					return;
        				}
        			}
        			// skip to the next AD structure
        			k += len;
        		}
        	}
		}

    };
    
    /**
     * Takes the MD5 of the input, then XORs each even-index byte with the byte after it while odd
     * bytes stay unchanged; the 16 bytes serve as an AES-128 key. Returns null if MD5 is
     * unavailable.
     */
    private byte[] computeMd5Key(byte[] encodedText) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(encodedText, 0, encodedText.length);
            digest = md.digest();
            for( int i=0; i<digest.length/2; i++) {
            	digest[i*2] = (byte) (digest[i*2] ^ digest[(i*2)+1]);             
            }
          } catch (Exception e) {
              e.printStackTrace();
          }
        return digest;
    }
    
    /**
     * ECB without padding decrypts each 16-byte block on its own and needs an input length that is
     * a multiple of 16; the key must be 16, 24 or 32 bytes.
     */
    protected static byte[] aesDecrypt(byte[] encryptedBlock, byte[] key ) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        return cipher.doFinal(encryptedBlock);
    }
}

/*
 * Finds a beacon whose broadcast proximity UUID equals an MD5 digest of a given UUID, then turns
 * its received major and minor into a decrypted pair of IDs. decrypt() stores the digest and the
 * expected major and minor bytes in fields, starts an LE scan and stops it 3000 ms later. The scan
 * callback reads those fields, checks each advertisement and, on a match, Skip32-decrypts a 32-bit
 * block and calls the listener. The done flag is reset by each decrypt() call and blocks later
 * matching packets from reporting again.
 */
package app.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.boivie.skip32.Skip32;

import java.security.MessageDigest;
import java.util.Arrays;

public final class BeaconDecryptor {
	private BluetoothAdapter	adapter			= null;
	private BluetoothManager	bluetoothManager= null;
	private Context 			context;
	private byte[]				uuidHash;
	private byte[]				majorBytes;
	private byte[]				minorBytes;
	private DecryptCallback		listener;
	private boolean				done;

	public BeaconDecryptor(Context context) {
		this.context = context;
		this.scanCallback = createScanCallback();
	}

	/**
	 * Scans for three seconds and reports the decrypted major and minor of the matching beacon.
	 */
	public final void decrypt(String uuid, int major, int minor, DecryptCallback listener) {
		this.bluetoothManager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		this.adapter = bluetoothManager.getAdapter();
		// Dashes are stripped so the hex parser sees only digits; the 16-byte MD5 result is what a
		// matching advertisement must carry in its proximity UUID slot.
		this.uuidHash = hashWithSwap(hexToBytes(uuid.replaceAll("-", "")));
		// Split big-endian and keeping only the low 16 bits: major 0x1234 gives {0x12, 0x34}.
		this.majorBytes = new byte[] { (byte) (0xFF & (major >>> 8)), (byte) (0xFF & major) };
		this.minorBytes = new byte[] { (byte) (0xFF & (minor >>> 8)), (byte) (0xFF & minor) };
		this.listener = listener;
		this.done = false;
	    this.adapter.startLeScan(this.scanCallback);
	    
		// The no-argument Handler posts to the calling thread's Looper, so decrypt() must run on a
		// thread that has one; the scan stops after 3000 ms whether or not a match arrived, and a
		// miss is not reported.
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {            	
            	adapter.stopLeScan(scanCallback);
            }
        }, 3000);
	}

	private BluetoothAdapter.LeScanCallback scanCallback = null;
	private BluetoothAdapter.LeScanCallback createScanCallback() {
		return new BluetoothAdapter.LeScanCallback() {
            @Override
			public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            	boolean found = false;
            	int innerOffset = 2;
    			// Looks for the bytes 0x02 0x15 two positions after a start offset from 2 to 5;
    			// the bound keeps innerOffset + 3 inside the record.
    			while (innerOffset <= 5 && innerOffset + 3 < scanRecord.length) {
    				if ((0xFF & scanRecord[innerOffset + 2]) == 0x02
    						&& (0xFF & scanRecord[innerOffset + 3]) == 0x15) {
    					found = true;
    					break;
    				}
    				++innerOffset;
    			}
    			// After the two prefix bytes come 16 UUID bytes at +4, major at +20..+21 and minor
    			// at +22..+23, so 24 bytes from innerOffset must exist.
    			if (found && innerOffset + 24 <= scanRecord.length) {
    				byte[] proximityUuid = new byte[16];
    				System.arraycopy(scanRecord, innerOffset + 4,
    						proximityUuid, 0, 16);
    				// If the MD5 step failed, uuidHash is null and Arrays.equals returns false, so
    				// nothing matches.
    				if(Arrays.equals(uuidHash, proximityUuid)) {
    					if(!done) {
	    					byte[] recvMajor = new byte[] { scanRecord[innerOffset + 20], scanRecord[innerOffset + 21] };
	    					byte[] recvMinor = new byte[] { scanRecord[innerOffset + 22], scanRecord[innerOffset + 23] };
	    					
	    			    	// Only the high byte of the received major is compared; its low byte
	    			    	// goes into the key, and the received minor goes into the cipher
	    			    	// block.
	    			    	if( majorBytes[0] == recvMajor[0]) {
	    			    		byte[] majorMin = new byte[] { recvMajor[1], majorBytes[1] };
	    			    		// Received minor followed by expected minor, read big-endian by
	    			    		// bytesToInt.
	    			    		byte[] minorKey = new byte[] { recvMinor[0], recvMinor[1], minorBytes[0], minorBytes[1] };
	
	    			    		byte[] openBeaconId = decryptBlock(minorKey, deriveKey(majorMin)); // 32 bit
	    	
	    			    		// parse open beacon id
	    			    		int replyMajor = ((0xFF & openBeaconId[0]) << 8) + (0xFF & openBeaconId[1]);
	    			    		int replyMinor = ((0xFF & openBeaconId[2]) << 8) + (0xFF & openBeaconId[3]);
	    			    		listener.onSuccess(replyMajor, replyMinor);
	    			    		done = true;
	    					}	    					
	    				}            			    					
    				}
    	    	}
    		}
        };
	}
	private byte[] decryptBlock(byte[] value, byte[] key) {
		// Skip32 works on one 32-bit block: the four bytes are packed big-endian, decrypted with
		// the 10-byte key and unpacked in the same order.
		return intToBytes(Skip32.decrypt(bytesToInt(value), key));
	}
	
	/**
	 * Two bytes {a, b} become {a, b, a, b}, read as a big-endian int; expandKey then takes its
	 * bytes lowest first and adds the index, wrapping when cast to byte. For a = 0x12, b = 0x34
	 * the key is 34 13 36 15 38 17 3A 19 3C 1B.
	 */
	private byte[] deriveKey(byte[] value) {
		return expandKey(duplicateBytes(value));
	}
	
	/**
	 * Returns null for any input that is not exactly two bytes long.
	 */
	private byte[] duplicateBytes(byte[] value) {
		if (value.length != 2) {
	        return null;
	    }

	    byte[] result = new byte[4];

	    for (int i = 0; i < value.length; ++i) {
	        result[i] = value[i];
	        result[i + 2] = value[i];
	    }

	    return result;
	}
	
	private byte[] expandKey(byte[] value) {
	    byte[] result = new byte[10];
	    int intBigEndian = bytesToInt(value);

		for (int i = 0; i < result.length; ++i) {
			result[i] = (byte) ((0xFF & (intBigEndian >> (((i % 4) * 8)))) + (i & 0xFF));
		}
		
	    return result;
	}

	private int bytesToInt(byte[] value) {
	    return (0xFF & value[3]) + ((0xFF & value[2]) << 8) + ((0xFF & value[1]) << 16) + ((0xFF & value[0]) << 24);
	}
	
	private byte[] intToBytes(int value) {
	    return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
	                        (byte) (value >>> 8), (byte) value };
	}
	
	/**
	 * Expects an even number of hex digits; each pair becomes one byte, high digit first.
	 */
	private byte[] hexToBytes(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	/**
	 * Needs an even length; {1, 2, 3, 4} becomes {2, 1, 4, 3}.
	 */
	private byte[] swapPairs(byte[] value) {
	    byte[] result = new byte[value.length];
	    for (int i = 0; i < value.length; i += 2) {
	        result[i] = value[i+1];
	        result[i+1] = value[i];
	    }
	    return result;
	}

	/**
	 * The digest input is A, then A with swapped pairs, then A again; returns null if MD5 is
	 * unavailable.
	 */
	private byte[] hashWithSwap(byte[] uuidA) {
	    byte[] uuidAB = swapPairs(uuidA);

	    byte[] result = null;
	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update(uuidA, 0, uuidA.length);
	        md.update(uuidAB, 0, uuidAB.length);
	        md.update(uuidA, 0, uuidA.length);
	        result = md.digest();
	      } catch (Exception e) {
	          e.printStackTrace();
	    }
	    return result;
	}	
	
    /**
     * Receives the two 16-bit halves of the decrypted block; there is no callback for a failed or
     * timed-out search.
     */
    public interface DecryptCallback{
    	public void onSuccess(int major, int minor);
    }
}

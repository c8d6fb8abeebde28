/*
 * Encodes a whole byte array to Base64 bytes by sizing an in-memory buffer and letting one shared
 * Base64Encoder write into it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A Base64 encoder.
 * <p>
 *
 * This class is used to encode data in Base64 format.
 * <p>
 *
 */
public final class Base64 {
	private static final Base64Encoder encoder =  new Base64Encoder();
	
	public static byte[] encode(final byte[] arr) {
		// Exact output size: every started group of three input bytes becomes four characters,
		// e.g. 5 bytes gives 4*((5+2)/3) = 8.
		int len = 4 * ((arr.length + 2) / 3);
		
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(len);
	
		try {
			encoder.encode(arr, 0, arr.length, buffer);
		} catch (IOException e )	{
			// Should never happen
			throw new RuntimeException("exception encoding base64 string: " + e );
		}
		
		return buffer.toByteArray();
	}
}

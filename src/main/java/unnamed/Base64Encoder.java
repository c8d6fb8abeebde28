/*
 * Encodes bytes to standard Base64 by writing alphabet bytes to an OutputStream, four output
 * characters for each three input bytes, with '=' padding for a short final group. The constructor
 * also fills decodeTable as the inverse of alphabet.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class implements an encoder which deals with straight Base 64 encoding.
 */

public class Base64Encoder {
	/** This array is a lookup table that translates 6-bit positive
	 * (index values) integer values into their 
	 * corresponding Base64 character values.
	 */	
	protected final byte[] alphabet = {
			(byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E', (byte)'F',
			(byte)'G', (byte)'H', (byte)'I', (byte)'J', (byte)'K', (byte)'L',
			(byte)'M', (byte)'N', (byte)'O', (byte)'P', (byte)'Q', (byte)'R',
			(byte)'S', (byte)'T', (byte)'U', (byte)'V', (byte)'W', (byte)'X',
			(byte)'Y', (byte)'Z',
			(byte)'a', (byte)'b', (byte)'c', (byte)'d', (byte)'e', (byte)'f',
			(byte)'g', (byte)'h', (byte)'i', (byte)'j', (byte)'k', (byte)'l',
			(byte)'m', (byte)'n', (byte)'o', (byte)'p', (byte)'q', (byte)'r',
			(byte)'s', (byte)'t', (byte)'u', (byte)'v', (byte)'w', (byte)'x',
			(byte)'y', (byte)'z',
			(byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4', (byte)'5',
			(byte)'6', (byte)'7', (byte)'8', (byte)'9',
			(byte)'+', (byte)'/' };

	/** The padding character for base 64 encoding */
	protected byte padding = (byte)'=';
	

	/* Decoding related fields. */

	/** This array is a lookup table that translates unicode
	 * characters drawn from the "Base64 Alphabet" into their
	 * 6-bit positive integer equivalents.  Characters that are
	 * not in the Base64 alphabet but fall within the bounds of
	 * the array are left at 0.
	 */
	protected final byte[] decodeTable = new byte[128];

	/** Constructs the encoder and builds the decode table */
	public Base64Encoder() {
		buildDecodeTable();
	}

	/**
	 * Encodes a lump of data bytes.
	 *
	 * @param data the array containing the data to be encoded
	 * @param offset ignored, encoding always starts at index 0
	 * @param length the length of the data to encode
	 * @param out the output stream to write to
	 *
	 * @return the number of chars written
	 */
	public int encode(final byte[] data, final int offset, final int length,final OutputStream out) throws IOException {
		// Reading always starts at index 0, which is why offset has no effect; bytes 0 to length-1
		// are encoded.
		int ip = 0;

		// remainder splits the input into whole triples and a final group of 0, 1 or 2 bytes,
		// which the switch below handles.
		int remainder = length % 3;
		int bulkEnd = length - remainder;
		int b0, b1, b2;


		// ENCODE THE bulk OF THE BYTES
		while( ip < bulkEnd ) {

			// Masking with 0xff turns signed bytes into 0..255 so the unsigned shifts below build
			// correct 6-bit indexes.
			b0 = data[ip++] & 0xff;
			b1 = data[ip++] & 0xff;
			b2 = data[ip++] & 0xff;

			// Figure out the 4 encoded bytes::

			// 1. 		 
			out.write( alphabet[(b0 >>> 2) & 0x3f] );

			// 2. 		 
			out.write( alphabet[((b0 << 4) | (b1 >>> 4)) & 0x3f] );

			// 3.		
			out.write( alphabet[((b1 << 2) | (b2 >>> 6)) & 0x3f] );

			// 4.
			out.write( alphabet[b2 & 0x3f] );

		}  // end while

		// WE NEED TO ADD THE PADDING CHARACTER ON THE END

		switch( remainder ) {
		// Two leftover bytes make three characters plus one '='; e.g. "Ma" (0x4D, 0x61) gives
		// indexes 19, 22 and 4, that is "TWE=".
		case 2:
			b0 = data[ip++] & 0xff;
			b1 = data[ip++] & 0xff;

			out.write( alphabet[(b0 >>> 2) & 0x3f] );
			out.write( alphabet[((b0 << 4) | (b1 >>> 4)) & 0x3f] );
			out.write( alphabet[(b1 << 2) & 0x3f] );

			out.write( padding );
		break;

		// One leftover byte makes two characters plus "==".
		case 1:
			b0 = data[ip++] & 0xff; 

			out.write( alphabet[(b0 >>> 2) & 0x3f] );
			out.write( alphabet[(b0 << 4) & 0x3f] );

			out.write( padding );
			out.write( padding );
		break;
		}

		// Equals the number of bytes written, e.g. length 5 gives 4 for the triple plus 4 for the
		// padded group, 8 in all.
		return (bulkEnd / 3) * 4 + (remainder == 0 ? 0 : 4);
	}

	/**
	 * Builds a table that can be used to convert incoming
	 * characters into their 6-bit index values.
	 */
	protected void buildDecodeTable() {
		// Every alphabet byte is ASCII below 128, so each fits as an index into the 128-entry
		// table, which maps it back to its position, e.g. 'T' to 19.
		for( int i=0; i<alphabet.length; i++ )
			decodeTable[alphabet[i]] = (byte)i;
	}
}

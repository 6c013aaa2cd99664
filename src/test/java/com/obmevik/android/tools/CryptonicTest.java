/*
 * Checks that the byte and text forms of Encrypt, and their Base64 variants, decrypt back to their
 * input under the same pass phrase, and that decrypting with another phrase throws.
 */
package com.obmevik.android.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptonicTest {

	// Longer than one 76-character line of Base64
	private static final String TEXT = "The quick brown fox jumps over the lazy dog, then over the lazy dog again.";

	@Test
	public void decryptGivesBackWhatWasEncrypted() throws Exception {
		// Zero and 0xff bytes must come through the round trip unchanged.
		byte[] data = { 0, 1, 2, (byte)0xff };
		assertArrayEquals(data, Cryptonic.Decrypt("pass phrase", Cryptonic.Encrypt("pass phrase", data)));
		assertEquals(TEXT, new String(Cryptonic.Decrypt("pass phrase", Cryptonic.Encrypt("pass phrase", TEXT))));
		// Base64Encrypt's output is turned into a String before Base64Decrypt takes it.
		assertEquals(TEXT, new String(Cryptonic.Base64Decrypt("pass phrase", new String(Cryptonic.Base64Encrypt("pass phrase", TEXT)))));
		assertArrayEquals(data, Cryptonic.Base64Decrypt("pass phrase", new String(Cryptonic.Base64Encrypt("pass phrase", data))));
	}

	@Test
	public void anotherKeyFailsToDecrypt() {
		byte[] encrypted = Cryptonic.Encrypt("pass phrase", TEXT);
		assertThrows(Exception.class, () -> Cryptonic.Decrypt("other phrase", encrypted));
	}
}

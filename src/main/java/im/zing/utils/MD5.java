package im.zing.utils;

import im.zing.system.Bitshift;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * MD5 digest of text, given as 32 lower-case hex characters.
 */
public class MD5 {

	private MessageDigest digest;

	public MD5() {
		try {
			// Java platforms must provide MD5, so this is not expected to fail.
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param charsetName The text's encoding; null means ISO8859_1
	 */
	public void Update(String s, String charsetName) throws UnsupportedEncodingException {
		// Repeated calls digest the concatenation; the same text in another charset gives another
		// digest.
		digest.update(s.getBytes(charsetName == null ? "ISO8859_1" : charsetName));
	}

	public String asHex() {
		// MessageDigest.digest resets the digest, so asHex ends one digest and the object can
		// start the next.
		return Bitshift.bytesToHex(digest.digest()).toLowerCase(Locale.ENGLISH);
	}
}

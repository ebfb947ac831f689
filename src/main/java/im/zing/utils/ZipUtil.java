package im.zing.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/***
 * GZIP functionality
 */
public class ZipUtil {

	/**
	 * The method to compress the data
	 * 
	 * @param data
	 *            The binary array that contant the inflated (i.e. non-compressed) data
	 * @return The data in a compressed array
	 * @throws IOException
	 *             Whenever closing the streams fails
	 */
	public static byte[] CompressArray(byte[] data) throws IOException {
		// The 4096-byte buffer sits under the GZIP stream, so finish() must flush it before
		// toByteArray() sees the compressed trailer.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		GZIPOutputStream output = new GZIPOutputStream(new BufferedOutputStream(
				os, 4096));

		try {
			// Errors while writing are swallowed. The result can then be a truncated or empty
			// stream, and only a failure from close() reaches the caller.
			output.write(data);
			output.finish();
			output.flush();

		} catch (IOException e) {
			// ignored: whatever was written so far is returned
		} catch (Exception e) {
			// ignored: whatever was written so far is returned
		} finally {
			output.close();
		}
		byte[] rtn = os.toByteArray();
		os.close();
		return rtn;
	}

	/***
	 * The method to uncompress the data
	 * 
	 * @param data
	 *            The compressed data
	 * @return The data in an uncompressed array object
	 * @throws IOException
	 *             Whenever something goes wrong
	 */

	public static byte[] UncompressArray(byte[] data) throws IOException {
		GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(
				data));

		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int read = -1;
		// Stops on a read of 0 or -1. Invalid gzip data makes the constructor or read throw
		// IOException; the input stream is closed either way once it is open.
		try {
			while ((read = input.read(buffer, 0, buffer.length)) > 0) {
				bout.write(buffer, 0, read);
			}
		} finally {
			input.close();
		}
		return bout.toByteArray();
	}

	/***
	 * A method to uncompress the data
	 * 
	 * @param data
	 *            The compressed data
	 * @return The data as a string
	 * @throws IOException
	 *             Whenever something goes wrong
	 */

	public static String UncompressArrayString(byte[] data) throws IOException {
		// Always decoded as UTF-8, whatever charset was used to produce the bytes.
		return new String(ZipUtil.UncompressArray(data), "UTF-8");
	}
}

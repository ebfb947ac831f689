/*
 * Checks the client's comms layer without a network. A ConnectionTranslator sits over a
 * ConnectionSwitcher whose Send only moves datagrams from cache.sendBuffer into sent. The
 * ConnectionVerifier on top queues process and summary datagrams into that buffer when notified,
 * so the test checks outgoing bytes exactly as they would be written. Incoming datagrams are
 * encrypted with the cache's AES key and IV, fed to the translator, and their effects heard
 * through a listener. DataMap parsing and the PIN's MD5 are tested on their own.
 */
package im.zing.comms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import im.zing.utils.CipherUtil;
import im.zing.utils.DataMap;
import im.zing.utils.MD5;
import im.zing.utils.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the wire and of the data the jobs rest on: datagram and argument encoding, the
 * checks on what comes in, DataMap text and the PIN's MD5.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	private final ConnectionCache cache = new ConnectionCache();
	private final List<byte[]> sent = new ArrayList<byte[]>();
	/**
	 * Send drains the whole buffer and reports success, so each NotifyProcess appends its
	 * datagrams to sent in order; the tests read them by index.
	 */
	private final ConnectionTranslator translator = new ConnectionTranslator(new ConnectionSwitcher(cache) {
		@Override
		public synchronized boolean Send() {
			while (!cache.sendBuffer.isEmpty())
				sent.add(cache.sendBuffer.poll());
			return true;
		}
	}, cache);

	private final ConnectionVerifier verifier = new ConnectionVerifier(translator, cache);

	/**
	 * Queues one command, service 10 and method 4, with these arguments, then has the verifier
	 * encode and send it.
	 */
	private void process(HashMap<String, Object> args) {
		cache.ProcessCommands = new ProcessManager.ProcessCommand[] { new ProcessManager(null).new ProcessCommand(10, 4, args) };
		verifier.NotifyProcess();
	}

	@Test
	public void processDatagramsCarryTypedNamedArguments() throws Exception {
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("num", "+2782");
		process(args);
		// Traced: 1 for a process datagram, service 10, method 4, process id 1, one argument; then
		// type 1 (text), name length 3 and "num", a 24-bit length 0,0,5 and the five bytes of
		// "+2782".
		assertArrayEquals(new byte[] { 1, 10, 4, 1, 1, 1, 3, 'n', 'u', 'm', 0, 0, 5, '+', '2', '7', '8', '2' }, sent.get(0));

		// an Integer travels as text, under the next process id
		args = new HashMap<String, Object>();
		args.put("id", Integer.valueOf(42));
		process(args);
		// Same layout under process id 2: 42 travels as the two text bytes '4' and '2'.
		assertArrayEquals(new byte[] { 1, 10, 4, 2, 1, 1, 2, 'i', 'd', 0, 0, 2, '4', '2' }, sent.get(1));

		// a DataMap over 300 bytes is gzip'ed (type 12)
		StringBuilder rows = new StringBuilder("Number");
		// "Number" plus 40 rows of 10 or 11 characters makes 436 characters, past the 300-byte
		// threshold.
		for (int i = 0; i < 40; i++)
			rows.append('\u001E').append("+2782000").append(i);
		args = new HashMap<String, Object>();
		args.put("ids", new DataMap(rows.toString()));
		process(args);
		byte[] d = sent.get(2);
		// After the five header bytes, d[5] is the first argument's type.
		assertEquals(12, d[5]);
		// The name "ids" takes d[6] to d[9] (its length byte, then three letters), so the 24-bit
		// big-endian length is d[10] to d[12] and the gzip data starts at 13; the 0xff masks stop
		// sign extension.
		int length = ((d[10] & 0xff) << 16) | ((d[11] & 0xff) << 8) | (d[12] & 0xff);
		byte[] zipped = new byte[length];
		System.arraycopy(d, 13, zipped, 0, length);
		assertEquals(rows.toString(), ZipUtil.UncompressArrayString(zipped));

		// a tunnel whose request fails keeps the datagrams for the next try
		cache.sendBuffer.add(sent.get(0));
		// Nothing listens on port 1 of loopback, so the request fails and Send returns false; the
		// datagram must stay buffered.
		assertFalse(new TunnelHttp(cache, "http://127.0.0.1:1/mw/do").Send());
		assertEquals(1, cache.sendBuffer.size());
	}

	@Test
	public void summariesWaitForAToken() throws Exception {
		// A summary queued before any token exists must not be sent until cache.Token is set.
		verifier.NotifySummaryUpdate("50", "ev1");
		verifier.NotifyProcess();
		assertTrue(sent.isEmpty());
		cache.Token = "0123456789abcdef0123456789abcdef0123";
		verifier.NotifyProcess();
		// Summary layout: 2, summary type 50, 0 for uncompressed, 16-bit length 4, then "ev1;".
		assertArrayEquals(new byte[] { 2, 50, 0, 0, 4, 'e', 'v', '1', ';' }, sent.get(0));

		// the ids that events queue while the summaries are being sent are each sent once
		Thread events = new Thread(() -> { for (int i = 1; i <= 20000; i++) verifier.NotifySummaryUpdate("50", "e" + i); });
		events.start();
		while (events.isAlive())
			verifier.NotifyProcess();
		verifier.NotifyProcess();
		int count = 0;
		for (byte[] d : sent.subList(1, sent.size())) {
			byte[] ids = Arrays.copyOfRange(d, 5, d.length);
			// d[2] is the compressed flag; the ids start at byte 5, after the datagram type,
			// summary type, flag and 16-bit length.
			count += (d[2] == 1 ? ZipUtil.UncompressArrayString(ids) : new String(ids, "UTF-8")).split(";").length;
		}
		assertEquals(20000, count);
	}

	@Test
	public void incomingDatagramsAreCheckedBeforeUse() throws Exception {
		final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();
		translator.SetListener(new ConnectionTranslator.ConnectionTranslatorListener() {
			public void OnClosed() {}
			public void OnTranslatorAuthenticate(String token) { heard.add("auth " + token); }
			public void OnTranslatorProcessCompleted(int ProcessID, int ResultCode) { heard.add("done " + ProcessID); }
			public void OnTranslatorProcessArgument(int ProcessID, String Name, Object Argument) { heard.add(Name + "=" + Argument); }
			public void OnTranslatorEvent(String ID, String Code, String Target, Date TimeStamp, Object Argument) {}
			public void OnTranslatorStore(int CacheID, String Name, Object Content) {}
			public void OnTranslatorSummary(int Type, int IDCount, String ID) {}
			public void OnTranslatorCommand(int CommandID) {}
			public void OnTranslatorError(int CommandID, int ErrorCode, String ErrorMessage) { heard.add("error " + ErrorCode + " " + ErrorMessage); }
		});
		// receive() encrypts with this key and IV, which the translator decrypts with.
		cache.AES_KEY = CipherUtil.generateAESKey();
		cache.AES_IV = CipherUtil.generateIVKey();

		// a token must be exactly 36 bytes
		receive(100, "0123456789abcdef0123456789abcdef012");
		String token = "0123456789abcdef0123456789abcdef0123";
		receive(100, token);
		assertEquals("auth " + token, heard.poll(5, TimeUnit.SECONDS));
		assertEquals(token, cache.Token);

		// result arguments: name first, then type, length and value
		receive(101, new byte[] { 9, 0, 1, 2, 'i', 'd', 1, 0, 0, 3, '1', '2', '3' });
		assertEquals("id=123", heard.poll(5, TimeUnit.SECONDS));
		assertEquals("done 9", heard.poll(5, TimeUnit.SECONDS));
		// fewer than 7 bytes an argument: the arguments are dropped, completion still reported
		receive(101, new byte[] { 9, 0, 1, 1, 'x', 1, 0, 0, 0 });
		assertEquals("done 9", heard.poll(5, TimeUnit.SECONDS));

		// an event cut short, whose target length is read past its end, is dropped: the next is read
		receive(102, new byte[] { 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		// Error layout: command id 9, code 100, 16-bit length 3, "bad".
		receive(112, new byte[] { 9, 100, 0, 3, 'b', 'a', 'd' });
		assertEquals("error 100 bad", heard.poll(5, TimeUnit.SECONDS));
		// The 200 ms silence shows that the cut-short event produced no callback.
		assertNull(heard.poll(200, TimeUnit.MILLISECONDS));
		assertEquals("an event prints without its time and value", "null (id null)[0] for null at null : null", new EventArgs().toString());
	}

	private void receive(int type, String body) throws Exception {
		receive(type, body.getBytes("UTF-8"));
	}

	/**
	 * The type byte goes in front of the body and both are encrypted together, as a whole datagram
	 * arrives.
	 */
	private void receive(int type, byte[] body) throws Exception {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		plain.write(type);
		plain.write(body);
		translator.OnDatagramReceived(CipherUtil.encryptAES(plain.toByteArray(), cache.AES_KEY, cache.AES_IV));
	}

	@Test
	public void dataMapTextHasAHeaderRowAndSeparators() {
		DataMap dm = new DataMap("ID\u001FName\u001E17\u001FAnn\u001E18");
		assertEquals(2, dm.count());
		assertEquals("Ann", dm.item(0, "Name"));
		assertEquals("a short row reads empty columns", "", dm.item(1, "Name"));
		// The row whose ID is 18 is data row 1.
		assertEquals(1, dm.indexof("ID", "18"));
		assertEquals("ID\u001FName\u001E17\u001FAnn\u001E18", dm.toString());
		assertEquals("an empty text holds no rows", -1, new DataMap("").count());
	}

	@Test
	public void pinsAreHashedToLowerCaseHex() throws Exception {
		MD5 md5 = new MD5();
		md5.Update("1234", null);
		// MD5 of "1234" as 32 lower-case hex digits, one of the two PIN forms ChatServer's
		// pinMatches accepts.
		assertEquals("81dc9bdb52d04dc20036dbd8313ed055", md5.asHex());
	}
}

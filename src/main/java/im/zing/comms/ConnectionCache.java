package im.zing.comms;

import im.zing.cApplication;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * State shared by the parts of one connection: its state, session token, keys, locks and the
 * queues of datagrams, commands and summaries.
 */
public class ConnectionCache
{
	public cApplication app;

	/**
	 * 50 closed, 51 open, 52 busy, 53 closing
	 */
	public int ConnectionState = 50;

	/**
	 * Four separate monitors, one per field name; holding one does not block the others.
	 */
	public final Object SyncConnection = new Object();
	public final Object SyncProcess = new Object();
	public final Object SyncSummary = new Object();
	public final Object SyncTranslate = new Object();

	/**
	 * The 36-character session token, null until an authentication datagram arrives.
	 */
	public String Token = null;
	/**
	 * Starts as "" rather than null.
	 */
	public String SummaryCacheWhileOffline = "";
	public int resendCounter = 0;

	public byte[] AES_KEY;
	public byte[] AES_IV;

	/**
	 * Plain datagrams waiting for a tunnel to encrypt and send them.
	 */
	public ConcurrentLinkedQueue<byte[]> sendBuffer = new ConcurrentLinkedQueue<byte[]>();

	/**
	 * Protected: only classes of im.zing.comms and subclasses reach these arrays.
	 */
	protected ProcessManager.ProcessCommand[] ProcessCommands;
	protected ProcessManager.ProcessCommand[] PendingCommands;
	protected ConnectionVerifier.ProcessSummary[] PendingSummary;
}

package im.zing.comms;

/**
 * A transport that sends queued data, disconnects and reports whether it is connected.
 */
public interface TunnelInterface {
	public boolean Send();
	public void Disconnect();
	public boolean IsConnected();
}

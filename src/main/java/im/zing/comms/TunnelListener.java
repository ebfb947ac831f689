package im.zing.comms;

/**
 * Callbacks a tunnel uses to report connecting, disconnecting with a reason, and received data.
 */
public interface TunnelListener {
	public void OnTunnelConnected();
	public void OnTunnelDisconnected(String reason);
	public void OnTunnelDataReceived(byte[] data);
}

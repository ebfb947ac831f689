/*
 * Carries the inherited tunnel's frames over one lasting TCP socket. Send connects when
 * isConnected is false and sends the negotiation before the buffered datagrams; only after the
 * write does it mark the tunnel connected, start the reader and tell the listener. Any exception
 * closes the socket, so the next Send connects again.
 */
package im.zing.comms;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The socket tunnel: TunnelHttp's frames over one TCP connection that stays open. The negotiation
 * is sent once per connection; the server may send datagrams at any time.
 */
public class TunnelSocket extends TunnelHttp {
	private Socket socket;

	public TunnelSocket(ConnectionCache Cache, String server) {
		super(Cache, server);
	}

	@Override
	public void SetServer(String server) {
	}

	@Override
	public synchronized boolean Send() {
		try {
			outputstream = new ByteArrayOutputStream();
			boolean connecting = !isConnected;

			if (connecting) {
				int colon = _Server.lastIndexOf(':');
				socket = new Socket();
				socket.setSendBufferSize(C.SNDBUF_SIZE);
				socket.setReceiveBufferSize(C.RCVBUF_SIZE);
				// Host and port come from splitting at the last colon; the connect waits 15
				// seconds at most.
				socket.connect(new InetSocketAddress(_Server.substring(0, colon), Integer.parseInt(_Server.substring(colon + 1))), 15000);
				inputstream = socket.getInputStream();
				SendNegotiation();
			}

			SendBuffer();
			socket.getOutputStream().write(outputstream.toByteArray());
			// Datagrams leave the shared queue only after the write succeeds, so a failed write
			// keeps them for the next Send.
			for (; buffered > 0; buffered--) _Cache.sendBuffer.poll();

			if (connecting) {
				isConnected = true;
				lastReceived = System.currentTimeMillis();
				new Thread(new TunnelReaderThread()).start();
				listener.OnTunnelConnected();
			}
			return true;
		} catch (Exception ex) {
			Disconnect();
			return false;
		}
	}

	@Override
	public void Disconnect() {
		isConnected = false;
		try {
			if (socket != null) socket.close();
		} catch (Exception e) {}
	}

	@Override
	public void Dispose() {
		Disconnect();
	}
}

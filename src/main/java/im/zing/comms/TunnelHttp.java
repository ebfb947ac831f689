/*
 * Carries the cache's outgoing datagrams to a server, one HTTP POST per Send, and hands the
 * reply's datagrams to a TunnelListener. Send builds a new request each time. SendNegotiation
 * writes a frame with the token and a new key and IV, stored in the cache and passed through
 * CipherUtil.encryptRSA. SendBuffer then writes each queued datagram, encrypted with that key and
 * IV. Every frame is 255, a three-byte length, the payload, then 255. After a 200 reply,
 * TunnelReaderThread parses the buffered body on its own thread.
 */
package im.zing.comms;

import im.zing.system.Bitshift;
import im.zing.utils.CipherUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TunnelHttp implements TunnelInterface {
	protected String _Server = null;
	
	private HttpResponse response;
	private HttpParams httpParameters;
	/**
	 * The reader clears this flag when the reply ends or fails, so the disconnect is reported only
	 * once.
	 */
	protected boolean isConnected = false;
	private DefaultHttpClient client;
	private HttpPost post;
	protected TunnelListener listener;
	protected InputStream inputstream;
	protected ByteArrayOutputStream outputstream;
	private ByteArrayOutputStream sendStream = new ByteArrayOutputStream(256);
	protected ConnectionCache _Cache;
	/**
	 * How many datagrams of the send buffer the request carries: they leave the buffer once sent
	 */
	protected int buffered = 0;
	/**
	 * When the last datagram arrived, in milliseconds
	 */
	public long lastReceived = 0;
	
	public TunnelHttp() {
		// Set default http parameters
		httpParameters = new BasicHttpParams();
		// Connect and read limits are in milliseconds: three seconds here, fifteen in the
		// constructor that takes a cache.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		HttpConnectionParams.setSoTimeout(httpParameters, 3000);

		// Set the default parameters for the client
		client = new DefaultHttpClient(httpParameters);
	}
	
	public TunnelHttp(ConnectionCache Cache, String server) {
		_Cache = Cache;
		_Server = server;
		
		// Set default http parameters
		httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		HttpConnectionParams.setSoTimeout(httpParameters, 15000);

		// Set the default parameters for the client
		client = new DefaultHttpClient(httpParameters);
	}
	
	public void SetTunnelListener(TunnelListener listener) {
		this.listener = listener;
	}
	
	public void SetServer(String server) {
		_Server = server;
	}
	
	@Override
	public boolean Send() {
		boolean success = false;
			
		try { 
			// Any earlier request is aborted and its streams closed before a new body is built.
			CloseTunnel();
			OpenTunnel(_Server);
			// The negotiation must come first, because it creates the key and IV that SendBuffer
			// encrypts with.
			SendNegotiation();
			SendBuffer();
			
			ByteArrayEntity bae = new ByteArrayEntity(outputstream.toByteArray());
			post.setEntity(bae);
			
			response = client.execute(post);
			StatusLine status = response.getStatusLine();
			
			if (status.getStatusCode() != HttpStatus.SC_OK)
				throw (new Exception(status.getReasonPhrase()));
			// Datagrams leave the queue only after a 200 reply, and only the count SendBuffer
			// wrote from the head. A failed send keeps them, and later arrivals stay.
			for (; buffered > 0; buffered--) _Cache.sendBuffer.poll();
			
			// The whole body is buffered before the reader starts. Any exception along the way
			// makes Send return false.
			inputstream = new BufferedHttpEntity(response.getEntity()).getContent();
			new Thread(new TunnelReaderThread()).start();
			success = true;
			
		} catch(IOException ex) {
		} catch(Exception ex) {
		}
		
		return success;
	}
	
	private void OpenTunnel(String Server) {
		post = new HttpPost(Server);
		post.addHeader("Content-Language", "en-ZA");
		post.addHeader("Content-Type", "application/octet-stream");
		post.addHeader("Connection", "close");
		post.addHeader("Framework", String.valueOf(C.Framework));
		outputstream = new ByteArrayOutputStream();
	}
	
	public void CloseTunnel() {
		// Each close has its own try, so one failure does not skip the others.
		try { 
			if (outputstream != null) outputstream.close(); 
			outputstream = null; 
		} catch(Exception e) {}
	
		try { 
			if (inputstream != null) inputstream.close();
			inputstream = null;
		} catch(Exception e) {}		
		
		try { 
			if (post != null) post.abort();
			post = null;
		} catch(Exception e) {}
	}
	
	protected class TunnelReaderThread implements Runnable {
		@Override
		public void run() {
			try {
				boolean reading = true;
				int datagramlength;
				byte[] datagram, bDatagramlength = new byte[3];
				
				while (reading) {
					// Any first byte other than 255 ends the loop, including the -1 that read
					// returns at end of stream.
					if (inputstream.read() == 255) {
						bDatagramlength[0] = (byte)inputstream.read();
						bDatagramlength[1] = (byte)(inputstream.read() & 0xff);
						bDatagramlength[2] = (byte)(inputstream.read() & 0xff);
						datagramlength = Bitshift.GetByteValue(bDatagramlength);
						
						// A zero length delivers nothing, and reading goes on with the next byte.
						if (datagramlength > 0) {
							datagram = readBinary(datagramlength);							
    						
							// A payload is delivered only if its closing 255 is there; otherwise
							// it is dropped and reading stops.
							if (inputstream.read() == 255) {
								lastReceived = System.currentTimeMillis();
								listener.OnTunnelDataReceived(datagram);
							} else reading = false;
						}
					} else reading = false;
				}
				
				// A normal end and an error both report under SyncTranslate, and only while still
				// marked connected.
				if (isConnected) {
					isConnected = false;

					synchronized(_Cache.SyncTranslate) {
						listener.OnTunnelDisconnected(C.TUNNEL_HTTPDISCONNECT);
					}
				}
			} catch (Exception e) {
				//notify the listener once on the first read error
				if (isConnected) {
					isConnected = false;
					
					synchronized(_Cache.SyncTranslate) {
						listener.OnTunnelDisconnected(C.TUNNEL_HTTPDISCONNECT);
					}
				}
			}
		}
	}

	private byte[] readBinary(int Length) throws IOException {
		byte[] buffer = new byte[Length];
		int read = 0, totalread = 0;

		// One read may return fewer bytes than asked, so this loops; a negative count means the
		// stream ended mid-datagram.
		while(totalread < Length) {
			try {
				read = inputstream.read(buffer, totalread, Length - totalread);
			} catch(IOException ex) { } catch(IndexOutOfBoundsException ex) { }

			if (read < 0) throw new IOException("Stream ended before the datagram was complete");
			totalread += read;
		}
		
		return buffer;
	}
	
	protected void SendNegotiation() throws IOException {
		final int KEY_LENGTH = 32;
		final int HMAC_LENGTH = 32;
		int flags = 0, cryptolength = 0, cryptooffset = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(132);
		
		// With a token the flags total 1+16+2+4+32 = 55 and the crypto data is 64 bytes; without a
		// token they are 38 and 32.
		if (_Cache.Token != null) {
			flags += 1 + 16;
			cryptolength += HMAC_LENGTH;
		}

		flags += 2 + 4 + 32;
		cryptolength += KEY_LENGTH;
		
		baos.write(10);
		baos.write(C.Framework);
		baos.write(flags);

		if (cryptolength > 0) {
			byte[] cryptodata = new byte[cryptolength];
    		
			if (_Cache.Token != null) {
				// Only the first 32 UTF-8 bytes of the token are copied, so the token must be at
				// least that long.
				System.arraycopy(_Cache.Token.getBytes("UTF-8"), 0, cryptodata, cryptooffset, HMAC_LENGTH);
				cryptooffset += HMAC_LENGTH;
			}
    		
			try {
				// Generate unique aes keys and bind them to cache
				_Cache.AES_KEY = CipherUtil.generateAESKey();
				_Cache.AES_IV = CipherUtil.generateIVKey();
				
				//append the aes key and iv to the crypto data
				System.arraycopy(_Cache.AES_KEY, 0, cryptodata, cryptooffset, KEY_LENGTH / 2);
				cryptooffset += KEY_LENGTH / 2;
				System.arraycopy(_Cache.AES_IV, 0, cryptodata, cryptooffset, KEY_LENGTH / 2);
				
				cryptodata = CipherUtil.encryptRSA(cryptodata);
			} catch(Exception ex) {
				IOException failure = new IOException("Unable to encrypt negotiation data");
				failure.initCause(ex);
				throw failure;
			}
			
			// ByteArrayOutputStream.write(int) keeps only the low eight bits of this length.
			baos.write(cryptodata.length);
			baos.write(cryptodata);
		} else baos.write(0);
		
		byte[] datagram = baos.toByteArray();
		// The frame adds five bytes: a 40-byte datagram becomes 45 bytes, with 0xFF at index 0,
		// the length at 1 to 3, the datagram at 4 to 43, and 0xFF at 44.
		byte[] combined = new byte[5 + datagram.length];

		// As a byte, -1 is 0xFF, the 255 marker the reader looks for.
		combined[0] = -1;
		
		System.arraycopy(Bitshift.GetByteLength(3, datagram.length), 0, combined, 1, 3);
		System.arraycopy(datagram, 0, combined, 4, datagram.length);

		combined[combined.length - 1] = -1;
		
		// Write data to the stream
		outputstream.write(combined);
		outputstream.flush();
	}

	protected void SendBuffer() throws IOException {
		// Reset first, so a Send with nothing queued removes nothing afterwards.
		buffered = 0;
		if ((_Cache.sendBuffer == null) || (_Cache.sendBuffer.isEmpty())) return;
	
		sendStream.reset();

		for (byte[] datagram : _Cache.sendBuffer) {
			// Counted before encryption; if encryption throws, Send stops before any datagram is
			// removed.
			buffered++;

			try {
				datagram = CipherUtil.encryptAES(datagram, _Cache.AES_KEY, _Cache.AES_IV); 
			} catch(Exception ex) {
				IOException failure = new IOException("Unable to encrypt datagram");
				failure.initCause(ex);
				throw failure;
			}
		
			sendStream.write(255);
			sendStream.write(Bitshift.GetByteLength(3, datagram.length));
			sendStream.write(datagram);
			sendStream.write(255);
		}
		
		outputstream.write(sendStream.toByteArray());
		outputstream.flush();
	}

	@Override
	public void Disconnect() {
		CloseTunnel();	
	}
	
	public void Dispose() {
		CloseTunnel();
		client = null;
	}

	@Override
	public boolean IsConnected() {
		return isConnected;
	}
}

/*
 * Frames a socket channel into UTF-8 messages, each ended by a zero byte. The server's selector
 * thread calls read when data arrives. Bytes pile up across reads until a zero byte completes a
 * message, which is handed to the listener's onData. send adds the terminator and writes out every
 * byte; close shuts the channel and fires onClose only if it was still open.
 */
package org.landatec.xmlsocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.landatec.xmlsocket.event.XMLSocketListener;

public class XMLSocketNIO {
	private XMLSocketServerNIO server;
	private SocketChannel channel;
	private XMLSocketListener listener;
	/**
	 * Up to 4096 bytes are read per call; longer messages build up across reads in the message
	 * buffer.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(4096);
	private ByteArrayOutputStream message = new ByteArrayOutputStream();
	
	XMLSocketNIO(XMLSocketServerNIO server, SocketChannel channel) {
		this.server = server;
		this.channel = channel;
	}
	
	public void setXMLSocketListener(XMLSocketListener listener) {
		this.listener = listener;
	}
	
	void read() throws IOException {
		buffer.clear();
		int n = channel.read(buffer);
		// At end of stream n is -1, so after closing, the loop below does not run.
		if(n < 0) close();
		// Stops mid-buffer if a listener closed the channel; "<m>1</m>\0<m>2</m>\0<m" gives two
		// messages and keeps "<m" until the rest arrives.
		for(int i = 0;i < n && channel.isOpen();i++) {
			if(buffer.get(i) != 0) {
				message.write(buffer.get(i));
			} else {
				// Decoding the whole message at once keeps multi-byte characters split across
				// reads intact.
				String data = message.toString("UTF-8");
				message.reset();
				listener.onData(data);
			}
		}
	}
	
	/**
	 * Synchronized so that frames sent from different threads do not interleave; the loop repeats
	 * because a write may send only part of the buffer.
	 */
	public synchronized void send(String data) {
		try {
			ByteBuffer out = ByteBuffer.wrap((data + "\0").getBytes("UTF-8"));
			while(out.hasRemaining()) channel.write(out);
		} catch(IOException e) {
			server.error(this, e);
		}
	}
	
	public synchronized void close() {
		// The open check in this synchronized method means onClose fires at most once, whether the
		// close came from end of stream, an error or the user.
		if(!channel.isOpen()) return;
		try {
			channel.close();
		} catch(IOException e) {}
		listener.onClose();
	}
}

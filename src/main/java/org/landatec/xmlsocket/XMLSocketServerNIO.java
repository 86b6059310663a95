/*
 * Accepts XML socket clients on a port and serves them all on one selector thread. open binds the
 * port, registers for accepts, reports the outcome and starts the thread. run attaches an
 * XMLSocketNIO to each accepted channel and announces it, and passes readable keys to read,
 * turning a read exception into onError plus close. close sets a flag, wakes the selector and
 * waits for the thread. The thread then closes each client, the server socket and the selector,
 * and reports onClose with any cause.
 */
package org.landatec.xmlsocket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.landatec.xmlsocket.event.XMLSocketServerListener;

public class XMLSocketServerNIO implements Runnable {
	private static final Logger log = Logger.getLogger(XMLSocketServerNIO.class);
	
	private Vector listeners = new Vector();
	private Selector selector;
	private ServerSocketChannel server;
	private Thread thread;
	/**
	 * Volatile so the selector thread sees the flag set by close on another thread.
	 */
	private volatile boolean closing;
	
	public void addXMLSocketServerListener(XMLSocketServerListener listener) {
		listeners.add(listener);
	}
	
	public void open(int port) throws IOException {
		try {
			selector = Selector.open();
			server = ServerSocketChannel.open();
			server.socket().bind(new InetSocketAddress(port));
			server.configureBlocking(false);
			server.register(selector, SelectionKey.OP_ACCEPT);
		} catch(IOException e) {
			// Listeners learn of the failure before the exception propagates, and no thread is
			// started.
			fireOpen(false);
			throw e;
		}
		fireOpen(true);
		thread = new Thread(this, "XMLSocketServerNIO");
		thread.start();
	}
	
	private void fireOpen(boolean success) {
		Iterator iter = listeners.iterator();
		while(iter.hasNext()) ((XMLSocketServerListener)iter.next()).onOpen(success);
	}
	
	public void close() {
		closing = true;
		// Wakes select() so the loop re-checks the flag.
		selector.wakeup();
		try {
			// Waiting for the thread means clients are closed and the port is released once close
			// returns, so the server can be opened again; an interrupt ends the wait early.
			thread.join();
		} catch(InterruptedException e) {}
	}
	
	void error(XMLSocketNIO xmlsocket, Exception e) {
		// Called from the selector thread on read errors and from send on any thread.
		log.debug("connection closed on error", e);
		Iterator iter = listeners.iterator();
		while(iter.hasNext()) ((XMLSocketServerListener)iter.next()).onError(e);
		xmlsocket.close();
	}
	
	public void run() {
		Exception cause = null;
		try {
			while(!closing) {
				selector.select();
				Iterator keys = selector.selectedKeys().iterator();
				while(keys.hasNext()) {
					SelectionKey key = (SelectionKey)keys.next();
					// The selected key is removed so the next select does not handle it again.
					keys.remove();
					// Keys cancelled because their channel was closed are skipped.
					if(!key.isValid()) continue;
					if(key.isAcceptable()) {
						SocketChannel channel = server.accept();
						channel.configureBlocking(false);
						XMLSocketNIO xmlsocket = new XMLSocketNIO(this, channel);
						channel.register(selector, SelectionKey.OP_READ, xmlsocket);
						// Listeners run on this thread before any read of the new channel, so they
						// can install its socket listener in time.
						Iterator iter = listeners.iterator();
						while(iter.hasNext()) ((XMLSocketServerListener)iter.next()).onNewClient(xmlsocket);
					} else {
						XMLSocketNIO xmlsocket = (XMLSocketNIO)key.attachment();
						try {
							xmlsocket.read();
						} catch(Exception e) {
							// A failing client is closed on its own while the loop keeps serving
							// the others.
							error(xmlsocket, e);
						}
					}
				}
			}
		} catch(Exception e) {
			// A failure of the loop itself ends it, and the cause is passed to onClose below.
			cause = e;
		}
		Iterator keys = selector.keys().iterator();
		while(keys.hasNext()) {
			Object xmlsocket = ((SelectionKey)keys.next()).attachment();
			// The server's own accept key carries no attachment, hence the null check.
			if(xmlsocket != null) ((XMLSocketNIO)xmlsocket).close();
		}
		try {
			server.close();
			selector.close();
		} catch(IOException e) {}
		Iterator iter = listeners.iterator();
		while(iter.hasNext()) {
			XMLSocketServerListener listener = (XMLSocketServerListener)iter.next();
			if(cause == null) listener.onClose(); else listener.onClose(cause);
		}
	}
}

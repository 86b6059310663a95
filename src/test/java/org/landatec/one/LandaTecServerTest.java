/*
 * Integration tests that run the singleton server on localhost port 9601 through a proxy
 * ServletContext. The descriptor comes from src/main/webapp and the test services from
 * src/test/services. Helpers speak the zero-terminated protocol over plain sockets. Tests cover
 * uri-to-service mapping, framing and broadcast, refusal and disconnect events, session sharing
 * and expiry, and closing and reopening the server.
 */
package org.landatec.one;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.Arrays;

import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.landatec.one.inner.ServiceException;

public class LandaTecServerTest {
	static LandaTecServer server = LandaTecServer.getInstance();
	static String welcome = "<welcome>Welcome to LandaTec chat!</welcome>";
	
	@BeforeClass
	public static void open() throws Exception {
		// The proxy answers every context call from args[0]: the descriptor path maps to the real
		// file, any other argument to src/test/services.
		server.init((ServletContext)Proxy.newProxyInstance(ServletContext.class.getClassLoader(), new Class[] {ServletContext.class},
				(proxy, method, args) -> args[0].equals("/WEB-INF/service.xml") ? "src/main/webapp/WEB-INF/service.xml" : "src/test/services"));
		server.open();
	}
	
	@AfterClass
	public static void close() {
		server.close();
	}
	
	static Socket connect(String uri) throws IOException {
		Socket s = new Socket("localhost", 9601);
		s.setSoTimeout(5000);
		// The request tag is left open for the caller: passing "/chat/lobby\"/>" yields <request
		// uri="/chat/lobby"/>, and callers may add attributes or send broken XML.
		send(s, "<request uri=\"" + uri + "\0");
		return s;
	}
	
	static String read(Socket s) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while((c = s.getInputStream().read()) > 0) b.write(c);
		// Reads up to the next zero byte; null means the stream ended first, which is how tests
		// detect a server-side close.
		return c < 0 ? null : b.toString();
	}
	
	/**
	 * Writes raw bytes, then reads one message per expected string; endsWith tolerates anything
	 * the serializer puts before the element.
	 */
	static void send(Socket s, String data, String... expected) throws IOException {
		s.getOutputStream().write(data.getBytes());
		for(String m : expected) {
			String r = read(s);
			assertTrue(m + " <> " + r, r.endsWith(m));
		}
	}
	
	@Test
	public void services() throws Exception {
		LandaTecService lobby = server.getService("/chat/lobby"), chat = server.getService("/chat"), exact = server.getService("/exact");
		assertSame(lobby, server.getService("/chat/lobby"));
		assertNotSame(lobby, chat);
		assertSame(lobby.getServiceContext(), chat.getServiceContext());
		LandaTecServiceConfig c = lobby.getServiceConfig();
		assertEquals("chat /chat/lobby /chat blue", c.getServiceName() + " " + c.getServiceURI() + " " + c.getServiceDomainURI() + " " + exact.getServiceContext().getInitParameter("color"));
		// Each of these uris must fail the lookup with NoSuchService.
		for(String uri : new String[] {"/chatter", "/exact/x", "/bad"}) {
			try {
				server.getService(uri);
				fail(uri);
			} catch(ServiceException e) {
				assertEquals("NoSuchService", e.getMessage());
			}
		}
		TestService.events.clear();
		// After invalidation, the next lookup must give a new instance, and the events show
		// destroy then init.
		exact.invalidate();
		assertNotSame(exact, server.getService("/exact"));
		assertEquals("[destroy, init]", TestService.events.toString());
	}
	
	@Test
	public void users() throws Exception {
		Socket a = connect("/chat/lobby\"/>"), b = connect("/chat/lobby\"/>"), c = connect("/chat/other\"/>");
		for(Socket s : new Socket[] {a, b, c}) send(s, "", welcome);
		// The third message is split across two writes with a pause, to check buffering across
		// reads.
		send(a, "<m>1</m>\0<m>2</m>\0<m");
		Thread.sleep(100);
		send(a, ">3</m>\0");
		// c is on another uri, so it receives only its own echo.
		send(c, "<m>c</m>\0", "<m>c</m>");
		for(Socket s : new Socket[] {a, b}) send(s, "", "<m>1</m>", "<m>2</m>", "<m>3</m>");
		
		// A refusal, an unknown uri and a request whose XML is not well-formed each end with the
		// connection closed.
		for(String uri : new String[] {"/test/x\" refuse=\"\"/>", "/nosuch\"/>", "/test/x\">"}) assertNull(read(connect(uri)));
		Socket d = connect("/test/x\"/>");
		TestService.events.clear();
		// The DOCTYPE message reaches onData but not onXML, so only <get/> produces a reply.
		send(d, "<!DOCTYPE a><a value=\"\"/>\0<get/>\0", "<value>null</value>");
		LandaTecUser user = TestService.last;
		assertSame(user, server.getUser(user.getUniqueId()));
		d.close();
		Thread.sleep(300);
		assertEquals("[<!DOCTYPE a><a value=\"\"/>, <get/>, close, left]", TestService.events.toString());
		assertFalse(Arrays.asList(server.getUsers()).contains(user));
	}
	
	@Test
	public void sessions() throws Exception {
		// a and b share session "s"; c is alone in "t".
		Socket a = connect("/test/a\" session=\"s\"/>"), b = connect("/test/b\" session=\"s\"/>"), c = connect("/test/c\" session=\"t\"/>");
		for(Socket s : new Socket[] {b, c}) send(s, "<get/>\0", "<value>null</value>");
		// Setting in a announces "k" to every user of "s"; b reads its pending update before its
		// reply.
		send(a, "<set value=\"v\"/>\0", "<update>k</update>", "<value>v</value>");
		send(b, "<get/>\0", "<update>k</update>", "<value>v</value>");
		send(c, "<get/>\0", "<value>null</value>");
		// The reply to invalidate reads a fresh session, so null; expire sets a 1 s idle limit and
		// stores "w".
		send(a, "<invalidate/>\0<expire value=\"w\"/>\0", "<value>null</value>", "<update>k</update>", "<value>w</value>");
		// Waits past the 1 s limit plus a timer tick so the session expires and the next get sees
		// null.
		Thread.sleep(2500);
		send(a, "<get/>\0", "<value>null</value>");
	}
	
	@Test
	public void reopen() throws Exception {
		Socket a = connect("/chat/x\"/>");
		send(a, "", welcome);
		LandaTecServer other = new LandaTecServer();
		try {
			// The port is already bound by the running server, so a second server must fail and
			// stay closed.
			other.open();
			fail();
		} catch(IOException e) {
			assertEquals(LandaTecServer.SERVER_CLOSED, other.getStatus());
		}
		server.close();
		// Closing the server closes client sockets, so the read hits end of stream.
		assertNull(read(a));
		server.open();
		assertEquals(LandaTecServer.SERVER_OPEN, server.getStatus());
	}
}

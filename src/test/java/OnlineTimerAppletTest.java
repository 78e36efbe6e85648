/*
 * Exercises OnlineTimerApplet through a mocked AppletStub and a loopback UDP socket that plays the
 * beat server. applet() builds and inits the applet from the params map, receive() reads one
 * heartbeat, and packet() builds the bytes a heartbeat should equal. A test that needs its own
 * parameters puts them into params before calling applet(), because applet() fills only absent
 * keys, apart from port and interval, which it always sets. Tests that build a second applet call
 * close() first, so that the server field can take a new socket.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.applet.AppletStub;
import java.awt.Graphics;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class OnlineTimerAppletTest
{
	private DatagramSocket server;
	private Map<String, String> params = new HashMap<>();

	/** The applet as its host gives it: a stub answers the six parameters, the beat server is this test's socket. */
	private OnlineTimerApplet applet() throws Exception
	{
		server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(3000);
		params.putIfAbsent("Time", "3723");
		params.putIfAbsent("language_type", "english");
		params.putIfAbsent("BeatServerIp", "127.0.0.1");
		params.put("BeatServerPort", String.valueOf(server.getLocalPort()));
		params.put("BeatInterval", "1");
		params.putIfAbsent("isDisplayClock", "yes");
		AppletStub stub = mock(AppletStub.class);
		// The answer is looked up in params at call time, so a name not in the map gives null.
		when(stub.getParameter(anyString())).thenAnswer(i -> params.get(i.getArgument(0)));
		OnlineTimerApplet applet = new OnlineTimerApplet();
		applet.setStub(stub);
		applet.init();
		return applet;
	}

	private String receive() throws Exception
	{
		DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
		server.receive(packet);
		// ISO-8859-1 turns each byte into one char, so length bytes such as "\2" compare
		// one-for-one with packet().
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
	}

	/** The 39 bytes that code()'s comment lays out: the length header, version 1, command 100 ('d'), then five strings behind their lengths. */
	private static String packet(String time, String serial)
	{
		return "\2" + "36" + "\1" + "d" + "\4" + time + "\3" + serial + "\7" + "1.1.1.1" + "\7" + "1.1.1.1" + "\10" + "username";
	}

	@AfterEach
	public void close()
	{
		if(server != null)
			server.close();
	}

	@Test
	public void heartbeatIsSentAtOnceThenEveryInterval() throws Exception
	{
		OnlineTimerApplet applet = applet();
		applet.start();
		// The first beat goes out at start with Time as given and serial 123. One interval later,
		// both have grown by one.
		assertEquals(packet("3723", "123"), receive());
		assertEquals(packet("3724", "124"), receive());
		applet.stop();
	}

	@Test
	public void clockDrawsHoursMinutesSecondsWithoutWrappingHours()
	{
		OnlineTimerApplet applet = new OnlineTimerApplet();
		Graphics g = mock(Graphics.class);
		// lNow is in milliseconds: 3723000 ms is 3723 s, which is 1 h 2 min 3 s.
		applet.lNow = 3723000;
		applet.timedraw(g);
		verify(g).drawString("1:02:03", 2, 12);
		// 90061000 ms is 90061 s, which is 25 h 1 min 1 s, so hours are not taken modulo 24.
		applet.lNow = 90061000;
		applet.timedraw(g);
		verify(g).drawString("25:01:01", 2, 12);
	}

	@Test
	public void paintDrawsTheClockOnlyWhenDisplayClockIsYes()
	{
		OnlineTimerApplet applet = new OnlineTimerApplet();
		Graphics g = mock(Graphics.class);
		applet.lNow = 3723000;
		applet.isDisplayClock = "no";
		applet.paint(g);
		verifyNoInteractions(g);
		applet.isDisplayClock = "yes";
		applet.paint(g);
		verify(g).drawString("1:02:03", 2, 12);
	}

	@Test
	public void initResetsAnOutOfRangeTimeAndGivesUpOnAnUnknownServer() throws Exception
	{
		params.put("Time", "1471228");
		assertEquals(1471228000, applet().lNow);
		close();
		params.put("Time", "1471229");
		// The .invalid domain never resolves, so init leaves no socket, hides the clock, and
		// start() sends nothing.
		params.put("BeatServerIp", "nowhere.invalid");
		OnlineTimerApplet applet = applet();
		assertEquals(0, applet.lNow);
		assertNull(applet.udp_s);
		assertEquals("no", applet.isDisplayClock);
		applet.start();
		assertThrows(SocketTimeoutException.class, this::receive);
		applet.stop();
	}

	@Test
	public void errorMessageFollowsLanguageType() throws Exception
	{
		OnlineTimerApplet applet = applet();
		applet.start();
		applet.stop();
		assertEquals("If this window is replaced ,please relogin ", applet.error_msg);
		params.put("language_type", "chinese");
		close();
		applet = applet();
		applet.start();
		applet.stop();
		assertEquals("如果窗口被覆盖,请重新登陆", applet.error_msg);
	}

	@Test
	public void stopEndsTheHeartbeat() throws Exception
	{
		OnlineTimerApplet applet = applet();
		applet.start();
		receive();
		applet.stop();
		// stop() drops the socket, and no further beat reaches the server within its timeout.
		assertNull(applet.udp_s);
		assertThrows(SocketTimeoutException.class, this::receive);
	}

	@Test
	public void startAfterStopResumesTheHeartbeatFromOneThread() throws Exception
	{
		OnlineTimerApplet applet = applet();
		applet.start();
		receive();
		applet.stop();
		// Every "Clock" thread alive just after stop() must end within 2 s of the restart, so only
		// the new thread keeps beating.
		Thread[] clocks = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Clock")).toArray(Thread[]::new);
		applet.start();
		receive();
		for(Thread clock : clocks) {
			clock.join(2000);
			assertFalse(clock.isAlive());
		}
		applet.stop();
	}
}

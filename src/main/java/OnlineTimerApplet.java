/*
 * Shows a running clock and sends UDP heartbeat packets to a server. init reads the applet
 * parameters, opens a socket and resolves the host. start launches a thread that runs run(), and
 * stop ends it and closes the socket. run sends one packet at once, then every 500 ms repaints,
 * advances lNow and sends again at each BeatInterval. code() encodes each packet into buf and
 * msg_length, which run then sends.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class OnlineTimerApplet extends Applet
	implements Runnable
{
	/**
	 * Shared packet buffer: code() overwrites its first msg_length bytes before each send.
	 */
	private byte buf[];
	private int msg_length;
	private InetAddress hostAddress;
	public DatagramSocket udp_s;
	public String error_msg;
	private int BeatServerPort;
	private String BeatServerIp;
	private int BeatInterval;
	public String isDisplayClock;
	public String language_type;
	public int di_len;
	/**
	 * Milliseconds. timedraw splits it into hours, minutes and seconds, and code() sends it in
	 * seconds.
	 */
	public long lNow;/*服务器时间*/
	public long lRunTime = 0;/*表示程序运行的时间*/
	public int serial_no;
	private Thread thread;
	private Thread TimeThread;
	private boolean validFlag = false;
	/**
	 * Cleared when a sleep or send throws; while false, the run loop stops advancing lNow.
	 */
	private boolean SendFlag = true;

	public boolean isThreadValid() {
	       
		return this.validFlag;}
		public void setThreadValidity(boolean validflag) {
	       
		this.validFlag = validflag;}
	public OnlineTimerApplet()
	{
		buf = new byte[1000];
		msg_length = 0;
		hostAddress = null;
		udp_s = null;
		error_msg = "";
		di_len = 0;
		lRunTime = 0;
	}

	/**
	 * Reads language_type, so it needs init to have run first.
	 */
	public void set_error_msg(String s, String s1)
	{
		if(language_type.equals("english"))
			error_msg = s;
		else
			error_msg = s1;
	}

	public void init()
	{
        serial_no = 123;
		thread = null;
		// Time is in seconds and scaled to milliseconds; values past the limit restart the clock
		// at zero.
		lNow = Long.parseLong(getParameter("Time"))*1000;
		if(lNow > 1471228928)
			lNow = 0;
		language_type = getParameter("language_type");

		BeatServerPort = Integer.parseInt(getParameter("BeatServerPort"));  /*服务器接收心跳数据包的端口号*/
		BeatInterval = Integer.parseInt(getParameter("BeatInterval")); /*发送心跳数据包的频率,单位:秒*/
		BeatServerIp = getParameter("BeatServerIp");      /*服务器Ip*/
		isDisplayClock = getParameter("isDisplayClock"); /*是否显示时间:yes表示显示,no表示不显示*/
		// On an unknown host the socket is dropped; on a socket failure hostAddress stays null.
		// Either way run never sends, and the clock is hidden.
		try
		{
			udp_s = new DatagramSocket();
			hostAddress = InetAddress.getByName(BeatServerIp);
			
		} catch(UnknownHostException unknownhostexception)
		{
			udp_s.close();
			udp_s = null;
			isDisplayClock = "no";
		} catch(SocketException socketexception)
		{
			hostAddress = null;
			isDisplayClock = "no";
		}
	}

	public void paint(Graphics g)
	{
		if(isDisplayClock.equals("yes"))
			timedraw(g);
	}

	/**
	 * Calls paint without the default background clear; timedraw fills its own rectangle.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}

	public void timedraw(Graphics g) {
		Font font = new Font("myFont", Font.PLAIN, 15);
		// For lNow 3725000: lHour 1, remainder 125000, nMinute 2, nSecond 5, drawn as "1:02:05".
		// Hours are not wrapped at 24.
		long lHour = lNow / 3600000;
		long lMinute = lNow - lHour * 3600000;
		int nMinute = (int)(lMinute / 60000);
		int nSecond = (int)((lMinute - nMinute * 60000) / 1000);
		String strHour = lHour + "";
		String strMinute = ":" + nMinute;
		if(nMinute < 10)
			strMinute = ":0" + nMinute;
		String strSecond = ":" + nSecond;
		if(nSecond < 10)
			strSecond = ":0" + nSecond;
		g.setColor(Color.white);
		g.fill3DRect(0, 0, 65, 15,true);
		g.setColor(Color.blue);
		g.setFont(font);
		g.drawString(strHour + strMinute + strSecond, 2, 12);
	}

	public void start() {
		set_error_msg("If this window is replaced ,please relogin ","如果窗口被覆盖,请重新登陆");
		// stop() closed the socket; a start after it opens a new one.
		if (udp_s == null && hostAddress != null) {
			try {
				udp_s = new DatagramSocket();
			} catch(SocketException socketexception) {
				isDisplayClock = "no";
			}
		}
		// run keeps looping only while this exact thread object is the current one.
		thread = new Thread(this, "Clock");
		setThreadValidity( true);
		thread.start();
	}

	/**
	 * Clearing or replacing thread ends the run loop of the thread started before. A send on the
	 * closed socket throws IOException, which clears SendFlag.
	 */
	public void stop() {
		thread = null;
		if (udp_s != null)
			udp_s.close();
		udp_s = null;
	}

	public void run() {
		try {
			// One immediate send before the loop. A failure here clears SendFlag but still enters
			// the loop.
			if (null != hostAddress) {
				if (udp_s != null) {
					if (thread == Thread.currentThread()) {
						if (isThreadValid()) {
							code();
							DatagramPacket datagrampacket = new DatagramPacket(
									buf, msg_length, hostAddress,
									BeatServerPort);
							if (null != datagrampacket) {
								udp_s.send(datagrampacket);
								SendFlag=true;
								serial_no++;
							}
							repaint();
						}
					}
				}
			}
		} catch (IOException eIo) {
			SendFlag=false;
		} catch (SecurityException e) {
			SendFlag=false;
		}
		while (thread == Thread.currentThread() && isThreadValid()) {
				try {
					repaint();
					Thread.sleep(500);
					// lRunTime counts every 500 ms step whether or not a send worked. With
					// BeatInterval 30, packets go out at 30000, 60000 and so on.
					lRunTime+=500;
					if(SendFlag)
					lNow += 500;/*本地递增时间,为传送到服务器的时间*/
					if (0 == (lRunTime % (BeatInterval * 1000))) {/* 定时发送心跳数据包 */
						if (null != hostAddress) {
							if (udp_s != null) {
								code();/* 编码 */
								DatagramPacket datagrampacket = new DatagramPacket(buf,
										msg_length, hostAddress,
										BeatServerPort);
								if (null != datagrampacket) {
									udp_s.send(datagrampacket);
									SendFlag=true;
									serial_no++;
								}
							}
						}
					}
				} catch (InterruptedException e) {
					SendFlag=false;
				} catch (IOException eIo) {
					SendFlag=false;
				} catch (SecurityException e) {
					SendFlag=false;
				}
		}
	}

	public void code() {
		  int nTime = (int)lNow/1000;//以秒为单位
		int result = 0;
		int nVer = 1;
		// Version and command become the first two body bytes.
		int nCmd = 100;

		String strOnlineId = String.valueOf( nTime);
		String strUserId = "username";
		String strClientIp = "1.1.1.1";
		String strServerIp = "1.1.1.1";  
		byte[] buffer = new byte[1000];
		//put message body to buffer
		int index = 0;
		// The body is version, command, then five fields, each a single length byte followed by
		// its text bytes: time, serial, client ip, server ip and user id.
		buf[index++] = (byte)nVer;
		buf[index++] = (byte)nCmd;
		buf[index++] = (byte)strOnlineId.length();
		byte[] bytes = strOnlineId.getBytes();
		System.arraycopy(bytes, 0, buf, index, bytes.length);
		index += bytes.length;

		String strSerialNo = String.valueOf(serial_no);
		buf[index++] = (byte)strSerialNo.length();
		byte[] bytesSerialNo = strSerialNo.getBytes();
		System.arraycopy(bytesSerialNo, 0, buf, index, bytesSerialNo.length);
		index += bytesSerialNo.length;

		buf[index++] = (byte)strClientIp.length();
		byte[] bytesClientIp = strClientIp.getBytes();
		System.arraycopy(bytesClientIp, 0, buf, index, bytesClientIp.length);
		index += bytesClientIp.length;

		buf[index++] = (byte)strServerIp.length();
		byte[] bytesServerIp = strServerIp.getBytes();
		System.arraycopy(bytesServerIp, 0, buf, index, bytesServerIp.length);
		index += bytesServerIp.length;

		buf[index++] = (byte)strUserId.length();
		byte[] bytesUserId = strUserId.getBytes();
		System.arraycopy(bytesUserId, 0, buf, index, bytesUserId.length);
		index += bytesUserId.length;
		//put header to buffer
		String strLength = String.valueOf(index);
		buffer[result++] = (byte)strLength.length();
		byte[] bytesLength = strLength.getBytes();
		System.arraycopy(bytesLength, 0, buffer, result, bytesLength.length);
		result += bytesLength.length;
		// Places the body after the header in buffer, then copies the whole packet back to the
		// start of buf, which run sends.
		for(int i = result; i < result + index; i++)
			buffer[i] = buf[i - result];
		for(int j = 0; j < result + index; j++)
			buf[j] = buffer[j];

		msg_length = result + index;
	}

}

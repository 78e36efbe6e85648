// A stand-in for the beat server, which can't be had here. It binds UDP on 127.0.0.1 at the port
// given and prints one line a heartbeat, decoded by the layout that OnlineTimerApplet.code() writes.
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class BeatServer
{
	public static void main(String[] args) throws Exception
	{
		DatagramSocket udp_s = new DatagramSocket(Integer.parseInt(args[0]), InetAddress.getByName("127.0.0.1"));
		byte buf[] = new byte[1000];
		String names[] = {"time", "serial", "client", "server", "user"};
		while(true) {
			udp_s.receive(new DatagramPacket(buf, buf.length));
			int index = 1 + buf[0];
			String line = "length " + new String(buf, 1, buf[0]) + " version " + buf[index++] + " command " + buf[index++];
			for(int i = 0; i < names.length; i++) {
				line += " " + names[i] + " " + new String(buf, index + 1, buf[index]);
				index += 1 + buf[index];
			}
			System.out.println(line);
		}
	}
}

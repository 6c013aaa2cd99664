// Stand-in for the PC host program that Remote controls, which can't be had here.
// It answers discovery and takes the remote's commands on this machine only (127.0.0.1), and
// prints each command: it does not move a mouse, press a key or start a program.
// Run: java stubs/RemoteHost.java [IMAGE-FILE ...]  (each image is an item of the launch bar)

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Scanner;

public class RemoteHost {
	static final int PORT = 4998;
	static final String VERSION = "1.0";

	public static void main(String[] args) throws IOException {
		InetAddress local = InetAddress.getLoopbackAddress();
		DatagramSocket udp = new DatagramSocket(PORT, local);
		new Thread(() -> answerPings(udp)).start();
		try (ServerSocket tcp = new ServerSocket(PORT, 50, local)) {
			System.out.println("host stand-in listening on " + local.getHostAddress() + ":" + PORT);
			while (true) {
				Socket client = tcp.accept();
				new Thread(() -> serve(client, args)).start();
			}
		}
	}

	// "ping,MODEL" is answered "pong,VERSION,HOSTNAME" from the discovery port, which is also the TCP port
	static void answerPings(DatagramSocket udp) {
		byte[] buffer = new byte[1024];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				System.out.println("discovery from " + packet.getSocketAddress() + ": " + message);
				if (message.startsWith("ping,")) {
					byte[] pong = ("pong," + VERSION + "," + InetAddress.getLocalHost().getHostName()).getBytes(StandardCharsets.UTF_8);
					udp.send(new DatagramPacket(pong, pong.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				System.out.println("discovery: " + e);
			}
		}
	}

	// Each command ends at "\n" (a key's character may be "\r")
	static void serve(Socket client, String[] images) {
		System.out.println("connected: " + client.getRemoteSocketAddress());
		try (Socket socket = client) {
			Scanner in = new Scanner(socket.getInputStream(), StandardCharsets.UTF_8).useDelimiter("\n");
			OutputStream out = socket.getOutputStream();
			while (in.hasNext()) {
				String command = in.next();
				System.out.println("command: " + command);
				if (command.equals("launchbar")) {
					for (String image : images) {
						String item = "add-launch-item," + image + "," + Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(image))) + "\n";
						out.write(item.getBytes(StandardCharsets.UTF_8));
					}
					out.flush();
				}
			}
		} catch (IOException e) {
			System.out.println("connection: " + e);
		}
		System.out.println("closed: " + client.getRemoteSocketAddress());
	}
}

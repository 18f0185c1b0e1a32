/*
 * Stand-in for the client program that the launchers start. It appends what it received to
 * client-record.txt in its working folder: each argument, the -Xms/-Xmx it runs with and the
 * fp.language property. When the argument in the port's place (the third one, after the url and
 * request_server_url_editable) is a port number, it listens on that loopback port for
 * CLIENT_LISTEN_SECONDS (default 10), answers each line it reads with OK and records the line.
 * It writes as many characters to its standard output as the system property demo.output says.
 */
import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class DemoClient {
	public static void main(String[] args) throws IOException {
		StringBuilder record = new StringBuilder("launched\n");
		for (String arg : args) {
			record.append("arg: ").append(arg).append('\n');
		}
		for (String jvmArg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (jvmArg.startsWith("-Xm")) {
				record.append("jvm: ").append(jvmArg).append('\n');
			}
		}
		record.append("fp.language: ").append(System.getProperty("fp.language")).append('\n');
		append(record.toString());
		System.out.print("x".repeat(Integer.getInteger("demo.output", 0)));
		System.out.flush();
		if (args.length > 2 && args[2].matches("[1-9]\\d*")) {
			listen(Integer.parseInt(args[2]));
		}
	}

	private static void listen(int port) throws IOException {
		String seconds = System.getenv("CLIENT_LISTEN_SECONDS");
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(seconds == null ? "10" : seconds);
		try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
			while (System.currentTimeMillis() < end) {
				server.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				try (Socket socket = server.accept();
						BufferedReader in = new BufferedReader(
								new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
						PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
					String line = in.readLine();
					out.println("OK");
					append("callback: " + line + " -> OK\n");
				} catch (SocketTimeoutException e) {
					// the listening time is over
				}
			}
		}
	}

	private static void append(String text) throws IOException {
		try (FileWriter writer = new FileWriter("client-record.txt", StandardCharsets.UTF_8, true)) {
			writer.write(text);
		}
	}
}

// Stand-in for the pipe's message server, which can't be had here: a small working server that
// speaks PipeService's line protocol and keeps everything in memory.
// Run: java stubs/PipeServer.java PORT   (PORT 0 takes a free one; the first line printed names it)

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PipeServer {

	static final Map<String, String> passwords = new HashMap<>();
	/** to_who -> messages: type, from_who, from_device, to_device, content, time_create, msgtag. */
	static final Map<String, List<String[]>> queues = new HashMap<>();

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("listening on " + server.getLocalPort());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try (socket;
				BufferedReader in = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(
					new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
			String name = null, device = null;
			for (String line; (line = in.readLine()) != null; ) {
				String[] f = line.split("\t", -1);
				synchronized (queues) {
					if (f[0].equals("LOGIN") && f.length == 4) {
						String known = passwords.putIfAbsent(f[1], f[2]);
						if (known != null && !known.equals(f[2])) {
							out.println("ERR\twrong passwd");
							return;
						}
						name = f[1];
						device = f[3];
						out.println("OK");
					} else if (name == null) {
						out.println("ERR\tlogin first");
						return;
					} else if (f[0].equals("SEND") && f.length == 7) {
						queues.computeIfAbsent(f[2], k -> new ArrayList<>())
							.add(new String[]{f[1], name, device, f[3], f[4], f[5], f[6]});
						out.println("ACK\t" + f[6]);
					} else if (f[0].equals("TICK")) {
						Iterator<String[]> it = queues.getOrDefault(name, new ArrayList<>()).iterator();
						while (it.hasNext()) {
							String[] m = it.next();
							if (m[3].isEmpty() || m[3].equals(device)) {
								out.println("MSG\t" + String.join("\t", m));
								it.remove();
							}
						}
						out.println("END");
					} else {
						out.println("ERR\tunknown command");
						return;
					}
				}
			}
		} catch (IOException e) {
			System.err.println(e);
		}
	}
}

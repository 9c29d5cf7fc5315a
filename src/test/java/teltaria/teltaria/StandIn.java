/*
 * Runs a class from stubs in its own JVM and collects every line it prints. The classpath is the
 * test classes plus the one read from target/classpath.txt. A daemon thread copies output into
 * lines as it arrives, while tests write console input with type and wait with await. await walks
 * lines with a cursor, so each match is consumed once. Static helpers write config.yml, copy the
 * packaged jar, pick free ports, and read or write raw bytes on backend sockets.
 */
package teltaria.teltaria;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.fail;

// starts a stand-in of stubs/ in its own JVM, as the README does, and reads what it prints
public class StandIn implements AutoCloseable {
	public Process process;
	/**
	 * Synchronized because the reader thread adds lines while tests search them. await and printed
	 * hold its lock while they iterate.
	 */
	public List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	public PrintWriter console;
	/**
	 * Index of the first line that await has not yet examined; it only grows.
	 */
	public int next;

	public StandIn(String main, String... args) throws IOException {
		// target/classpath.txt must exist before the tests run, or readString throws.
		List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", "target/test-classes" + File.pathSeparator + Files.readString(Path.of("target/classpath.txt")).trim(), main));
		command.addAll(List.of(args));
		// Merging stderr into stdout puts stack traces into lines and leaves one stream to drain.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Autoflush is on, so each line sent by type reaches the child at once.
		console = new PrintWriter(process.getOutputStream(), true);
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for(String line = r.readLine(); line != null; line = r.readLine()) {
					System.out.println(main + "| " + line);
					lines.add(line);
				}
			}catch (IOException e) {
			}
		});
		// A daemon thread, so a reader blocked on a live child cannot keep the test JVM running.
		reader.setDaemon(true);
		reader.start();
	}

	// the stand-in proxy with the packaged jar in DIR/plugins
	public static StandIn proxy(Path dir, String... servers) throws IOException {
		Files.createDirectories(dir.resolve("plugins"));
		// REPLACE_EXISTING lets a second proxy start in the same folder, as StartTest does.
		Files.copy(Path.of("target/TeltaRia-1.0.0.jar"), dir.resolve("plugins/TeltaRia-1.0.0.jar"), StandardCopyOption.REPLACE_EXISTING);
		List<String> args = new ArrayList<String>(List.of(dir.toString()));
		args.addAll(List.of(servers));
		return new StandIn("StandInProxy", args.toArray(new String[0]));
	}

	// writes plugins/TeltaRia/config.yml from the default, with these ports and pairs of text to replace
	public static void config(Path dir, List<Integer> ports, String... changes) throws IOException {
		String yml = new String(StandIn.class.getResourceAsStream("/config.yml").readAllBytes());
		// changes must hold an even number of strings: a text to find, then its replacement.
		for(int i = 0; i < changes.length; i += 2) {
			yml = yml.replace(changes[i], changes[i + 1]);
		}
		Files.createDirectories(dir.resolve("plugins/TeltaRia"));
		// List.toString gives the YAML flow form. For example, [25570, 25571] yields 'Ports:
		// [25570, 25571]'.
		Files.writeString(dir.resolve("plugins/TeltaRia/config.yml"), yml.replace("Ports: []", "Ports: " + ports));
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free port. The port is released on return, so it is only
		// free at that moment.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	// the next n bytes a backend receives
	public static String receive(Socket backend, int n) throws IOException {
		// After 15 seconds with no data the read throws instead of hanging. If the peer closes
		// first, readNBytes returns fewer bytes, for example '' for n = 1.
		backend.setSoTimeout(15000);
		return new String(backend.getInputStream().readNBytes(n));
	}

	public static void send(Socket backend, String word) throws IOException {
		// Sent as raw bytes with no newline or length, the same form that receive reads.
		backend.getOutputStream().write(word.getBytes());
	}

	public void type(String line) {
		console.println(line);
	}

	// waits for the next line, after the last one found, that contains text
	public String await(String text) throws InterruptedException {
		// Polls every 20 ms for up to 15 seconds.
		for(long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			synchronized (lines) {
				for(; next < lines.size(); next++) {
					if(lines.get(next).contains(text)) {
						// The cursor moves past the match, so a second await for the same text
						// needs a new line.
						return lines.get(next++);
					}
				}
			}
		}
		// fail throws, so this method never returns normally without a match.
		return fail("no line with \"" + text + "\" in " + lines);
	}

	/**
	 * Unlike await, this searches every line printed so far and leaves the cursor alone.
	 */
	public boolean printed(String text) {
		synchronized (lines) {
			return lines.stream().anyMatch(line -> line.contains(text));
		}
	}

	public void close() throws InterruptedException {
		// Waiting for exit ensures the child's ports are released before the next proxy starts.
		process.destroy();
		process.waitFor();
	}
}

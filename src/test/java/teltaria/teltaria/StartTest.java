/*
 * Checks the plugin's first start and a restart in the same folder. The first proxy starts with no
 * config.yml while one port is held open. The test then reads the file the plugin wrote: its
 * opening lines, each comment above its key, and a Ports list of two distinct ports above the held
 * one. The second start adds a server and checks several things: the saved ports are reused, the
 * new server gets no listener, a backend that ends is dropped, and the file stays unchanged.
 */
package teltaria.teltaria;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class StartTest {

	// each comment of addComments and the key it stands above
	static final String[][] ABOVE = {{"# Enable standard", "  enabled:"}, {"# Enable extended", "  extended:"},
			{"# Currently not", "  logEnabled:"}, {"# Minimum time", "  safeSyncInterval:"}, {"# Discord", "Discord:"},
			{"  # Enable discord", "  # Setting all"}, {"  # Setting all", "  enabled:"}, {"  # Set the webhook.", "  webhookURL:"},
			{"  # Set the webhook image", "  webhookImage:"}, {"  # Sets the webhook username", "  webhookUser:"},
			{"  # Sets all messages", "  webhookEmbedded:"}, {"  # Turns on discord notifications when", "  pluginNotify:"},
			{"  # Turns on discord notifications for", "  notifySync:"}, {"# Specify ports", "Ports:"}};

	@Test
	public void firstStartWritesConfigWithFreePortsAndSecondStartReusesThem(@TempDir Path dir) throws Exception {
		// Starting from 3000, find the first free port; it is held open during the first start.
		int bound = 3000;
		while(!new PortCheck().available(bound, 0, 65535)) {
			bound++;
		}
		Path file = dir.resolve("plugins/TeltaRia/config.yml");
		List<Integer> ports;
		try (ServerSocket taken = new ServerSocket(bound); StandIn proxy = StandIn.proxy(dir, "lobby=127.0.0.1:25566", "survival=127.0.0.1:25567")) {
			proxy.await("Servers are listening..");
			List<String> yml = Files.readAllLines(file);
			// The file's first 20 lines must equal, line by line, what roflCopter returns.
			assertEquals(Arrays.asList(new Help(null).roflCopter()), yml.subList(0, 20));
			for(String[] pair : ABOVE) {
				// The first line starting with the comment text is found, and the next line is
				// checked. get throws if no line starts with it.
				int at = yml.indexOf(yml.stream().filter(line -> line.startsWith(pair[0])).findFirst().get());
				assertTrue(yml.get(at + 1).startsWith(pair[1]), pair[0] + " is above " + yml.get(at + 1));
			}
			// Each line after 'Ports:' is parsed from its third character, so '  25570' gives
			// 25570. The Ports list must therefore end the file.
			ports = yml.subList(yml.indexOf("Ports:") + 1, yml.size()).stream().map(line -> Integer.valueOf(line.substring(2))).collect(Collectors.toList());
			assertEquals(2, ports.size());
			assertNotEquals(ports.get(0), ports.get(1));
			// A search that handed out the held port would fail here.
			assertTrue(ports.get(0) > bound && ports.get(1) > bound, ports + " skip the bound port " + bound);
			for(int port : ports) {
				new Socket("127.0.0.1", port).close();
				proxy.await("Connection to channel accepted");
			}
		}
		// Kept to compare against the file after the second start.
		String written = Files.readString(file);
		// a server added to the proxy since gets no port and no listener
		try (StandIn proxy = StandIn.proxy(dir, "lobby=127.0.0.1:25566", "survival=127.0.0.1:25567", "added=127.0.0.2:25568")) {
			for(int port : ports) {
				// Ports are awaited in file order, since await consumes the lines it matches.
				proxy.await("Creating server for 127.0.0.1:" + port);
			}
			proxy.await("No port for 127.0.0.2 in config.yml");
			proxy.await("Servers are listening..");
			for(int port : ports) {
				try (Socket backend = new Socket("127.0.0.1", port)) {
					proxy.await("Connection to channel accepted");
					// Half-closing sends end of stream but keeps the socket open for the read
					// below.
					backend.shutdownOutput();
					assertEquals("", StandIn.receive(backend, 1), "the proxy closes its end when the backend ends");
				}
			}
			// bbs is typed after sync and its output awaited, so by the time Version prints, the
			// sync line has been handled.
			proxy.type("bbs_sync");
			proxy.type("bbs");
			proxy.await("Version: 1.0.0");
			assertFalse(proxy.printed("Sending Sync command"), "nothing is sent to a backend that has gone");
			assertEquals(written, Files.readString(file));
		}
	}
}

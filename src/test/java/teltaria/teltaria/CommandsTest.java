/*
 * Runs end-to-end tests of the BBS console commands against one StandInProxy process that every
 * test in the class shares. start writes config.yml with three free ports, launches the proxy with
 * three named servers, and opens sockets to the first two ports. Each test types console lines,
 * waits for the proxy's printed replies, and reads exact byte counts from the backend sockets. The
 * proxy and the sockets live across tests, so bytes that one test leaves unread on a or b would be
 * read by the next test.
 */
package teltaria.teltaria;

import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import teltaria.teltaria.commands.BBS;
import teltaria.teltaria.commands.BBS_Reload;
import teltaria.teltaria.commands.BBS_Restart;
import teltaria.teltaria.commands.BBS_Shutdown;
import teltaria.teltaria.commands.BBS_Sync;
import teltaria.teltaria.commands.BBS_Ticks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// one proxy with backends a and b connected and c never connecting
public class CommandsTest {
	@TempDir
	static Path dir;
	static StandIn proxy;
	static Socket a;
	static Socket b;

	@BeforeAll
	public static void start() throws Exception {
		List<Integer> ports = List.of(StandIn.freePort(), StandIn.freePort(), StandIn.freePort());
		StandIn.config(dir, ports);
		proxy = StandIn.proxy(dir, "a=127.0.0.1:25566", "b=127.0.0.1:25567", "c=127.0.0.1:25568");
		// Connecting before this line is printed could find nothing listening on the ports yet.
		proxy.await("Servers are listening..");
		a = new Socket("127.0.0.1", ports.get(0));
		// Waiting after each connect ensures a is accepted before b connects, and each await
		// consumes its own accept line.
		proxy.await("Connection to channel accepted");
		b = new Socket("127.0.0.1", ports.get(1));
		proxy.await("Connection to channel accepted");
	}

	@AfterAll
	public static void stop() throws Exception {
		a.close();
		b.close();
		proxy.close();
	}

	@Test
	public void bbsPrintsTheVersionLines() throws Exception {
		proxy.type("bbs");
		// await resumes after its previous match, so these lines must print in this order.
		for(String line : new String[] {"=========BungeeBankSync==========", "Author: PluginAuthor", "Version: 1.0.0", "Support: https://chat.example/support"}) {
			assertEquals(line, proxy.await(line));
		}
	}

	/**
	 * Each row holds the command, the console reply, and the word each connected backend should
	 * then receive. receive reads exactly the word's length in bytes.
	 */
	@ParameterizedTest
	@CsvSource({"bbs_reload, Sending reload to all servers, Reload", "bbs_restart, Sending restart to all servers!!!, Restart",
			"bbs_shutdown, Sending shutdown to all servers!!!, Shutdown", "bbs_sync, Sending sync to all servers!!!, Sync",
			"bbs_ticks, Sending TPS command to all servers!!!, TPS"})
	public void commandRepliesAndReachesEveryConnectedBackend(String command, String reply, String word) throws Exception {
		long typed = System.nanoTime();
		proxy.type(command);
		assertEquals(reply, proxy.await(reply));
		assertEquals(word, StandIn.receive(a, word.length()));
		assertEquals(word, StandIn.receive(b, word.length()));
		// 1000000000 ns is one second. If b's word arrives sooner after typing, the test fails.
		assertTrue(System.nanoTime() - typed >= 1000000000L, "safeSyncInterval (1 second) passes between a and b");
	}

	@Test
	public void reloadFromAPlayerIsRefusedAndSendsNothing() throws Exception {
		// The @alex prefix makes the proxy run the command as player alex, and replies to alex
		// print with the prefix 'to alex: '.
		proxy.type("@alex bbs_reload");
		proxy.await("to alex: Can only be issued in console. Use /nbs reload");
		// A stray Reload reaching a or b would make these four-byte reads return 'Relo' instead of
		// 'Sync'.
		proxy.type("bbs_sync");
		assertEquals("Sync", StandIn.receive(a, 4));
		assertEquals("Sync", StandIn.receive(b, 4));
	}

	@Test
	public void syncAndReloadAreRelayedToTheOthersOnlyAndTpsIsLogged() throws Exception {
		long sent = System.nanoTime();
		StandIn.send(a, "Sync");
		assertEquals("Sync", StandIn.receive(b, 4));
		assertTrue(System.nanoTime() - sent >= 1000000000L, "safeSyncInterval (1 second) passes after the sender's turn");
		StandIn.send(b, "Reload");
		assertEquals("Reload", StandIn.receive(a, 6));
		// The TPS report is expected only in the proxy log, so the check is made on the console
		// line.
		StandIn.send(b, "TPS 19.9");
		proxy.await("Message received from 127.0.0.1: TPS 19.9");
		proxy.type("bbs_ticks");
		// Reading exactly TPS here also shows that a's earlier Sync was not echoed back to a. The
		// read on b likewise shows that b's Reload did not come back as 'Rel'.
		assertEquals("TPS", StandIn.receive(a, 3));
		assertEquals("TPS", StandIn.receive(b, 3));
	}

	// a null daemon fails the test should a command go past its permission check
	@Test
	public void withoutPermissionNoCommandRepliesOrSends() {
		List<String> replies = new ArrayList<String>();
		// hasPermission answers false, and every other call on the sender is recorded by method
		// name.
		CommandSender guest = (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CommandSender.class},
				(self, method, args) -> method.getName().equals("hasPermission") ? false : replies.add(method.getName()));
		for(Command command : new Command[] {new BBS(null), new BBS_Reload(null), new BBS_Restart(null), new BBS_Shutdown(null), new BBS_Sync(null), new BBS_Ticks(null)}) {
			command.execute(guest, new String[0]);
		}
		// An empty list means the sender was asked nothing but hasPermission: no message and no
		// name lookup.
		assertEquals(List.of(), replies);
	}
}

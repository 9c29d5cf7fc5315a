/*
 * Tests the plugin's Discord notifications. Before each test a StandInWebhook HTTP process is
 * started, then start launches a StandInProxy whose config.yml enables Discord and points it at
 * that process. The tests check the lines the webhook process prints for each post it gets. start
 * applies its base text replacements first and then the test's own pairs. After each test the
 * backend socket, the proxy and the webhook are closed in that order.
 */
package teltaria.teltaria;

import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// the proxy with one backend, posting to the webhook stand-in
public class NotifyTest {
	@TempDir
	Path dir;
	String hookUrl;
	StandIn webhook;
	StandIn proxy;
	Socket backend;

	@BeforeEach
	public void startWebhook() throws Exception {
		int hookPort = StandIn.freePort();
		hookUrl = "http://127.0.0.1:" + hookPort + "/hook";
		webhook = new StandIn("StandInWebhook", "" + hookPort);
		// Waiting for this line ensures the HTTP server is bound before the plugin can post.
		webhook.await("Webhook listening");
	}

	// Discord enabled, posting to hookUrl as Bot, with these pairs of text to replace
	public void start(String... changes) throws Exception {
		// The pairs are replaced as literal text, and String.replace changes every match. So
		// 'enabled: false' becomes 'enabled: true' wherever it appears in the default file.
		List<String> all = new ArrayList<String>(List.of("enabled: false", "enabled: true", "webhookURL: ''", "webhookURL: " + hookUrl,
				"webhookImage: ''", "webhookImage: http://127.0.0.1/bot.png", "webhookUser: TeltaRia", "webhookUser: Bot"));
		all.addAll(List.of(changes));
		int port = StandIn.freePort();
		StandIn.config(dir, List.of(port), all.toArray(new String[0]));
		proxy = StandIn.proxy(dir, "lobby=127.0.0.1:25566");
		// The backend connects only after this line, once the plugin has been enabled.
		proxy.await("Enabled plugin TeltaRia");
		backend = new Socket("127.0.0.1", port);
	}

	@AfterEach
	public void stop() throws Exception {
		backend.close();
		proxy.close();
		webhook.close();
	}

	@Test
	public void plainPostsOnEnableConnectSyncAndDisable() throws Exception {
		start();
		webhook.await("message from Bot (http://127.0.0.1/bot.png): TeltaRia 1.0.0 enabled");
		webhook.await("message from Bot (http://127.0.0.1/bot.png): Connection to channel accepted");
		proxy.type("bbs_sync");
		assertEquals("Sync", StandIn.receive(backend, 4));
		webhook.await("message from Bot (http://127.0.0.1/bot.png): Sending Sync command to 127.0.0.1");
		proxy.type("end");
		webhook.await("message from Bot (http://127.0.0.1/bot.png): TeltaRia 1.0.0 disabled");
	}

	@Test
	public void embeddedPostsCarryOneEmbedEach() throws Exception {
		start("webhookEmbedded: false", "webhookEmbedded: true");
		webhook.await("embed by Bot (http://127.0.0.1/bot.png): TeltaRia 1.0.0 enabled");
		webhook.await("embed by Bot (http://127.0.0.1/bot.png): Connection to channel accepted");
		// Exactly one line ending in 'enabled' means the enable notice was posted once, as an
		// embed and not also as plain content.
		assertEquals(1, webhook.lines.stream().filter(line -> line.endsWith("enabled")).count());
		assertFalse(webhook.printed("message from"));
	}

	@Test
	public void notifySyncFalseLogsTheSendButPostsNothing() throws Exception {
		start("notifySync: true", "notifySync: false");
		// Waiting on the webhook first shows that posting works at all, so the later absence of
		// the sync post means something.
		webhook.await("Connection to channel accepted");
		proxy.type("bbs_sync");
		assertEquals("Sync", StandIn.receive(backend, 4));
		proxy.await("Sending Sync command to 127.0.0.1");
		proxy.type("end");
		// Waiting for the disable post gives any sync post time to be printed before the check
		// below.
		webhook.await("TeltaRia 1.0.0 disabled");
		assertFalse(webhook.printed("Sending Sync"));
	}

	@Test
	public void extendedFalseHidesExtendedMessages() throws Exception {
		start("extended: true", "extended: false");
		// Checked right after the plugin is enabled, so this relies on the listener lines being
		// printed during enable.
		assertFalse(proxy.printed("Creating server for"));
		assertTrue(proxy.printed("Servers are listening.."));
	}

	@Test
	public void unreachableWebhookIsLoggedAndTheCommandStillGoesOut() throws Exception {
		// This port was free a moment ago and nothing listens on it, so the post fails to connect.
		hookUrl = "http://127.0.0.1:" + StandIn.freePort() + "/hook";
		start();
		proxy.await("Connection to channel accepted");
		proxy.type("bbs_sync");
		assertEquals("Sync", StandIn.receive(backend, 4));
		// The failure line is awaited after the backend already got Sync, so a failing post must
		// not hold back the command.
		proxy.await("Failed to send data to webhook. Check config.");
	}
}

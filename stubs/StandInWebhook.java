// Stand-in for Discord's webhook service, which cannot be reached here: it is not Discord.
// An HTTP server on 127.0.0.1 that takes webhook POSTs on any path, prints each message it is
// sent (the content, or each embed's author and description) and answers 204 as the service does.
// Usage: java StandInWebhook PORT
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

public class StandInWebhook {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			JsonObject message = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
			if(message.has("content")) {
				System.out.println("message from " + text(message, "username") + " (" + text(message, "avatar_url") + "): " + text(message, "content"));
			}
			if(message.has("embeds")) {
				for(JsonElement embed : message.getAsJsonArray("embeds")) {
					JsonObject author = embed.getAsJsonObject().getAsJsonObject("author");
					System.out.println("embed by " + text(author, "name") + " (" + text(author, "icon_url") + "): " + text(embed.getAsJsonObject(), "description"));
				}
			}
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Webhook listening on http://127.0.0.1:" + args[0] + "/");
	}

	public static String text(JsonObject json, String key) {
		return json != null && json.has(key) ? json.get(key).getAsString() : "";
	}
}

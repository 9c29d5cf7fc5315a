/*
 * Builds a Discord webhook message as JSON and posts it over HTTP. Callers set the username and
 * avatar, set content and add EmbedObjects, then call execute, which turns the set fields into one
 * JSON body and posts it. The JSON keys are written only for non-empty values, through the shared
 * put helper that EmbedObject also uses.
 */
package teltaria.teltaria;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class DiscordWebhook {

	public String url;
	public String content;
	public String username;
	public String avatarUrl;
	public JsonArray embeds = new JsonArray();

	public DiscordWebhook(String url) {
		this.url = url;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void addEmbed(EmbedObject embed) {
		embeds.add(embed.json);
	}

	// POSTs the message as JSON; content and embeds go with this call only
	public void execute() throws IOException {
		JsonObject json = new JsonObject();
		put(json, "content", content);
		put(json, "username", username);
		put(json, "avatar_url", avatarUrl);
		// An empty array is left out, so a message with content only carries no embeds key.
		if(embeds.size() > 0) {
			json.add("embeds", embeds);
		}
		// These are cleared before the connection opens, so a post that throws still drops this
		// message's content and embeds. Username and avatar stay for later calls.
		content = null;
		embeds = new JsonArray();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setRequestProperty("User-Agent", "TeltaRia");
		// Must be set before getOutputStream, or the request body cannot be written.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		// throws IOException when the webhook answers with an error
		connection.getInputStream().close();
		connection.disconnect();
	}

	// Discord refuses empty strings, so those are left out
	public static void put(JsonObject json, String key, String value) {
		if(value != null && !value.isEmpty()) {
			json.addProperty(key, value);
		}
	}

	public static class EmbedObject {
		public JsonObject json = new JsonObject();

		public void setAuthor(String name, String url, String iconUrl) {
			JsonObject author = new JsonObject();
			put(author, "name", name);
			put(author, "url", url);
			put(author, "icon_url", iconUrl);
			// JsonObject.add replaces an existing key, so a second call swaps the whole author
			// object.
			json.add("author", author);
		}

		public void setDescription(String description) {
			put(json, "description", description);
		}

		public void setColor(Color color) {
			// getRGB packs alpha into the top byte, and the mask keeps only the 24-bit colour. For
			// example, opaque red 0xFFFF0000 becomes 0xFF0000, which is 16711680.
			json.addProperty("color", color.getRGB() & 0xFFFFFF);
		}
	}

}

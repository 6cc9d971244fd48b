/*
 * Stand-in for the two services the app talks to and that cannot be had here: the bot service
 * (http://ai.android.botservice.example/ai/ai.pl) and the rating receiver
 * (http://<app name>.android.talkbot.example/android/rating/talking.pl). It is not the real bot,
 * only a small one that answers from what it is sent.
 *
 * Start it alone with: java stubs/BotService.java <port>
 * The app reaches it through the JVM's proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>
 *
 * The bot answers voice + SEPARATOR + shown text + SEPARATOR + profile, as Main.playInputText reads
 * it; a function answer KC_FUNCTION<n> or KC_FUNCTION<n>|||<text> stands in the voice part. The
 * profile ("messages=<n>;name=<name>") comes back with the user's next message.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BotService {
	private static final String SEPARATOR = "PROFILEPROFILEPROFILEPROFILE";
	private static final Pattern NAME = Pattern.compile("my name is (\\w+)", Pattern.CASE_INSENSITIVE);

	/** Every message the bot got: id, profile and text. */
	public final List<Map<String, String>> messages = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Every rating received: type, rating, text and app_name. */
	public final List<Map<String, String>> ratings = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final HttpServer server;

	private BotService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ai/ai.pl", exchange -> {
			Map<String, String> query = query(exchange);
			messages.add(query);
			answer(exchange, reply(query.getOrDefault("text", ""), query.getOrDefault("profile", "")));
		});
		server.createContext("/android/rating/talking.pl", exchange -> {
			Map<String, String> query = query(exchange);
			Map<String, String> rating = new LinkedHashMap<String, String>();
			for (String key : new String[] { "type", "rating", "text", "app_name" }) {
				rating.put(key, query.get(key));
			}
			ratings.add(rating);
			System.out.println("rating " + rating);
			answer(exchange, "OK");
		});
		server.start();
	}

	public static BotService start(int port) throws IOException {
		return new BotService(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The bot: answers the text, given what the profile knows of the user. */
	static String reply(String text, String profile) {
		Map<String, String> known = new LinkedHashMap<String, String>();
		for (String pair : profile.split(";")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				known.put(pair.substring(0, equals), pair.substring(equals + 1));
			}
		}
		known.put("messages", String.valueOf(Integer.parseInt(known.getOrDefault("messages", "0")) + 1));
		String said = text.trim();
		String lower = said.toLowerCase(Locale.ROOT);
		String name = known.get("name");
		String voice;
		String shown = null;
		Matcher naming = NAME.matcher(said);
		if (naming.find()) {
			known.put("name", naming.group(1));
			voice = "Nice to meet you, " + naming.group(1) + "!";
			shown = voice + " :-)";
		} else if (lower.matches("(hi|hello|hey)\\b.*")) {
			voice = name == null ? "Hi! I am Jenna. What is your name?" : "Hi " + name + "! Nice to see you again.";
		} else if (lower.contains("joke")) {
			voice = "KC_FUNCTION102";
		} else if (lower.contains("question") || lower.contains("quiz")) {
			voice = "KC_FUNCTION101";
		} else if (lower.contains("pick-up") || lower.contains("pickup") || lower.contains("pick up")) {
			voice = "KC_FUNCTION103";
		} else if (lower.contains("video")) {
			voice = "KC_FUNCTION104";
		} else if (lower.contains("search") || lower.contains("google")) {
			voice = "KC_FUNCTION105";
		} else if (lower.contains("jump")) {
			voice = "KC_FUNCTION4";
		} else if (lower.matches(".*\\b(stupid|dumb|ugly)\\b.*")) {
			voice = "KC_FUNCTION3|||Don't be rude" + (name == null ? "!" : ", " + name + "!");
		} else {
			// turns the user's words back into a question; the shown text quotes them as said
			voice = "Why do you say " + reflect(lower) + "?";
			shown = "Why do you say \"" + said + "\"?";
		}
		StringBuilder newProfile = new StringBuilder();
		for (Map.Entry<String, String> entry : known.entrySet()) {
			newProfile.append(newProfile.length() == 0 ? "" : ";").append(entry.getKey()).append('=').append(entry.getValue());
		}
		return voice + SEPARATOR + (shown == null ? voice : shown) + SEPARATOR + newProfile;
	}

	private static String reflect(String said) {
		StringBuilder reflected = new StringBuilder();
		for (String word : said.replaceAll("[.!?]+$", "").split("\\s+")) {
			switch (word) {
				case "i": word = "you"; break;
				case "me": word = "you"; break;
				case "my": word = "your"; break;
				case "am": word = "are"; break;
				case "you": word = "I"; break;
				case "your": word = "my"; break;
			}
			reflected.append(reflected.length() == 0 ? "" : " ").append(word);
		}
		return reflected.toString();
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new LinkedHashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		BotService service = start(Integer.parseInt(args[0]));
		System.out.println("Bot service stand-in listening on 127.0.0.1:" + service.port());
	}
}

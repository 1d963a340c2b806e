package rankingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's ranking server, which can't be had here: a small HTTP server on this
 * machine that keeps the entries in memory. GET /ranking/set?id=&name=&score= keeps a player's
 * entry; GET /ranking/get answers one "name TAB score" line an entry, best first.
 * Run: java -cp target/classes rankingserver.RankingServer [port]
 */
public class RankingServer {
	private final HttpServer server;
	private final Map<String, Object[]> entries = new ConcurrentHashMap<>();	// id -> {name, score}

	public RankingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ranking/set", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			entries.put(query.get("id"), new Object[] { query.get("name"), Integer.parseInt(query.get("score")) });
			answer(exchange, "ok\n");
		});
		server.createContext("/ranking/get", exchange -> {
			StringBuilder sb = new StringBuilder();
			entries.values().stream()
					.sorted((a, b) -> (Integer) b[1] - (Integer) a[1])
					.forEach(e -> sb.append(e[0]).append('\t').append(e[1]).append('\n'));
			answer(exchange, sb.toString());
		});
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		RankingServer rankingServer = new RankingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		rankingServer.start();
		System.out.println("Ranking stand-in listening on 127.0.0.1:" + rankingServer.getPort());
	}
}

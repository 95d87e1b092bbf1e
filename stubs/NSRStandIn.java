// Stand-in for the NNDC NSR web service: serves the exch_tbl records of stubs/nsr.sql on 127.0.0.1 (run: java stubs/NSRStandIn.java [port] [script]).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NSRStandIn {
	// One ('keyno', 'line_text') tuple of an INSERT, with '' as the escaped quote.
	static final Pattern ROW = Pattern.compile("\\(\\s*'((?:[^']|'')*)'\\s*,\\s*'((?:[^']|'')*)'\\s*\\)");

	public static void main(String[] args) throws IOException {
		int port = 8088;
		if (args.length > 0) port = Integer.parseInt(args[0]);
		Path script = Path.of("stubs/nsr.sql");
		if (args.length > 1) script = Path.of(args[1]);
		Map<String, List<String>> records = readRecords(Files.readAllLines(script, StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> answer(ex, records));
		server.start();
		System.out.println("NSR stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ with " + records.keySet() + " from " + script);
	}

	// Rows grouped by upper-cased keyno, lines kept in script order.
	static Map<String, List<String>> readRecords(List<String> sql) {
		StringBuilder text = new StringBuilder();
		for (String line : sql) {
			if (!line.trim().startsWith("--")) text.append(line).append('\n');
		}
		Map<String, List<String>> records = new LinkedHashMap<>();
		Matcher m = ROW.matcher(text);
		while (m.find()) {
			String keyno = m.group(1).replace("''", "'").trim().toUpperCase();
			records.computeIfAbsent(keyno, k -> new ArrayList<>()).add(m.group(2).replace("''", "'"));
		}
		return records;
	}

	// KeyNumberSearchServlet?key=..&output-format=exchange and ?search-type=keynumber&key=.. give the known records, each in <pre>.
	static void answer(HttpExchange ex, Map<String, List<String>> records) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, List<String>> query = parseQuery(ex.getRequestURI().getRawQuery());
		boolean servlet = path.endsWith("/KeyNumberSearchServlet");
		boolean keySearch = path.endsWith("/") && query.getOrDefault("search-type", List.of()).contains("keynumber");
		String format = query.getOrDefault("output-format", List.of("exchange")).get(0);
		if (!servlet && !keySearch) {
			send(ex, 404, "<html><body>Not found: " + path + "</body></html>\n");
			return;
		}
		if (!format.equals("exchange")) {
			send(ex, 400, "<html><body>Only output-format=exchange is served here</body></html>\n");
			return;
		}
		StringBuilder page = new StringBuilder("<html><body>\n");
		int found = 0;
		for (String key : new LinkedHashSet<>(query.getOrDefault("key", List.of()))) {
			List<String> lines = records.get(key.trim().toUpperCase());
			if (lines == null) continue;
			found++;
			page.append("<pre>\n");
			for (String line : lines) {
				page.append(escapeTag(line)).append('\n');
			}
			page.append("</pre>\n");
		}
		page.append("</body></html>\n");
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + found + " record(s)");
		send(ex, 200, page.toString());
	}

	static Map<String, List<String>> parseQuery(String rawQuery) {
		Map<String, List<String>> query = new LinkedHashMap<>();
		if (rawQuery == null) return query;
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = pair;
			String value = "";
			if (eq >= 0) {
				name = pair.substring(0, eq);
				value = pair.substring(eq + 1);
			}
			name = URLDecoder.decode(name, StandardCharsets.UTF_8);
			value = URLDecoder.decode(value, StandardCharsets.UTF_8);
			query.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}
		return query;
	}

	// Only the leading tag is escaped, as BaseNSR's JDBC path does.
	static String escapeTag(String line) {
		int p = line.indexOf('>');
		if (!line.startsWith("<") || p < 0) return line;
		return line.substring(0, p + 1).replace("<", "&lt;").replace(">", "&gt;") + line.substring(p + 1);
	}

	static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}

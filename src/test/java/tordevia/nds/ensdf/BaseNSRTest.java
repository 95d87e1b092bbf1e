/*
 * Exercises BaseNSR's record fetching, parsing and URL mapping against a loopback HTTP server,
 * started once for the class, and an in-memory H2 database loaded from stubs/nsr.sql. startServer
 * sets the nsr.url system property that BaseNSR.NSR_URL is read from, so it has to run before
 * BaseNSR is first used; its assertion fails the class otherwise. The server answers with one
 * <pre> block per known key and stores the raw query in lastQuery for the web test to check.
 * Parsed records are compared as maps keyed by field names such as KEYNUMBER, AUTHORS, TITLE and
 * DOI.
 */
package tordevia.nds.ensdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseNSRTest {
	static HttpServer server;
	/**
	 * Holds the query string of the latest request, so a test can check what BaseNSR sent.
	 */
	static String lastQuery;
	/**
	 * The records use escaped tags, as in the exchange format inside HTML.
	 */
	static final Map<String, String> RECORDS = Map.of(
		"2021WA16", "&lt;KEYNO   &gt;2021WA16\n&lt;AUTHORS &gt;M.Wang, W.J.Huang, F.G.Kondev, G.Audi, S.Naimi\n"
			+ "&lt;TITLE   &gt;The AME 2020 atomic mass evaluation (II). Tables, graphs and references\n&lt;DOI     &gt;10.1088/1674-1137/abddaf\n",
		"2012WA38", "&lt;KEYNO   &gt;2012WA38\n&lt;DOI     &gt;10.1088/1674-1137/36/12/003\n");

	@BeforeAll
	static void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/nsr/KeyNumberSearchServlet", ex -> {
			lastQuery = ex.getRequestURI().getQuery();
			StringBuilder page = new StringBuilder("<html><body>\n");
			// Every key= parameter is looked up, and any other parameter is ignored.
			for (String p : lastQuery.split("&")) {
				String rec = null;
				// An unknown key adds no block, so the page simply lacks that record.
				if (p.startsWith("key=")) rec = RECORDS.get(p.substring(4));
				if (rec != null) page.append("<pre>\n").append(rec).append("</pre>\n");
			}
			byte[] b = page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		});
		server.start();
		// BaseNSR reads nsr.url once, so it must be set before the class is first used.
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/nsr/";
		System.setProperty("nsr.url", url);
		assertEquals(url, BaseNSR.NSR_URL, "BaseNSR was loaded before nsr.url was set");
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@Test
	void jdbcPathReadsRecordsOfTheStubScript(@TempDir Path dir) throws Exception {
		Path login = dir.resolve("nsr-login.txt");
		// This path is resolved against the working directory, so the test expects to run from the
		// project root.
		String script = Path.of("stubs", "nsr.sql").toAbsolutePath().toString();
		// one more record whose title goes on in an untagged line
		String more = "\\;INSERT INTO exch_tbl VALUES ('2003AU02', '<KEYNO   >2003AU02'), ('2003AU02', '<TITLE   >The AME2003'), ('2003AU02', ' atomic mass evaluation')";
		// In an H2 URL, a ';' inside INIT must be written "\;", and here it chains an extra INSERT
		// after the script is run.
		Files.writeString(login, "driver = org.h2.Driver\nurl = jdbc:h2:mem:nsr;INIT=RUNSCRIPT FROM '" + script + "'" + more + "\nuser = sa\npassword =\n");
		Vector<Vector<String>> nsrs = BaseNSR.downloadNSRsByKeynumbersV_JDBC(new Vector<>(List.of("2021KO07", "1999XX99", "2003AU02")), login.toString(), true);
		// Of the three keys asked for, 1999XX99 has no rows, so only two records come back.
		assertEquals(2, nsrs.size());
		// The untagged line " atomic mass evaluation" is appended to the TITLE, and its leading
		// space keeps the words apart.
		assertEquals("The AME2003 atomic mass evaluation", BaseNSR.parseNSR(nsrs.get(1)).get("TITLE"));
		Vector<String> nsr = nsrs.get(0);
		// JDBC rows are wrapped in <pre> … </pre> with escaped tags, the same shape the web path
		// returns.
		assertEquals(List.of("<pre>", "&lt;KEYNO   &gt;2021KO07"), nsr.subList(0, 2));
		assertEquals("</pre>", nsr.lastElement());
		HashMap<String, String> f = BaseNSR.parseNSR(nsr);
		assertEquals("2021KO07", f.get("KEYNUMBER"));
		assertEquals("F.G.Kondev, M.Wang, W.J.Huang, S.Naimi, G.Audi", f.get("AUTHORS"));
		assertEquals("The NUBASE2020 evaluation of nuclear physics properties", f.get("TITLE"));
		assertEquals("10.1088/1674-1137/abddae", f.get("DOI"));
	}

	@Test
	void webPathGivesFoundRecordsAndReportsTheRest() throws Exception {
		Vector<Vector<String>> nsrs = BaseNSR.downloadNSRsByKeynumbersV(new Vector<>(List.of("2021WA16", "2012WA38", "1999XX99")));
		// The keys are sent in the given order as repeated key= parameters, followed by
		// output-format=exchange.
		assertEquals("key=2021WA16&key=2012WA38&key=1999XX99&output-format=exchange", lastQuery);
		// Keys the page did not return are left in the static list nomatchKeynos.
		assertEquals(List.of("1999XX99"), BaseNSR.nomatchKeynos);
		Map<String, HashMap<String, String>> byKey = new HashMap<>();
		for (Vector<String> nsr : nsrs) {
			HashMap<String, String> f = BaseNSR.parseNSR(nsr);
			byKey.put(f.get("KEYNUMBER"), f);
		}
		assertEquals(Set.of("2021WA16", "2012WA38"), byKey.keySet());
		HashMap<String, String> f = byKey.get("2021WA16");
		assertEquals("M.Wang, W.J.Huang, F.G.Kondev, G.Audi, S.Naimi", f.get("AUTHORS"));
		assertEquals("The AME 2020 atomic mass evaluation (II). Tables, graphs and references", f.get("TITLE"));
		assertEquals("10.1088/1674-1137/abddaf", f.get("DOI"));
	}

	@Test
	void oldURLFormsMapOntoServletsUnderTheBase() {
		String b = BaseNSR.NSR_URL;
		// Each old link letter maps to its own servlet form: ",X" to the exchange query, ",b" to a
		// redirect, and ",H" to a key-number search.
		assertEquals(b + "KeyNumberSearchServlet?key=2012WA38&output-format=exchange", BaseNSR.convertToNewURL2024(b + "?2012WA38,X"));
		assertEquals(b + "?search-type=keynumber&key=2012WA38&redirect=true", BaseNSR.convertToNewURL2024(b + "nsrlink.jsp?2012WA38,b"));
		assertEquals(b + "?search-type=keynumber&key=2012WA38", BaseNSR.convertToNewURL2024(b + "knum_act.jsp?2012WA38,H"));
		// Keys that are not 8 characters long leave the batch query.
		assertEquals(b + "KeyNumberSearchServlet?key=2021WA16&key=2012WA38&output-format=exchange",
			BaseNSR.convertToNewURL2024(b + "knum_act.jsp?ofrml=Exchange&keylst=2021WA16%0D%0A12AB%0D%0A2012WA38%0D%0A&getkl=Search"));
		// An unrecognised letter, or no query at all, gives the bare base URL.
		assertEquals(b, BaseNSR.convertToNewURL2024(b + "?2012WA38,Q"));
		assertEquals(b, BaseNSR.convertToNewURL2024(b));
		// A URL that is not under NSR_URL is returned unchanged.
		assertEquals("https://example.org/nsr/?2012WA38,X", BaseNSR.convertToNewURL2024("https://example.org/nsr/?2012WA38,X"));
		// NSRLinkManager with 'Z' yields the same redirect form as ",b".
		assertEquals(b + "?search-type=keynumber&key=2012WA38&redirect=true", BaseNSR.NSRLinkManager("2012WA38", 'Z'));
	}

	@Test
	void outputsMapSplitsRecordsAndKeysThemByKeyno() {
		// The first key is lower case and is upper-cased for the map key, though the line itself
		// stays as sent.
		String page = "<html>\n<pre>\n&lt;KEYNO   &gt;2021wa16\n&lt;DOI     &gt;a\n</pre>\n<pre>\n&lt;KEYNO   &gt;2012WA38\n&lt;DOI     &gt;b\n\n"
			+ "&lt;KEYNO   &gt;2012WA38\n&lt;DOI     &gt;c\n</pre>\n</html>\n";
		HashMap<String, Vector<String>> m = BaseNSR.makeNSROutputsMap(new InputStreamReader(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8))));
		assertEquals(Set.of("2021WA16", "2012WA38"), m.keySet());
		assertEquals(List.of("<pre>", "&lt;KEYNO   &gt;2021wa16", "&lt;DOI     &gt;a", "</pre>"), m.get("2021WA16"));
		// A blank line also ends a record, and a later record with the same key replaces it.
		assertEquals("&lt;DOI     &gt;c", m.get("2012WA38").get(2));
		// From a plain string with CRLF line ends, the blank line does not split the record, tags
		// stay raw, and <pre> and </pre> are still added.
		HashMap<String, Vector<String>> t = BaseNSR.makeNSROutputsMap("<KEYNO   >2017AU03\r\n\r\n<TITLE   >Why?\r\n");
		assertEquals(Map.of("2017AU03", List.of("<pre>", "<KEYNO   >2017AU03", "<TITLE   >Why?", "</pre>")), t);
	}

	@Test
	void escapedAndRawTagsGiveTheSameFields() throws Exception {
		// The indented line continues TITLE, the repeated SELECTRS values are joined with "$$$",
		// REFRENCE becomes REFERENCE, and the unknown XYZ tag is dropped.
		Vector<String> xml = new Vector<>(List.of("<pre>", "&lt;KEYNO   &gt;2012AU07", "&lt;TITLE   &gt;The NUBASE2012 evaluation", " of nuclear properties",
			"&lt;SELECTRS&gt;A", "&lt;SELECTRS&gt;B", "&lt;REFRENCE&gt;Chin.Phys.C 36, 1157 (2012)", "&lt;XYZ     &gt;dropped",
			"&lt;DOI     &gt;10.1088/1674-1137/36/12/001", "</pre>"));
		HashMap<String, String> x = BaseNSR.parseNSR(xml);
		assertEquals(Map.of("KEYNUMBER", "2012AU07", "TITLE", "The NUBASE2012 evaluation of nuclear properties", "SELECTORS", "A$$$B",
			"REFERENCE", "Chin.Phys.C 36, 1157 (2012)", "DOI", "10.1088/1674-1137/36/12/001"), x);
		assertEquals(x, BaseNSR.parseNSRasXML(xml));
		// Raw tags, cut out without "<pre>" and "</pre>": the last field must still be kept.
		Vector<String> text = BaseNSR.parseNSRExchangeOutput(String.join("\n", xml).replace("&lt;", "<").replace("&gt;", ">"));
		// These are the ten lines above without <pre> and </pre>.
		assertEquals(8, text.size());
		assertEquals(x, BaseNSR.parseNSR(text));
		assertEquals(x, BaseNSR.parseNSRasText(text));
	}
}

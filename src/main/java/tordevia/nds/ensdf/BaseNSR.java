/*
 * Fetches bibliographic records by key number, either from a web service over HTTP or from a
 * database over JDBC, and turns each record into a map of named fields. Web requests are first
 * built in a legacy query form and then passed through convertToNewURL2024 before they are sent.
 * Batched downloads split the input into groups of 100, and makeNSROutputsMap cuts each response
 * into records keyed by upper-case key number, each wrapped in "<pre>" and "</pre>" lines.
 * parseNSR then chooses parseNSRasXML for records whose tags are escaped as "&lt;"/"&gt;", or
 * parseNSRasText for raw tags. The static fields are shared by every caller: con holds the JDBC
 * connection, and nomatchKeynos gathers key numbers that the batched web downloads did not find.
 */
package tordevia.nds.ensdf;

import tordevia.nds.util.Str;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Vector;

public class BaseNSR {
	
    /**
     * When true, the download methods that time themselves print their elapsed time in seconds to
     * standard output.
     */
    public static boolean verbose = false;
	/** Base URL of the NSR web service, read once from the system property nsr.url. */
	public static final String NSR_URL = System.getProperty("nsr.url", "https://www.nndc.bnl.gov/nsr/");

	/**
	 * Shared across calls. Each successful initDatabase replaces it, and
	 * downloadNSRsByKeynumbersV_JDBC closes it when its downloads are done.
	 */
	protected static Connection con;  
	/**
	 * Holds upper-case, trimmed key numbers that a batched web download asked for but did not get
	 * back, with no duplicates. The two batched entry points clear it first and print it at the
	 * end. If a batch returns no records at all, its key numbers are not added.
	 */
	protected static Vector<String> nomatchKeynos = new Vector<String>();

	/**
	 * Reads a key=value login file and opens the shared connection, returning a Statement on it,
	 * or null on any failure. Each line is split at its first "=" only and the name is
	 * upper-cased, so a value may itself contain "=". For example, "Db_Url = jdbc:x?a=b" gives the
	 * name "DB_URL" and the value "jdbc:x?a=b". Names are matched by substring, with DRIVER tested
	 * before URL, and the first non-empty value found for the driver, URL or user is kept.
	 */
	protected static Statement initDatabase(String loginFileName, boolean isSilent){
		Statement stmt = null;
		String url = "";
		String usr = "";
		String pwd = "";
		String driver = "";
		try {
			File f = new File(loginFileName);
			if(!isSilent){
				System.out.println("Reading login information for connecting to NSR database...");
				System.out.println("   file: "+f.getAbsolutePath());
			}

			Vector<String> lines = null;
			lines = Str.readFile(f);

			String line;
			String[] params = new String[3];
			String parName = "";
			String parValue = "";
			for(int i=0; i<lines.size(); i++){
				line = lines.get(i);
				params = Str.trimArray(line.split("=", 2));
				if(params.length >= 2){
					parName = params[0].toUpperCase().trim();
					parValue = params[1].trim();
					if(parName.contains("DRIVER") && driver.length()==0){
						driver = parValue; 
					}else if(parName.contains("URL") && url.length()==0){
						url = parValue;
					}else if((parName.contains("LOGIN") || parName.contains("USER")) && usr.length()==0){
						usr = parValue;
					}else if(parName.contains("PASS") || pwd.length()==0){
						pwd = parValue;
					}
					if(!isSilent){
						// Values of names containing PASS are echoed as asterisks, so the password
						// is not printed.
						System.out.println(String.format("%20s%3s%s", parName, " = ", parName.contains("PASS") ? "********" : parValue));
					}
				}
			}
		} catch (Exception e) {
			if(!isSilent){
				System.out.println("Error reading the login file of NSR database properties");
				e.printStackTrace();
			}	
			return null;
		}

		try{
			if(!isSilent){
				System.out.println("Initializing connection to NSR database...");
			}
			// Loading the driver class lets DriverManager find it for the URL. An empty or unknown
			// driver name throws here, and the method returns null.
			Class.forName(driver).newInstance();     
			con = DriverManager.getConnection(url,usr,pwd);         
			stmt = con.createStatement();
			if(!isSilent){
				System.out.println("Connection successful!");
			}
		} catch(SQLException se){
			// Execution falls through to return stmt, which is still null because it is assigned
			// last, so an SQL failure also yields null even though con may already hold the new
			// connection.
			if(!isSilent){
				System.out.println("Error initializing connection to NSR database");
				se.printStackTrace();
			}	
		} catch(Exception e){
			if(!isSilent){
				System.out.println("Error initializing connection to nsr database");
				e.printStackTrace();
			}
			return null;
		}
		return stmt;
	}


    /**
     * Follows HTTP 301 and 302 redirects one hop at a time by reading the Location header, with
     * automatic following turned off so that each hop is seen. It returns the first URL that
     * answers with neither code. The input stream is requested before the status code, so an error
     * status raises IOException to the caller instead of returning.
     */
    public static String getFinalURL(String url) throws IOException {
        HttpURLConnection con = null;
        con = (HttpURLConnection) new URL(url).openConnection();
        con.setInstanceFollowRedirects(false);
        con.connect();
        con.getInputStream();
        if (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || 
        		con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
            String redirectUrl = con.getHeaderField("Location");
            return getFinalURL(redirectUrl);
          }
          return url;
      }
    
	/**
	 * Downloads one record through a single web request. The legacy URL NSR_URL + "?" + keynumber
	 * + ",X" is rewritten by convertToNewURL2024; for "2012WA38" it becomes NSR_URL +
	 * "KeyNumberSearchServlet?key=2012WA38&output-format=exchange". Lines are kept from the first
	 * one holding a KEYNO tag, up to but not including the first "</pre>" or blank line after it.
	 * Connection and parse errors are printed, not thrown.
	 */
	public static Vector<String> downloadNSRByKeynumber_NSRLink(String keynumber) throws IOException {
		long startTime = System.currentTimeMillis();
		
		String charset = "UTF-8";
		String mode = ",X";
		String url = NSR_URL + "?";
		url += keynumber + mode;
		Vector<String> nsrOutput = new Vector<String>();
		boolean reachNSRKey = false;
		try{
			url = convertToNewURL2024(url);

			URLConnection connection = null;
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("Accept-Charset", charset);
			// Both the connect and the read give up after 5000 ms, and the timeout lands in the
			// general catch below.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			InputStream response = connection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(response));	
			String str;
			nsrOutput = new Vector<String>();
			str = br.readLine();
			reachNSRKey = false;
			while(str!=null){
				if(!reachNSRKey){
					// The KEYNO tag may come escaped as "&lt;" or raw as "<", depending on the
					// output format.
					if((str.contains("&lt;")|| str.contains("<")) && str.contains("KEYNO")){
						reachNSRKey = true;
					}
				}else{
					// A record ends at its first blank line, so only the first record of the
					// response is read.
					if(str.contains("</pre>") || str.trim().isEmpty()){
						break;
					}
				}
				if(reachNSRKey && str.trim().length()>0){
					nsrOutput.addElement(str);
				}
				str = br.readLine();
			}
			br.close();	

			// No KEYNO line means no record. An empty vector is returned without the "<pre>"
			// wrapper, and callers read it as not found.
			if(nsrOutput.size()<=0){
				System.out.println("Warning: Nothing is dowloaded from NSR database for keynumber="+keynumber);	
				return nsrOutput;
			}
			// The wrapper gives the record the same shape as those built by makeNSROutputsMap and
			// by the JDBC download.
			nsrOutput.add(0, "<pre>");
			nsrOutput.add("</pre>");
		}catch (ConnectException e) {
			e.printStackTrace();
			System.out.println("*** Error: can't connect to NNDC for NSR web query");	
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("*** Error: something wrong with keynumber="+keynumber);	
		}
	    if(verbose) {
			long endTime = System.currentTimeMillis();
			float timeElapsed = (float)(endTime - startTime) / 1000.f;
			System.out.println("Time elapsed for downloading NSR by keynumber: " + String.format("%.3f", timeElapsed) + " seconds");
	    }
		return nsrOutput;
	}



	/**
	 * Sends one request per key number in input order and leaves out empty results. The returned
	 * list can therefore be shorter than the input, and its positions need not match input
	 * positions.
	 */
	public static Vector<Vector<String>> downloadNSRsByKeynumbersV_NSRLink(Vector<String> keynumbers) throws IOException {
		long startTime = System.currentTimeMillis();
		
		Vector<Vector<String>> NSRs = new Vector<Vector<String>>();
		for(int i=0; i<keynumbers.size(); i++){
			Vector<String> nsr = downloadNSRByKeynumber_NSRLink(keynumbers.get(i));
			if(nsr.size()>0){
				NSRs.add(nsr);
			}
		}


	    if(verbose) {
			long endTime = System.currentTimeMillis();
			float timeElapsed = (float)(endTime - startTime) / 1000.f;
			System.out.println("Time elapsed for downloading NSRs by keynumbers: " + String.format("%.3f", timeElapsed) + " seconds");
	    }
		return NSRs;
	}

	/**
	 * Reads records from the table exch_tbl, with one prepared query per key number, through the
	 * connection opened by initDatabase. If initDatabase returns null, the first
	 * stmt.getConnection() call throws and the method returns null; any other failure in the loop
	 * also returns null. Key numbers with no rows are left out, so the result can be shorter than
	 * the input. When every query succeeds, the Statement and the shared connection are closed.
	 */
	public static Vector<Vector<String>> downloadNSRsByKeynumbersV_JDBC(Vector<String> keynumbers, String loginFileName, boolean isSilent) throws Exception{
		Vector<Vector<String>> nsrV = new Vector<Vector<String>>();
		Statement stmt = null;
		String sql = "select line_text from exch_tbl where keyno=?";
		try{
			stmt = BaseNSR.initDatabase(loginFileName, isSilent);
		}catch(Exception e){
			System.out.println("Error initializing access to NSR database");
			if(!isSilent){
				e.printStackTrace();						
			}
		}	
		Vector<String> nsrOutput = new Vector<String>();
		ResultSet rs =null;
		String s = "";
		int p;
		String s1;
		String s2;
		try{
			for(int i=0; i<keynumbers.size(); i++){
				PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
				ps.setString(1, keynumbers.get(i));
				rs = ps.executeQuery();

				nsrOutput = new Vector<String>();
				while(rs.next()){
					s = rs.getString("line_text").stripTrailing();
					//escape "<" and ">" of the leading tag
					if(s.trim().indexOf("<")==0 && s.trim().indexOf(">")>0){
						p = s.indexOf(">");
						s1 = s.substring(0, p+1).replace("<", "&lt;").replaceAll(">", "&gt;"); 
						s2 = s.substring(p+1);
						s = s1 + s2;
					}
					// Untagged lines continue the field above, with their leading blanks; blank
					// lines are left out.
					if(s.length()>0){
						nsrOutput.add(s);
					}
				}
				// Closing the PreparedStatement also closes its ResultSet before the next key
				// number is queried.
				ps.close();
				if(nsrOutput.size()>0){
					nsrOutput.add(0, "<pre>");
					nsrOutput.add("</pre>");
					nsrV.add(nsrOutput);
				}
			}
			stmt.close();
			con.close();
			return nsrV;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}				
	}

	/**
	 * Runs a single key number through the batched web path. The batch returns the map's values,
	 * so with one key number the first element is its record, and an empty vector means it was not
	 * found.
	 */
	public static Vector<String> downloadNSRByKeynumber(String keynumber) throws IOException{
		Vector<String> inputKeynos = new Vector<String>();
		inputKeynos.add(keynumber);
		Vector<Vector<String>> temp = downloadNSRsByKeynumbersV(inputKeynos);
		if(temp.size() > 0){
			return temp.get(0);
		}else{
			return new Vector<String>();
		}
	}

	public static Vector<Vector<String>> downloadNSRsByKeynumbers(String[] keynumbers) throws IOException{
		Vector<String> keynosV = new Vector<String>();
		for(int i=0; i<keynumbers.length; i++) {
			keynosV.add(keynumbers[i]);
		}
		return downloadNSRsByKeynumbersV(keynosV);
	}

	/**
	 * Rewrites a legacy query URL that starts with NSR_URL into the current form. A URL that does
	 * not start with NSR_URL, or that equals it, is returned unchanged. Otherwise the remainder
	 * must start with "nsrlink.jsp?", "?" or "knum_act", and only the text after its first "?" is
	 * read. Any other remainder, or a single-key query that fails the checks below, yields the
	 * bare NSR_URL.
	 */
	public static String convertToNewURL2024(String oldURL) {
		String newURL = oldURL;
		String baseURL = NSR_URL;
		if(!oldURL.startsWith(baseURL)) {
			return oldURL;
		}

		String s =  oldURL.substring(baseURL.length()).trim();
		if(s.isEmpty()) return oldURL;

		newURL = baseURL;
		if(s.startsWith("nsrlink.jsp?") || s.startsWith("?") || s.startsWith("knum_act")) {
			int n = s.indexOf("?");
			s = s.substring(n+1).trim();
			String[] temp = s.split("[,]");
			// This is the single-key form "KEY,M", where the key must be 8 characters and the mode
			// 1 character. X asks for exchange output, B for a search with redirect=true, and H
			// for the same search without it; any other mode letter leaves the bare NSR_URL.
			if(temp.length==2 && temp[0].length()==8 && temp[1].length()==1) {
				String keyno = temp[0];
				String mode = temp[1].toUpperCase();
				if(mode.equals("X")) {
					newURL += "KeyNumberSearchServlet?key="+keyno+"&output-format=exchange";
				}else if(mode.equals("B")) {
					newURL += "?search-type=keynumber&key="+keyno+"&redirect=true";					
				}else if(mode.equals("H")) {
					newURL += "?search-type=keynumber&key="+keyno;										
				}
			}else if(s.contains("keylst") && s.contains("ofrml") && s.contains("getkl=Search")) {
				int n1 = s.indexOf("keylst");
				int n2 = s.indexOf("&getkl");
				// The +7 skips "keylst=". The encoded line breaks become commas, and tokens that
				// are not 8 characters long are dropped. For "2012WA38%0D%0A" the result is
				// NSR_URL + "KeyNumberSearchServlet?key=2012WA38&output-format=exchange". Dropped
				// key numbers later land in nomatchKeynos when the batch returns other records.
				s = s.substring(n1+7, n2).trim();
				s = s.replace("%0D%0A", ",");
				String[] temp1 = s.split("[,]+");
				newURL = baseURL + "KeyNumberSearchServlet?";
				for(int i=0; i<temp1.length; i++) {
					if(temp1[i].length()==8) newURL += "key="+temp1[i]+"&";
				}
				newURL += "output-format=exchange";
				return newURL;
			}
		}
		return newURL;
	}

	/**
	 * Extracts one record's lines from a whole response held in a string. It uses the same start
	 * and end rules as downloadNSRByKeynumber_NSRLink but does not add the "<pre>" wrapper.
	 * Splitting on "\n" keeps any "\r" at line ends, so a line holding only "\r" trims to empty
	 * and ends the record. Errors are swallowed and yield the lines found so far.
	 */
	public static Vector<String> parseNSRExchangeOutput(String nsrExchangeOutput) {
		Vector<String> nsrOutput = new Vector<String>();
		String line;
		boolean reachNSRKey = false;
		try {
			String[] temp = nsrExchangeOutput.split("\n");
			reachNSRKey = false;
			for(int i=0; i<temp.length; i++) {
				line = temp[i];
				if(line==null) continue;
				if(!reachNSRKey){
					if((line.contains("&lt;")|| line.contains("<")) && line.contains("KEYNO")){
						reachNSRKey = true;
					}
				}else{
					if(line.contains("</pre>") || line.trim().isEmpty()){
						return nsrOutput;
					}
				}
				if(reachNSRKey && line.trim().length()>0){
					nsrOutput.addElement(line);
				}
			}
		}catch(Exception e) {
			;
		}
		return nsrOutput;
	}

	/**
	 * Chooses a parser from the first line containing KEYNO. An escaped "&lt;" tag goes to
	 * parseNSRasXML, a raw "<KEYNO" tag goes to parseNSRasText, and a KEYNO line with neither is
	 * passed over. With no usable KEYNO line, or if the chosen parser throws, an empty map is
	 * returned.
	 */
	public static HashMap<String, String> parseNSR(Vector<String> nsrOutput) throws Exception {
		try {
			for(String line : nsrOutput) {
				if(line.contains("KEYNO")) {
					if(line.contains("&lt;")) {
						return parseNSRasXML(nsrOutput);
					}else if(line.contains("<KEYNO")) {
						return parseNSRasText(nsrOutput);						
					}
				}
			}
		}catch(Exception e) {
			;
		}
		return new HashMap<String, String>();
	}

	/**
	 * Builds a field map from a record with raw tags such as "<TITLE   >text". The keys are
	 * KEYNUMBER, HISTORY, CODEN, REFERENCE, AUTHORS, TITLE, KEYWORDS, SELECTORS and DOI; a tag
	 * matching none of them is read, but its text is not stored. Untagged lines are appended
	 * straight onto the current value with no separator. A tag seen again adds its value after
	 * "$$$", so two KEYWORDS lines with "a" and "b" give "a$$$b".
	 */
	public static HashMap<String, String> parseNSRasText(Vector<String> nsrOutput) throws Exception{
		HashMap<String, String> hm = new HashMap<String, String>();
		int size = nsrOutput.size();
		if(size<=0) return hm;

		Vector<String> tempV = new Vector<String>();
		tempV.addAll(nsrOutput);
		// The extra "</pre>" is read at index size, which the loop's "<=" reaches. It guarantees a
		// closing tag line, and so a final flush, even when the record lacks the wrapper.
		tempV.add("</pre>");

		String temp = "";
		String value = "";
		String key = "";
		String separator = "$$$";
		boolean reachNSRKey = false;
		boolean done = false;
		key = "";
		for(int i=0; i<=size; i++){
			temp = tempV.elementAt(i);
			if(!reachNSRKey){
				if(temp.contains("<KEYNO")){
					reachNSRKey = true;
				}else{
					continue;
				}
			}else{
				if(temp.contains("BibTex")) return hm;
			}
			int n1 = temp.indexOf("<");
			int n2 = temp.indexOf(">");
			// A line is a tag line when it has a "<" before a ">". Its value is the text after the
			// first ">", with line breaks removed.
			if(n1>=0 && n2>n1){
				done = true;
				// The current field is flushed only when the next tag arrives; the "</pre>" added
				// to tempV is the last such tag.
				if(key!=""){
					if(hm.containsKey(key)){
						value = hm.get(key)+separator+value;
						separator = "";
					}
					hm.put(key, value);
				}

				value = temp.substring(n2+1).replace("\n","").replace("\r","");
				if(temp.contains("KEYNO")){
					key = "KEYNUMBER";
				}else if(temp.contains("HISTORY")){
					key = "HISTORY";
				}else if(temp.contains("CODEN")){
					key = "CODEN";
				}else if(temp.contains("REFRENCE")){
					key = "REFERENCE";
				}else if(temp.contains("AUTHORS")){
					key = "AUTHORS";
				}else if(temp.contains("TITLE")){
					key = "TITLE";
				}else if(temp.contains("KEYWORDS")){
					key = "KEYWORDS";
				}else if(temp.contains("SELECTRS")){
					key = "SELECTORS";
				}else if(temp.contains("DOI")){
					key = "DOI";
				}else if(temp.contains("</pre")){
					if(key != "" && value.trim().length()>0){
						if(hm.containsKey(key)){
							value = hm.get(key)+separator+value;	
							separator = "";
						}

						hm.put(key, value);
					}
					break;
				}else{
					key = "";
				}
				// separator is set back to "$$$" when the new tag's key already has a value, and
				// it is cleared after that value is joined, so each repeat of a key is joined with
				// "$$$".
				if(key.length()>0 && hm.containsKey(key)){
					separator = "$$$";
				}
			}else{
				done = false;
			}
			if(!done){
				value += temp;
			}
		}

		return hm;
	}	

	/**
	 * Same field rules as parseNSRasText, but tags may be escaped. Lines are also split on "&gt;",
	 * 4 characters, before falling back to ">", 1 character. A blank line or "</pre" ends parsing
	 * and flushes the last field.
	 */
	public static HashMap<String, String> parseNSRasXML(Vector<String> nsrOutput) throws Exception{
		HashMap<String, String> hm = new HashMap<String, String>();
		int size = nsrOutput.size();
		if(size<=0) return hm;

		String temp = "";
		String value = "";
		String key = "";
		String separator = "$$$";
		boolean reachNSRKey = false;
		boolean done = false;
		key = "";
		for(int i=0; i<size; i++){
			temp = nsrOutput.elementAt(i);
			if(!reachNSRKey){
				if((temp.contains("&lt;")|| temp.contains("<")) && temp.contains("KEYNO")){
					reachNSRKey = true;
				}else{
					continue;
				}
			}else{
				if(temp.contains("BibTex")) return hm;
			}
			int index = temp.indexOf("&gt;");
			int offset = 4;
			if(index<0){
				index = temp.indexOf(">");
				offset = 1;
			}
			// Escaped lines always have "&lt;" before "&gt;", so the index>0 test only rejects a
			// raw ">" in the first column.
			if(index>0){
				done = true;
				// Unlike parseNSRasText, a field is stored here only when its value is not blank.
				if(key != "" && value.trim().length()>0){
					if(hm.containsKey(key)){
						value = hm.get(key)+separator+value;	
						separator = "";
					}
					hm.put(key, value);
				}

				value = temp.substring(index+offset).replace("\n","").replace("\r","");
				if(temp.contains("KEYNO")){
					key = "KEYNUMBER";
				}else if(temp.contains("HISTORY")){
					key = "HISTORY";
				}else if(temp.contains("CODEN")){
					key = "CODEN";
				}else if(temp.contains("REFRENCE")){
					key = "REFERENCE";
				}else if(temp.contains("AUTHORS")){
					key = "AUTHORS";
				}else if(temp.contains("TITLE")){
					key = "TITLE";
				}else if(temp.contains("KEYWORDS")){
					key = "KEYWORDS";
				}else if(temp.contains("SELECTRS")){
					key = "SELECTORS";
				}else if(temp.contains("DOI")){
					key = "DOI";
				}else{
					key = "";
				}
				if(key.length()>0 && hm.containsKey(key)){
					separator = "$$$";
				}
			}else if(temp.contains("</pre") || temp.trim().isEmpty()){
				if(key != ""){
					if(hm.containsKey(key) && value.trim().length()>0){
						value = hm.get(key)+separator+value;	
						separator = "";
					}
					hm.put(key, value);
				}
				break;
			}else{
				done = false;
			}
			if(!done){
				value += temp;
			}
		}
		return hm;
	}

	/**
	 * Downloads any number of records by splitting the key numbers into batches of 100, each sent
	 * as one web request. nRuns rounds up, so 250 key numbers give 2 full runs plus 1 for the
	 * remaining 50, covering [0,100), [100,200) and [200,250). Within a batch the records come
	 * from a map, so their order is not the input order, and a key number repeated in the same
	 * batch yields one record. Empty input returns an empty vector after a warning.
	 */
	public static Vector<Vector<String>> downloadNSRsByKeynumbersV(Vector<String> keynumbersV) throws IOException{
		Vector<Vector<String>> nsrV = new Vector<Vector<String>>();
		Vector<Vector<String>> tempV = new Vector<Vector<String>>();
		long startTime = System.currentTimeMillis();
		int LIMIT = 100;
		int size = keynumbersV.size();
		int nRuns = size/LIMIT;
		if(size<=0){
			System.out.println("Warning: No keynumbers to search for from NSR database");
			return nsrV;
		}else if(size%LIMIT!=0){
			nRuns++;
		}
		nomatchKeynos.clear();
		Vector<String> tempKeynos = new Vector<String>();
		int start = 0;
		int end = 0;
		for(int i=0; i<nRuns; i++){
			start = i*LIMIT;
			end = (i+1)*LIMIT; 
			if(end>=size){
				// end is clamped to size so that the last batch's subList stays in range.
				end = size;
			}
			tempKeynos.clear();
			// tempKeynos is reused, so it is cleared before each batch is copied in.
			tempKeynos.addAll(keynumbersV.subList(start, end));
			tempV = downloadNSRsByKeynumbersV100_URLC(tempKeynos);
			nsrV.addAll(tempV);
		}
		if(nomatchKeynos.size() > 0){
			System.out.println("Warning: Following keynumbers are not found in NSR database:");
			for(int i=0; i<nomatchKeynos.size(); i++){
				System.out.println(nomatchKeynos.get(i));
			}
		}

	    if(verbose) {
			long endTime = System.currentTimeMillis();
			float timeElapsed = (float)(endTime - startTime) / 1000.f;
			System.out.println("Time elapsed for downloading NSRs by keynumbers: " + String.format("%.3f", timeElapsed) + " seconds");
	    }

		return nsrV;
	}

	/**
	 * Uses the same batching as downloadNSRsByKeynumbersV, but merges each batch's map. A key
	 * number found in more than one batch keeps the record from the later batch.
	 */
	public static HashMap<String, Vector<String>> downloadKeynoNSRsMapByKeynumbersV(Vector<String> keynumbersV) throws IOException{
		HashMap<String, Vector<String>> nsrMap = new HashMap<String, Vector<String>>();  
		HashMap<String, Vector<String>> tempMap = new HashMap<String, Vector<String>>();
		long startTime = System.currentTimeMillis();
		int LIMIT = 100;
		int size = keynumbersV.size();
		int nRuns = size/LIMIT;
		if(size<=0){
			System.out.println("Warning: No keynumbers to search for from NSR database");
			return nsrMap;
		}else if(size%LIMIT!=0){
			nRuns++;
		}
		nomatchKeynos.clear();
		Vector<String> tempKeynos = new Vector<String>();
		int start = 0;
		int end = 0;
		for(int i=0; i<nRuns; i++){
			start = i*LIMIT;
			end = (i+1)*LIMIT; 
			if(end>=size){
				end = size;
			}
			tempKeynos.clear();
			tempKeynos.addAll(keynumbersV.subList(start, end));
			tempMap = downloadKeynoNSRsMapByKeynumbersV100_URLC(tempKeynos);
			nsrMap.putAll(tempMap);
		}
		if(nomatchKeynos.size() > 0){
			System.out.println("Warning: Following keynumbers are not found in NSR database:");
			for(int i=0; i<nomatchKeynos.size(); i++){
				System.out.println(nomatchKeynos.get(i));
			}
		}

	    if(verbose) {
			long endTime = System.currentTimeMillis();
			float timeElapsed = (float)(endTime - startTime) / 1000.f;
			System.out.println("Time elapsed for downloading NSRs by keynumbers: " + String.format("%.3f", timeElapsed) + " seconds");
	    }
		return nsrMap;
	}

	/**
	 * Returns the batch map's values in the map's iteration order, not in input order. Any
	 * exception gives an empty vector.
	 */
	public static Vector<Vector<String>> downloadNSRsByKeynumbersV100_URLC(Vector<String> keynumbers) throws IOException {
		Vector<Vector<String>> nsrV = new Vector<Vector<String>>();
		try{
			HashMap<String, Vector<String>> NSROutputsMap = downloadKeynoNSRsMapByKeynumbersV100_URLC(keynumbers);
			if(NSROutputsMap.size()>0) {
				nsrV = new Vector<Vector<String>>(NSROutputsMap.values());
			}
		}catch(Exception e) {
			;
		}
		return nsrV;
	}
	
	
	/**
	 * Sends one web request for a batch of key numbers. The legacy URL NSR_URL +
	 * "knum_act.jsp?ofrml=Exchange&keylst=K1%0D%0AK2%0D%0A&getkl=Search" is rewritten by
	 * convertToNewURL2024, and makeNSROutputsMap splits the response into records keyed by
	 * upper-case key number. Input key numbers are upper-cased and trimmed before the lookup, so
	 * they match whatever their case. Connection and read errors are printed, not thrown.
	 */
	public static HashMap<String, Vector<String>> downloadKeynoNSRsMapByKeynumbersV100_URLC(Vector<String> keynumbers) throws IOException {
		HashMap<String, Vector<String>> NSROutputsMap = new HashMap<String, Vector<String>>();
		String charset = "UTF-8";
		String format = "ofrml=Exchange";
		String url = NSR_URL + "knum_act.jsp?";
		String keyno = "";
		String keynoStr = "";
		try{
			for(int i=0; i<keynumbers.size(); i++){
				keynoStr += keynumbers.get(i).trim() + "%0D%0A";
			}
			url += format;
			url += "&keylst=" + keynoStr + "&getkl=Search";
			
			url = convertToNewURL2024(url);
			URLConnection connection = new URL(url).openConnection();
			connection.setRequestProperty("Accept-Charset", charset);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			InputStream response = connection.getInputStream();

			// makeNSROutputsMap closes the response stream through its BufferedReader.
			NSROutputsMap = makeNSROutputsMap(new InputStreamReader(response));
			if(NSROutputsMap.size()==0){
				System.out.println("Warning: Nothing is dowloaded from NSR database for " + keynumbers.size() + " input keynumbers");	
				return NSROutputsMap;
			}
			for(int i=0; i<keynumbers.size(); i++) {
				keyno = keynumbers.get(i).toUpperCase().trim();
				if(!NSROutputsMap.containsKey(keyno) && !nomatchKeynos.contains(keyno)) {
					nomatchKeynos.add(keyno);
				}
			}
			return NSROutputsMap;
		}catch (ConnectException e) {
			e.printStackTrace();
			System.out.println("*** Error: can't connect to NNDC for NSR web query");	
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("*** Error: something wrong when downloading NSR");	
		}
		return NSROutputsMap;
	}
		
	/**
	 * Posts the key-number form in two steps. It fetches the page knum_form.jsp and takes the
	 * quoted value after the first "action" in it as a path relative to NSR_URL, then opens that
	 * URL and writes the form fields to it. For a page holding action="x.jsp", the second request
	 * goes to NSR_URL + "x.jsp". The response is split into records by the same rules as
	 * makeNSROutputsMap, but they are returned as a list in response order.
	 */
	protected static Vector<Vector<String>> downloadNSRsByKeynumbersV100_test(Vector<String> keynumbers){
		Vector<Vector<String>> nsrV = new Vector<Vector<String>>();

		Vector<String> nsrOutput = new Vector<String>();
		String keyno = "";
		boolean reachNSRKey = false;
		Vector<String> tempSearchedKeynos = new Vector<String>();
		String keynoStr = "";
		try{
			for(int i=0; i<keynumbers.size(); i++){
				keynoStr += keynumbers.get(i).trim() + "%0D%0A";
			}
			String strSend = "nsrev=yes&ofrml=Exchange&keylst="+keynoStr+"&getkl=Search";
			String form = "knum_form.jsp";
			String pageBase = NSR_URL;
			URL theUrl = new URL(pageBase+form);

			HttpURLConnection h = (HttpURLConnection)theUrl.openConnection();
			h.setRequestMethod("GET");
			h.setDoOutput(true);
			h.connect();
			InputStream is = h.getInputStream();
			StringBuffer sb = new StringBuffer();
			int ch = 0;
			while((ch = is.read()) != -1) {
				sb.append((char)ch);
			}
			is.close();
			String s = new String(sb);
			String targ = "action";
			int i = s.indexOf(targ);
			if(i<0) {
				System.out.println("Did not find start of action");
				return nsrV;
			}

			// Skips past "action" to the next double quote; the action value runs up to the quote
			// after that one.
			i += targ.length();
			i = s.indexOf("\"", i);
			System.out.println("i="+i);
			String s2 = s.substring(i+1);
			int j = s2.indexOf("\"");
			if(j<0) {
				System.out.println("Did not find end of action");
				return nsrV;}
			String s3 = s2.substring(0,j);
			System.out.println("suffix="+s3);
			theUrl = new URL(pageBase+s3);
			h = (HttpURLConnection)theUrl.openConnection();
			h.setRequestMethod("GET");
			h.setDoOutput(true);
			h.connect();

			OutputStreamWriter osw = 
					new OutputStreamWriter(h.getOutputStream());
			osw.write(strSend);
			osw.close();
			InputStream response = h.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(response));	
			String str;
			nsrOutput = new Vector<String>();
			str = br.readLine();
			reachNSRKey = false;
			while(str!=null){
				if(!reachNSRKey){
					if((str.contains("&lt;")|| str.contains("<")) && str.contains("KEYNO")){
						reachNSRKey = true;
						//record the key number found in the output
						int p = str.indexOf("&gt;");
						if(p>0){
							keyno = str.substring(p+4).trim();
							if(keyno.length()>0){
								tempSearchedKeynos.add(keyno.toUpperCase());
							}
						}else if((p=str.indexOf(">")) > 0){
							keyno = str.substring(p+1).trim();
							if(keyno.length()>0){
								tempSearchedKeynos.add(keyno.toUpperCase());
							}
						}
					}
				}else{
					if(str.contains("</pre>") || str.trim().isEmpty()){
						if(nsrOutput.size()>0){
							nsrOutput.add(0, "<pre>");
							nsrOutput.add("</pre>");
							nsrV.add(nsrOutput);
							nsrOutput = new Vector<String>();
						}else{
							System.out.println("*** Error: something wrong with keynumber="+keyno);
						}
						reachNSRKey = false;
						keyno = "";
					}

				}
				if(reachNSRKey && str.trim().length()>0){
					nsrOutput.addElement(str);
				}
				str = br.readLine();
			}
			br.close();	

			if(nsrV.size()<=0){
				System.out.println("Warning: Nothing is dowloaded from NSR database for input keynumbers");	
				return nsrV;
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}	

		return nsrV;
	}


	/**
	 * Returns the upper-case key number from the first line containing KEYNO in any case, taking
	 * the text after "&gt;", or else after ">". The search stops at that line, so if its tag has
	 * no ">" after the first column, the result is "" even when later lines have one. "" is also
	 * returned when no line contains KEYNO.
	 */
	public static String findKeynumberFromNSROutput(Vector<String> nsrSearchOutput){
		String keynumber = "";
		String temp = "";
		int index = 0;
		for(int j=0; j<nsrSearchOutput.size(); j++){
			temp = nsrSearchOutput.elementAt(j);
			index = temp.toUpperCase().indexOf("KEYNO");
			if(index < 0) {
				continue;
			}else{
				int offset = 4;
				index = temp.indexOf("&gt;");
				if(index < 0){
					index = temp.indexOf(">");
					offset = 1;
				}
				if(index>0){
					keynumber= temp.substring(index+offset).toUpperCase().trim();
				}
				break;
			}
		}
		
		return keynumber;
	}
	
	/**
	 * Returns the record whose first KEYNO line contains the key number after its first character,
	 * compared in upper case; otherwise it returns an empty vector. Only the first KEYNO line of
	 * each record is checked, and the match is a substring test on that whole line. The record
	 * itself is returned, not a copy.
	 */
	public static Vector<String> getNSROutputByKeynumber(String keynumber, Vector<Vector<String>> NSROutputs){
		Vector<String> nsr = new Vector<String>();
		String temp = "";
		int index = 0;
		for(int i=0; i<NSROutputs.size(); i++){
			Vector<String> tempNSR = NSROutputs.elementAt(i);
			for(int j=0; j<tempNSR.size(); j++){
				temp = tempNSR.elementAt(j).toUpperCase();
				index = temp.indexOf("KEYNO");
				if(index < 0) {
					continue;
				}else{
					index = temp.indexOf(keynumber.toUpperCase());
					if(index > 0){
						return tempNSR;
					}
					break;
				}
			}
		}

		return nsr;
	}

	/**
	 * Probes the web service by downloading one fixed record through the single-request path. It
	 * returns true only if any lines came back, so a reachable service that lacks that record also
	 * reports false.
	 */
	public static boolean isNSRAccessible(){
		Vector<String> out = new Vector<String>();
		try {
			out = downloadNSRByKeynumber_NSRLink("2012WA38");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(out.size()==0){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Splits a web response into records keyed by upper-case key number. A record starts at a line
	 * with "<" or "&lt;" and KEYNO, and it ends at a "</pre>" or blank line, which is not kept.
	 * The record is then wrapped in "<pre>" and "</pre>" and stored, replacing any earlier record
	 * with the same key. Lines outside records are ignored, and errors are printed with the
	 * records stored so far returned.
	 */
	public static HashMap<String, Vector<String>> makeNSROutputsMap(InputStreamReader reader) { 
		HashMap<String, Vector<String>> NSROutputsMap = new HashMap<String, Vector<String>>();
		Vector<String> nsrOutput = new Vector<String>();
		boolean reachNSRKey = false;
		String keyno = "";
		try {
			BufferedReader br = new BufferedReader(reader);	
			String str;
			nsrOutput = new Vector<String>();
			str = br.readLine();
			reachNSRKey = false;
			while(str!=null){
				if(!reachNSRKey){
					if((str.contains("&lt;")|| str.contains("<")) && str.contains("KEYNO")){
						reachNSRKey = true;
						//find input key number as a trick to put the nsr in the map
						int p = str.indexOf("&gt;");
						// 4 is the length of "&gt;".
						if(p>0){
							keyno = str.substring(p+4).trim().toUpperCase();
						}else if((p=str.indexOf(">")) > 0){
							keyno = str.substring(p+1).trim().toUpperCase();
						}
					}
				}else{
					if(str.contains("</pre>") || str.trim().isEmpty()){
						if(nsrOutput.size()>0){
							nsrOutput.add(0, "<pre>");
							nsrOutput.add("</pre>");
							NSROutputsMap.put(keyno, nsrOutput);
							nsrOutput = new Vector<String>();
						}else{
							System.out.println("*** Error: something wrong with keynumber="+keyno);	
						}
						reachNSRKey = false;
						keyno = "";
					}

				}
				if(reachNSRKey && str.trim().length()>0){
					nsrOutput.addElement(str);
				}
				str = br.readLine();
			}
			br.close();	

			return NSROutputsMap;
		}catch (Exception e) {
			e.printStackTrace();
		}		
		return NSROutputsMap;
	}
	
	/**
	 * Handles raw tags only: a line containing "<KEYNO" starts a record, and only a blank or
	 * whitespace-only line ends one, since "</pre>" does not. Splitting on runs of CR and LF
	 * already drops empty lines between text. The isEmpty check drops the one empty string left
	 * when the text starts with a line break.
	 */
	public static HashMap<String, Vector<String>> makeNSROutputsMap(String nsrText) { 
		HashMap<String, Vector<String>> NSROutputsMap = new HashMap<String, Vector<String>>();
		Vector<String> nsrOutput = new Vector<String>();
		boolean reachNSRKey = false;
		String keyno = "";
		try {
			String[] temp = nsrText.split("[\r\n]+");
			Vector<String> linesV = new Vector<String>();
			for(int i=0; i<temp.length; i++) {
				String line = temp[i];
				if(!line.isEmpty()) {
					linesV.add(line);
				}
			}
			// Records are stored only when a blank line ends them, so this trailing blank line
			// closes a record still open at the end of the text.
			linesV.add("    ");
			String str;
			reachNSRKey = false;
			for(int n=0; n<linesV.size(); n++) {
				str = linesV.get(n);
				if(!reachNSRKey){
					if(str.contains("<KEYNO")){
						reachNSRKey = true;
						//find input key number as a trick to put the nsr in the map
						int p = str.indexOf(">");
						if(p>0){
							keyno = str.substring(p+1).trim().toUpperCase();
						}
					}
				}else{
					if(str.trim().isEmpty()){
						if(nsrOutput.size()>0){
							nsrOutput.add(0, "<pre>");
							nsrOutput.add("</pre>");
							NSROutputsMap.put(keyno, nsrOutput);
							nsrOutput = new Vector<String>();
						}else{
							System.out.println("*** Error: something wrong with keynumber="+keyno);	
						}
						reachNSRKey = false;
						keyno = "";
					}

				}
				if(reachNSRKey && str.trim().length()>0){
					nsrOutput.addElement(str);
				}
			}

			return NSROutputsMap;
		}catch (Exception e) {
			e.printStackTrace();
		}		
		return NSROutputsMap;
	}
	
	/**
	 * Builds a record URL from a key number and a mode letter X, B or H; any other letter is
	 * replaced by B. The legacy nsrlink.jsp form is rewritten by convertToNewURL2024, so
	 * "2012WA38" with 'H' gives NSR_URL + "?search-type=keynumber&key=2012WA38". A key number that
	 * is not 8 characters long gives the bare NSR_URL.
	 */
	public static String NSRLinkManager(String keynumber, char option) {
		String url = NSR_URL + "nsrlink.jsp?" + keynumber + ",";
		if(option=='X' || option=='B' || option=='H') {
			url = url + option;
		}else {
			url += "B";
		}
		url = convertToNewURL2024(url);
		return url;
	}
	
}

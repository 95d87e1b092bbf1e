package ame.base;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;

/**
 * Settings kept between runs in a small file in the user's home folder: the folder last used for
 * ENSDF files and the output folder.
 */
public class Setup {
	public static String filedir = null;
	public static String outdir = ".";

	private static File file() {
		return new File(System.getProperty("user.home"), ".ame-nubase-viewer");
	}

	public static void load() {
		Properties p = new Properties();
		// A missing or unreadable file is ignored and the current values stay. A key missing from
		// the file keeps its current value too.
		try(FileReader in = new FileReader(file())) {
			p.load(in);
			filedir = p.getProperty("filedir", filedir);
			outdir = p.getProperty("outdir", outdir);
		} catch (Exception e) {
		}
	}

	public static void save() {
		Properties p = new Properties();
		// A null folder is left out of the file, so it stays null on the next load.
		if(filedir!=null) p.setProperty("filedir", filedir);
		if(outdir!=null) p.setProperty("outdir", outdir);
		try(FileWriter out = new FileWriter(file())) {
			p.store(out, "AME-NuBase viewer settings");
		} catch (Exception e) {
			// On failure the trace is printed and the settings are not kept.
			e.printStackTrace();
		}
	}
}

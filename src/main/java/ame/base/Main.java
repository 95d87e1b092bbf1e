/*
 * Starts the viewer: it loads Setup, picks a Swing look and feel, and opens the main frame. A
 * separate batch routine walks ENSDF files by mass number and writes ground-state and long-lived
 * level data to a fixed-width text file. A small test prints one Q value from AMERun.
 */
package ame.base;

import ame.ui.MasterFrame;

import tordevia.ensdf.ENSDF;
import tordevia.ensdf.Level;
import tordevia.ensdf.Nucleus;
import tordevia.ensdf.SDS2XDX;
import tordevia.nds.ensdf.EnsdfUtil;
import tordevia.nds.latex.Translator;
import tordevia.nds.util.Str;

import java.io.File;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.UIManager;

public class Main {
	public static void main(String[] args) {
		run();
	}

	public static void run() {
		Setup.load();

		try {
			// If the Nimbus class name fails, the loop sets the system look and feel for each
			// entry not named Nimbus and stops at Nimbus. The result is Nimbus if it is installed,
			// and otherwise the system look and feel. Any failure here is ignored and the default
			// stays.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
		} catch (Exception e1) {
			try {
				for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
					if ("Nimbus".equals(info.getName())) {
						UIManager.setLookAndFeel(info.getClassName());
						break;
					} else {
						UIManager.setLookAndFeel(UIManager
								.getSystemLookAndFeelClassName());
					}
				}
			} catch (Exception e) {
			}
		}

		MasterFrame frame = new MasterFrame();
		frame.setTitle("Table of Atomic Mass Evaluation");
		frame.setVisible(true);
	}

	public static void makeFileForGSInfo() throws Exception {
		long startTime = System.currentTimeMillis();
		Setup.load();
		Translator.init();
		String fileDir = "/Users/user/work/evaluation/mytools/ENSDFSearch/test/ensdf_210401";
		String filePath = "";
		Vector<String> lines = new Vector<String>();
		Vector<Vector<String>> blocks = new Vector<Vector<String>>();
		int istart = 1;
		int iend = 300;
		fileDir += File.separator;
		PrintWriter out = new PrintWriter(new File("all_gs_info.txt"));
		String line0 = "";
		String line = "";
		String formatStr = "%-5s%-5s%-5s%-10s%-20s%-20s%-20s";
		String titleLine = String.format(formatStr, "A", "Z", "Ele",
				"ENERGY", "T1/2", "JPI", "MODE");
		String AS = "";
		String ZS = "";
		String EN = "";
		String ES = "";
		String JPI = "";
		String TS = "";
		String dmMode = "";
		out.write(titleLine + "\n");
		// File names are padded to three digits, so A=7 gives "ensdf.007", A=45 gives "ensdf.045"
		// and A=120 gives "ensdf.120". A missing file is skipped.
		for (int A = istart; A <= iend; A++) {
			if (A < 10) {
				filePath = fileDir + "ensdf.00" + A;
			} else if (A < 100) {
				filePath = fileDir + "ensdf.0" + A;
			} else {
				filePath = fileDir + "ensdf." + A;
			}
			try {
				File f = new File(filePath);
				if (!f.exists()) {
					System.out.println("Warning: file " + filePath
							+ " does not exist! Skip it.");
					continue;
				}
				System.out.println("##### load " + filePath);
				lines.clear();
				lines.addAll(Str.readFile(f));
				blocks = Str.splitStringBlock(lines);
				for (int i = 0; i < blocks.size(); i++) {
					lines = Str.trimV(blocks.get(i));
					line0 = lines.get(0);
					// Only blocks whose first line has "ADOPTED LEVELS" are written out.
					if (!line0.contains("ADOPTED LEVELS"))
						continue;
					try {
						ENSDF ens = new ENSDF();
						ens.setValues(lines);
						Nucleus nuc = ens.nucleus();
						AS = nuc.A() + "";
						ZS = nuc.Z() + "";
						EN = nuc.EN();
						Vector<Level> levsV = new Vector<Level>();
						// Level 0 is always kept. Other levels, the last one included, are kept
						// only if they have a metastable label or a half-life above 1e-6 s.
						levsV.add(ens.levelAt(0));
						for (int j = 1; j < ens.levelsV().size(); j++) {
							Level lev = ens.levelAt(j);
							double t = lev.T12D();
							if (lev.msS().length() > 0 || t > 1.0e-6) {
								levsV.add(lev);
							}
						}
						for (Level lev : levsV) {
							ES = lev.ES();
							JPI = lev.JPiS();
							TS = lev.halflife();
							dmMode = EnsdfUtil.printDecayMode(lev, 3);
							// Columns follow formatStr, left-justified in widths 5, 5, 5, 10, 20,
							// 20 and 20, in the same order as the header line.
							line = String.format(formatStr, AS,
									ZS, EN, ES, TS, JPI,
									dmMode);
							out.write(line + "\n");
						}
					} catch (Exception e) {
						// A block that fails to parse only skips that block. A failure anywhere
						// else in a file prints a stack trace, and the loop goes on to the next A.
						System.out.println("Warning: cannot read " + line0.trim() + " in " + filePath + "! Skip it.");
						continue;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		out.close();
		long endTime = System.currentTimeMillis();
		float timeElapsed = (endTime - startTime) / 1000.0f;
		System.out.println("\nTime elapsed: "
				+ String.format("%.3f", timeElapsed) + " seconds");
	}

	/**
	 * Prints the value and uncertainty of the first element that calculateQFromMass returns.
	 */
	static void test() {
		AMERun run = new AMERun();
		SDS2XDX sx[] = run.calculateQFromMass("t");
		System.out.println("Q=" + sx[0].x() + " " + sx[0].dx());
	}
}

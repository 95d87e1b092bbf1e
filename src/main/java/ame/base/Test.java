/*
 * Reads the AME2020 mass table through AMERun and prints diagnostics about it to standard output
 * or to a text file. main lists entries whose QEC value falls in a narrow window. Three scans
 * group the table entries by neutron number, proton number or mass number, print the extreme
 * values and ratios for each group, and compare the extremes with the nuclide lists returned by
 * Nucleus. test0 writes a table of multi-proton Q values. Each method loads its own table, the
 * methods share no state, and main calls none of the others.
 */
package ame.base;

import tordevia.ensdf.Elements;
import tordevia.ensdf.Nucleus;
import tordevia.ensdf.SDS2XDX;
import tordevia.nds.util.Str;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

public class Test {

	/**
	 * Walks A from 1 to 299. It prints each entry whose QEC text parses to a number strictly
	 * between 3897 and 3902, along with the raw DQEC text.
	 */
	public static void main(String[] args) throws FileNotFoundException {
		AMERun run = new AMERun();
		AMETable ame1 = run.loadAME2020();
		for (int A=1;A<300;A++) {
			Vector<AMEEntry> entries = ame1.getEntriesByA(A);
			for (AMEEntry e : entries) {
				String s = e.get("QEC");
				String ds = e.get("DQEC");
				// Str.isNumeric screens the text first, so parseDouble only sees strings that test
				// accepts.
				if (!Str.isNumeric(s)) continue;
				double x = Double.parseDouble(s);
				if (x>3897 && x < 3902) {
					System.out.println("A="+A+" Z="+e.Z()+"  "+e.element()+" QEC="+s+" "+ds);
				}
			}
		}
	}

	
	/**
	 * For each N from 2 to 279 that has table entries, finds the smallest and largest A and the
	 * range of A-N. It keeps running minimum and maximum A/N ratios per block of N and overall. It
	 * also records the N at which the overall A-N extremes first occur.
	 */
	public static void printAllNucidesOfSameNs() throws FileNotFoundException {
		AMERun run = new AMERun();
		AMETable ame1 = run.loadAME2020();
		StringBuilder lines = new StringBuilder();
		int Z1 = -1;
		int A1 = -1;
		AMEEntry entry1 = null;
		//---change the switches below to set the output options
		boolean printS2P = true;
		boolean printSYS = false;
		
		// Sentinels 400 and -1, and 100 and 0 for the ratios, lose to the first real value, so the
		// first non-empty group always sets them.
		int maxAUpFromN = -1;
		int minAUpFromN = 400;
		int diff = 0;
		int NofmaxAUp = -1;
		int NofminAUp = -1;
		double minRatioOfminAToN = 100;
		double maxRatioOfmaxAToN = 0;
		//new values for each group of neutron numbers
		double minRatioOfminAToN1 = 100;
		double maxRatioOfmaxAToN1 = 0;
		
		double r0 = 0.286;
		for (int N=2;N<280;N++) {
			Vector<AMEEntry> entriesV = ame1.getEntriesByN(N);
			if (entriesV==null || entriesV.size()==0) continue;
			int minA = 400;
			int maxA = 0;
			//new min and max A up from N
			int minAUpFromN1 = 400;
			int maxAUpFromN1 = -1;
			for (AMEEntry e : entriesV) {
				int A = e.A;
				if (A>maxA) maxA = A;
				if (A<minA) minA = A;
				// Example: an entry with A=14 at N=8 gives diff=6.
				diff = A-N;
				if (diff > maxAUpFromN1) maxAUpFromN1 = diff;
				if (diff < minAUpFromN1) minAUpFromN1 = diff;
			}
			//minRatioOfminAToN
			//minRatioOfminAToN1
			float r = 10000;
			// N is at least 2, so the 10000 default is always replaced. Example: minA=12 at N=8
			// gives r=1.5. The r>0 test keeps a zero ratio out of the minimum.
			if (N>0) r = (float) ((minA+0.0)/N);
			if (r>0 && r<minRatioOfminAToN1) minRatioOfminAToN1 = r;
			// The block minimum feeds the overall minimum before any block reset, so a reset never
			// loses a value.
			if (minRatioOfminAToN1 < minRatioOfminAToN) {
				minRatioOfminAToN = minRatioOfminAToN1;
			}
			//maxRatioOfmaxAToN maxRatioOfmaxAToN1
			r = 10000;
			if (N>0) r = (float) ((maxA+0.0)/N);
			if (r>0 && r>maxRatioOfmaxAToN1) maxRatioOfmaxAToN1 = r;
			if (maxRatioOfmaxAToN1 > maxRatioOfmaxAToN) maxRatioOfmaxAToN = maxRatioOfmaxAToN1;
			
			// The strict comparison keeps the first N reached when later groups tie.
			if (maxAUpFromN1 > maxAUpFromN) {
				maxAUpFromN = maxAUpFromN1;
				NofmaxAUp = N; 
			}
			if (minAUpFromN1 < minAUpFromN) {
				minAUpFromN = minAUpFromN1;
				NofminAUp = N; 
			}
			int minA1 = -1;
			int maxA1 = -1;
			// Takes A from the first and last names in the Nucleus list as minA1 and maxA1. If the
			// list is empty or construction throws IOException, both stay -1.
			Vector<String> out = Nucleus.findAllNuclidesByN(N);
			if (out.size()>0) {
				try {
					Nucleus nuc = new Nucleus(out.get(0));
					minA1 = nuc.A();
					nuc = new Nucleus(out.get(out.size()-1));
					maxA1 = nuc.A();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// "****" marks a list minimum above the table minimum, and "@@@" marks a list maximum
			// below the table maximum. With minA1 and maxA1 left at -1, only "@@@" can appear.
			if (minA1 - minA > 0) System.out.print("****");
			if (maxA1 - maxA< 0) System.out.print("@@@");
			System.out.println(String.format("For N=%3s  minA=%3s   maxA=%3s  minAUpFromN (minZ)=%3d  maxAUpFromN(maxZ)=%3d",N+"",minA+"",maxA+"",minAUpFromN1,maxAUpFromN1)
					+String.format("  ##     minA/N=%.3f", (minA)/(N+0.0))
					+String.format("   maxA/N=%.3f", (maxA)/(N+0.0))
					
					+String.format("  ##     min of minA/N=%.3f", minRatioOfminAToN1)
					+String.format(" max of maxA/N=%.3f", maxRatioOfmaxAToN1)
					+" minA1="+minA1+" maxA1="+maxA1+" diff="+(minA1-minA)+"  "+(maxA1-maxA)
					);
			// && binds tighter than ||. The block values reset after N=2, 4, 6, 8 and 10, after
			// every multiple of 8, and after N=177, the only N with N/8==22 and N%8==1.
			if (N<=10 && N%2==0 || N%8==0 || N/8==22 && N%8==1) {
				//after every 8 given neutron numbers
				String s1 = String.format("%.3f", minRatioOfminAToN1);
				String s2 = String.format("%.3f", maxRatioOfmaxAToN1);
				minRatioOfminAToN1 = 100;
				maxRatioOfmaxAToN1 = 0;
			}
		}
		// The values are per neutron number: A minus N is the proton number, so minAUpFromN is the
		// smallest Z over all N.
		System.out.println("Overall: minAUpFromN="+minAUpFromN+" at N="+NofminAUp+"    maxAUpFromN="+maxAUpFromN+" at N="+NofmaxAUp+" minRatioOfminAToN="+minRatioOfminAToN+"  maxRatioOfmaxAToN="+maxRatioOfmaxAToN);
	}
	
	/**
	 * Same scan as the N version, but over Z from 2 to 119. Here A-Z is the neutron number, and
	 * the ratios are (A-Z)/Z.
	 */
	public static void printAllNucidesOfSameZs() throws FileNotFoundException {
		AMERun run = new AMERun();
		AMETable ame1 = run.loadAME2020();
		StringBuilder lines = new StringBuilder();
		int Z1 = -1;
		int A1 = -1;
		AMEEntry entry1 = null;
		//---change the switches below to set the output options
		boolean printS2P = true;
		boolean printSYS = false;
		
		int maxAUpFromZ = -1;
		int minAUpFromZ = 400;
		int diff = 0;
		int ZofmaxAUp = -1;
		int ZofminAUp = -1;
		double minRatioOfminNToZ = 100;
		double maxRatioOfmaxNToZ = 0;
		//new values for each 5 elements
		double minRatioOfminNToZ1 = 100;
		double maxRatioOfmaxNToZ1 = 0;
		
		double r0 = 0.286;
		// Each Z's entries reset minA, maxA and the per-Z A-Z range. The block ratios and the
		// overall values carry across iterations.
		for (int Z=2;Z<120;Z++) {
			Vector<AMEEntry> entriesV = ame1.getEntriesByZ(Z);
			if (entriesV==null || entriesV.size()==0) continue;
			int minA = 400;
			int maxA = 0;
			//new min and max A up from Z
			int minAUpFromZ1 = 400;
			int maxAUpFromZ1 = -1;
			for (AMEEntry e : entriesV) {
				int A = e.A;
				if (A>maxA) maxA = A;
				if (A<minA) minA = A;
				int DefaultAForZ = Elements.getDefaultAForZ(Z);
				// Example: A=16 at Z=8 gives diff=8.
				diff = A-Z;
				if (diff > maxAUpFromZ1) maxAUpFromZ1 = diff;
				if (diff < minAUpFromZ1) minAUpFromZ1 = diff;
			}
			//minRatioOfminNToZ
			//minRatioOfminNToZ1
			float r = 10000;
			// This is minN/Z. Example: minA=12 at Z=8 gives 0.5.
			if (Z>0) r = (float) ((minA+0.0-Z)/Z);
			if (r>0 && r<minRatioOfminNToZ1) minRatioOfminNToZ1 = r;
			if (minRatioOfminNToZ1 < minRatioOfminNToZ) {
				minRatioOfminNToZ = minRatioOfminNToZ1;
			}
			//maxRatioOfmaxNToZ maxRatioOfmaxNToZ1
			r = 10000;
			if (Z>0) r = (float) ((maxA+0.0-Z)/Z);
			if (r>0 && r>maxRatioOfmaxNToZ1) maxRatioOfmaxNToZ1 = r;
			if (maxRatioOfmaxNToZ1 > maxRatioOfmaxNToZ) maxRatioOfmaxNToZ = maxRatioOfmaxNToZ1;
			
			// Ties keep the first Z, because the comparison is strict.
			if (maxAUpFromZ1 > maxAUpFromZ) {
				maxAUpFromZ = maxAUpFromZ1;
				ZofmaxAUp = Z; 
			}
			if (minAUpFromZ1 < minAUpFromZ) {
				minAUpFromZ = minAUpFromZ1;
				ZofminAUp = Z; 
			}
			int minA1 = -1;
			int maxA1 = -1;
			// The list extremes come from the first and last names returned, just as in the N
			// scan. They stay -1 when the list is empty or parsing fails.
			Vector<String> out = Nucleus.findAllNuclidesByZ(Z);
			if (out.size()>0) {
				try {
					Nucleus nuc = new Nucleus(out.get(0));
					minA1 = nuc.A();
					nuc = new Nucleus(out.get(out.size()-1));
					maxA1 = nuc.A();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (minA1 - minA > 0) System.out.print("****");
			if (maxA1 - maxA< 0) System.out.print("@@@");
			System.out.println(String.format("For Z=%3s  minA=%3s   maxA=%3s  minAUpFromZ (minN)=%3d  maxAUpFromZ(maxN)=%3d",Z+"",minA+"",maxA+"",minAUpFromZ1,maxAUpFromZ1)
					+String.format("  ##     minN/Z=%.3f", (minA-Z)/(Z+0.0))
					+String.format("   maxN/Z=%.3f", (maxA-Z)/(Z+0.0))
					
					+String.format("  ##     min of minN/Z=%.3f", minRatioOfminNToZ1)
					+String.format(" max of maxN/Z=%.3f", maxRatioOfmaxNToZ1)
					+" minA1="+minA1+" maxA1="+maxA1+" diff="+(minA1-minA)+"  "+(maxA1-maxA)
					);
			// Resets the block ratios after every multiple of 5. For Z from 115 to 119, Z/5 is 23,
			// so a reset follows each of those Z.
			if (Z%5==0 || Z/5 == 23) {
				//after every 5 given elements
				String s1 = String.format("%.3f", minRatioOfminNToZ1);
				String s2 = String.format("%.3f", maxRatioOfmaxNToZ1);
				minRatioOfminNToZ1 = 100;
				maxRatioOfmaxNToZ1 = 0;
			}
		}
		System.out.println("Overall: minAUpFromZ="+minAUpFromZ+" at Z="+ZofminAUp+"    maxAUpFromZ="+maxAUpFromZ+" at Z="+ZofmaxAUp+" minRatioOfminAToZ="+minRatioOfminNToZ+"  maxRatioOfmaxAToZ="+maxRatioOfmaxNToZ);
	}
	
	/**
	 * For each A from 1 to 329, finds the smallest and largest Z. It also finds how far Z reaches
	 * below and above A/2 under integer division. The ratios are 2Z/A, kept per block of ten A
	 * values and overall.
	 */
	public static void printAllNuclidesOfSameAs() throws FileNotFoundException {
		AMERun run = new AMERun();
		AMETable ame1 = run.loadAME2020();
		StringBuilder lines = new StringBuilder();
		int Z1 = -1;
		int A1 = -1;
		AMEEntry entry1 = null;
		//---change the switches below to set the output options
		boolean printS2P = true;
		boolean printSYS = false;
		
		// Both distances start at -1, and a group's value stays -1 when it has no entry on that
		// side of A/2.
		int maxZDownFromHalfA = -1;
		int maxZUpFromHalfA = -1;
		int diff = 0;
		int AofmaxZDown = -1;
		int AofmaxZUp = -1;
		double minRatioOfminZToHalfA = 100;
		double maxRatioOfmaxZToHalfA = 0;
		//new values for each 10 mass numbers
		double minRatioOfminZToHalfA1 = 100;
		double maxRatioOfmaxZToHalfA1 = 0;
		
		double r0 = 0.286;
		for (int A=1;A<330;A++) {
			Vector<AMEEntry> entriesV = ame1.getEntriesByA(A);
			if (entriesV==null || entriesV.size()==0) continue;
			int minZ = 400;
			int maxZ = 0;
			//new min and max Z down and Z up from A/2
			int maxZDownFromHalfA1 = -1;
			int maxZUpFromHalfA1 = -1;
			for (AMEEntry e : entriesV) {
				int Z = e.Z;
				if (Z>maxZ) maxZ = Z;
				if (Z<minZ) minZ = Z;
				int DefaultAForZ = Elements.getDefaultAForZ(Z);
				
				// A/2 is integer division. For A=7 it gives 3, so Z=3 lands in the else branch
				// with diff 0, and Z=2 gives a downward diff of 1.
				if (Z<A/2) {
					diff = A/2-Z;
					if (diff > maxZDownFromHalfA1) maxZDownFromHalfA1 = diff;
				}
				else {//Z>=A/2
					diff = Z - A/2;
					if (diff > maxZUpFromHalfA1) maxZUpFromHalfA1 = diff;
				}
			}
			//minRatioOfminZToHalfA
			//minRatioOfminZToHalfA1
			float r = (float) (2.0*(minZ+0.0)/A);
			if (r>0 && r<minRatioOfminZToHalfA1) minRatioOfminZToHalfA1 = r;
			if (minRatioOfminZToHalfA1 < minRatioOfminZToHalfA) {
				minRatioOfminZToHalfA = minRatioOfminZToHalfA1;
			}
			//maxRatioOfmaxZToHalfA maxRatioOfmaxZToHalfA1
			r = (float) (2.0*(maxZ+0.0)/A);
			if (r>0 && r>maxRatioOfmaxZToHalfA1) maxRatioOfmaxZToHalfA1 = r;
			if (maxRatioOfmaxZToHalfA1 > maxRatioOfmaxZToHalfA) maxRatioOfmaxZToHalfA = maxRatioOfmaxZToHalfA1;
			
			// Records the first A where each distance reaches a new maximum.
			if (maxZDownFromHalfA1 > maxZDownFromHalfA) {
				maxZDownFromHalfA = maxZDownFromHalfA1;
				AofmaxZDown = A; 
			}
			if (maxZUpFromHalfA1 > maxZUpFromHalfA) {
				maxZUpFromHalfA = maxZUpFromHalfA1;
				AofmaxZUp = A; 
			}
			int minZFromR0 = (int) (r0*A/2.0);
			// minZ1 and maxZ1 are the Z of the first and last names returned. They stay -1 on an
			// empty list or an IOException.
			Vector<String> out = Nucleus.findAllNuclidesByA(A);
			int minZ1 = -1;
			int maxZ1 = -1;
			if (out.size()>0) {
				try {
					Nucleus nuc = new Nucleus(out.get(0));
					minZ1 = nuc.Z();
					nuc = new Nucleus(out.get(out.size()-1));
					maxZ1 = nuc.Z();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (minZ1 - minZ > 0) System.out.print("****");
			if (maxZ1 - maxZ< 0) System.out.print("@@@");
			System.out.println(String.format("For A=%3s  minZ=%3s   maxZ=%3s  maxZDownFromHalfA=%3d  maxZUpFromHalfA=%3d",A+"",minZ+"",maxZ+"",maxZDownFromHalfA1,maxZUpFromHalfA1)
					+String.format("  ##     minZ/(A/2)=%.3f", 2*minZ/(A+0.0))
					+String.format("   maxZ/(A/2)=%.3f", 2*maxZ/(A+0.0))
					
					+String.format("  ##     min of minZ/(A/2)=%.3f", minRatioOfminZToHalfA1)
					+String.format(" max of maxZ/(A/2)=%.3f", maxRatioOfmaxZToHalfA1)
					+" minZ1="+minZ1+" maxZ1="+maxZ1+" diff="+(minZ1-minZ)+"  "+(maxZ1-maxZ)
					);
			// The block ratios restart after each multiple of ten. Each A line therefore shows
			// extremes since the last multiple of ten.
			if (A%10==0) {
				//after every 10 given mass numbers
				String s1 = String.format("%.3f", minRatioOfminZToHalfA1);
				String s2 = String.format("%.3f", maxRatioOfmaxZToHalfA1);
				minRatioOfminZToHalfA1 = 100;
				maxRatioOfmaxZToHalfA1 = 0;
			}
		}
		System.out.println("maxZDownFromHalfA="+maxZDownFromHalfA+" at A="+AofmaxZDown+"    maxZUpFromHalfA="+maxZUpFromHalfA+" at A="+AofmaxZUp+" minRatioOfminZToHalfA="+minRatioOfminZToHalfA+"  maxRatioOfmaxZToHalfA="+maxRatioOfmaxZToHalfA);
	}
	
	
	/**
	 * For A from 3 to 329 and Z of at least 2, computes three Q values with
	 * run.calculateQFromMass. For k=2, 3 and 4, the parent is paired with the table entry at (A-k,
	 * Z-k), and only negative results are kept. The formatted rows go to a text file whose name
	 * reflects the two switches.
	 */
	public static void test0 () throws FileNotFoundException {
		AMERun run = new AMERun();
		AMETable ame1 = run.loadAME2020();
		StringBuilder lines = new StringBuilder();
		int Z1 = -1;
		int A1 = -1;
		AMEEntry entry1 = null;
		//---change the switches below to set the output options
		boolean printS2P = true;
		boolean printSYS = false;
		for (int A=3;A<330;A++) {
			Vector<AMEEntry> entriesV = ame1.getEntriesByA(A);
			for (AMEEntry e : entriesV) {
				String line = "";
				int Z = e.Z();
				if (Z<2) continue;
				String NUCID = e.AS()+e.element();
				String NUCID1 = "";
				SDS2XDX s2p = null;
				SDS2XDX s3p = null;
				SDS2XDX s4p = null;
				//-----------S(2p)-----------------------------------------------
				Z1 = Z-2;
				A1 = A-2;
				entry1 = ame1.getEntry(A1, Z1);
				String s2 = "";
				if (entry1!=null) {
					NUCID1 = entry1.AS()+entry1.element();
					// The expression reads k protons plus the daughter's AS()+element() text,
					// minus the parent's. Only the first element of the returned array is used.
					s2p = run.calculateQFromMass("2*p+"+NUCID1+"-"+NUCID)[0];
					// Non-negative results are dropped, and so is a null first element, leaving
					// the column empty.
					if (s2p!=null && s2p.x()<0) {
						double x = s2p.x();
						double dx = s2p.dx();
						String[] temp = AMETable.formatToSDS(x, dx, s2p.ds(), 3);
						String vs = temp[0];
						String us = temp[1];
						// formatToSDS returns the value text in [0] and the uncertainty in [1].
						// Value text containing "#" is kept only when printSYS is true.
						if (printSYS || !vs.contains("#")) s2 = String.format("%-12s%-10s",vs,us);
					}
				}
				//-----------S(3p)--------------------------------------------------
				Z1 = Z-3;
				A1 = A-3;
				entry1 = ame1.getEntry(A1, Z1);
				String s3 = "";
				if (entry1!=null) {
					NUCID1 = entry1.AS()+entry1.element();
					s3p = run.calculateQFromMass("3*p+"+NUCID1+"-"+NUCID)[0];
					if (s3p!=null && s3p.x()<0) {
						double x = s3p.x();
						double dx = s3p.dx();
						String[] temp = AMETable.formatToSDS(x, dx, s3p.ds(), 3);
						String vs = temp[0];
						String us = temp[1];
						if (printSYS || !vs.contains("#")) s3 = String.format("%-12s%-10s",vs,us);
					}
				}
				//-----------S(4p)--------------------------------------------------
				Z1 = Z-4;
				A1 = A-4;
				entry1 = ame1.getEntry(A1, Z1);
				String s4 = "";
				if (entry1!=null) {
					NUCID1 = entry1.AS()+entry1.element();
					s4p = run.calculateQFromMass("4*p+"+NUCID1+"-"+NUCID)[0];
					if (s4p!=null && s4p.x()<0) {
						double x = s4p.x();
						double dx = s4p.dx();
						String[] temp = AMETable.formatToSDS(x, dx, s4p.ds(), 3);
						String vs = temp[0];
						String us = temp[1];
						if (printSYS || !vs.contains("#")) s4 = String.format("%-12s%-10s",vs,us);
					}
				}
				// Rows with no value in any of the three columns are skipped.
				if (s2.isEmpty() && s3.isEmpty() && s4.isEmpty()) continue;
				
				if (printS2P) {
					line = String.format(" %3s  %3s  %6s    %-22s  %-22s  %-22s\n", 
							A+"",Z+"",NUCID,s2,s3,s4);
				}
				else {//no s2p required
					// Without the S(2p) column, a row that has only an S(2p) value is also
					// skipped.
					if (s3.isEmpty() && s4.isEmpty()) continue;
					line = String.format(" %3s  %3s  %6s    %-22s  %-22s\n", 
							A+"",Z+"",NUCID,s3,s4);
				}			

				lines.append(line);
			}
		}
		String header = "";
		if (printS2P) {
			header = String.format(" %3s  %3s  %6s    %-22s  %-22s  %-22s\n", 
					"A","Z","NUCID","S(2p)","S(3p)","S(4p)");
		}
		else {
			header = String.format(" %3s  %3s  %6s    %-22s  %-22s\n", 
					"A","Z","NUCID","S(3p)","S(4p)");
		}
		// The header is added only when at least one row was written, so an empty result gives an
		// empty file.
		if (lines.length()>0) lines.insert(0, header);
		String filename = "";
		if (printS2P) {
			filename += "all_S2P_S3P_S4P";
		}
		else {
			filename += "all_S3P_S4P";
		}
		if (!printSYS) {
			filename += "_no_systematic";
		}
		
		// Writes to the working directory. FileNotFoundException from the PrintWriter propagates
		// out of the method.
		PrintWriter out = new PrintWriter(new File(filename+".txt"));
		out.write(lines.toString());
		out.close();
	}
	
	
	/**
	 * Evaluates the expression "t" and prints x and dx of the first result. It assumes that result
	 * is not null.
	 */
	static void test() {
		AMERun run = new AMERun();
		SDS2XDX [] out = run.calculateQFromMass("t");
		SDS2XDX sx =out[0];
		System.out.println("Q="+sx.x()+" "+sx.dx());
	}

}

/*
 * Loads the AME2020 mass table once, when the class loads, and serves values from it through
 * static methods. The Q-value getters look up a nuclide entry, pass its value and uncertainty
 * strings through AMERun's ENSDF formatting with a limit of 99, and wrap the result in an SDS2XDX.
 * A second mass table is read lazily from a classpath text file into massMap on the first getMass
 * call, keyed by mass number plus element symbol.
 */
package ame.base;

import tordevia.ensdf.SDS2XDX;
import tordevia.ensdf.XDX2SDS;
import tordevia.nds.util.Str;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class AMEConfig {
	/**
	 * Filled by the static block below as soon as the class loads, so no static method here needs
	 * a setup call first.
	 */
	public static AMETable ame=null;
	static AMERun ameRun=new AMERun();
	static {
		ame=ameRun.loadAME2020();
	}
	
	/**
	 * Uses 99 as the error limit; the three-argument form lets callers choose their own.
	 */
	public static String[] parseAMEEntryForENSDF(String realS, String realDS) {
		return ameRun.parseAMEEntryForENSDF(realS, realDS, 99);
	}
	
	public static String[] parseAMEEntryForENSDF(String realS, String realDS, int errorLimit) {
		return ameRun.parseAMEEntryForENSDF(realS, realDS, errorLimit);
	}
	
	/**
	 * Any exception in lookup, formatting or construction returns null, so callers must check for
	 * it. The limit of 99 is also set on the returned object.
	 */
	public static SDS2XDX getQAFromAME(final String NUCID) {
		try {
			AMEEntry entry=ame.getEntry(NUCID);
			String s=entry.qa_s();
			String ds=entry.dqa_s();
			String[] out=parseAMEEntryForENSDF(s, ds);
			s=out[0];
			ds=out[1];
			SDS2XDX sx=new SDS2XDX(s,ds);
			sx.setErrorLimit(99);
			return sx;
		}catch(Exception e) {
			return null;
		}
	}
	/**
	 * Same steps as getQAFromAME, using the qbm value and uncertainty.
	 */
	public static SDS2XDX getQBFromAME(final String NUCID) {
		try {
			AMEEntry entry=ame.getEntry(NUCID);
			String s=entry.qbm_s();
			String ds=entry.dqbm_s();
			String[] out=parseAMEEntryForENSDF(s, ds);
			s=out[0];
			ds=out[1];
			SDS2XDX sx=new SDS2XDX(s,ds);
			sx.setErrorLimit(99);
			return sx;
		}catch(Exception e) {
			return null;
		}
	}
	/**
	 * Same steps again, using the qec value and uncertainty.
	 */
	public static SDS2XDX getQECFromAME(final String NUCID) {
		try {
			AMEEntry entry=ame.getEntry(NUCID);
			String s=entry.qec_s();
			String ds=entry.dqec_s();
			String[] out=parseAMEEntryForENSDF(s, ds);
			s=out[0];
			ds=out[1];
			SDS2XDX sx=new SDS2XDX(s,ds);
			sx.setErrorLimit(99);
			return sx;
		}catch(Exception e) {
			return null;
		}
	}
	
	public static HashMap<String, SDS2XDX> massMap=null;//<A+element name, mass>
	
	//element symbol and a representative mass number, indexed by Z
	public static final String[] elements={"NN:1", "H:1", "HE:4", "LI:7", "BE:9", "B:11", "C:12", "N:14", "O:16", "F:19", "NE:20",
			"NA:23", "MG:24", "AL:27", "SI:28", "P:31", "S:32", "CL:35", "AR:40", "K:39", "CA:40", "SC:45", "TI:48",
			"V:51", "CR:52", "MN:55", "FE:56", "CO:59", "NI:59", "CU:64", "ZN:65", "GA:70", "GE:73", "AS:75",
			"SE:79", "BR:80", "KR:84", "RB:85", "SR:88", "Y:89", "ZR:91", "NB:93", "MO:96", "TC:98", "RU:101",
			"RH:103", "PD:106", "AG:108", "CD:112", "IN:115", "SN:119", "SB:122", "TE:128", "I:127", "XE:131",
			"CS:133", "BA:137", "LA:139", "CE:140", "PR:141", "ND:144", "PM:145", "SM:150", "EU:152", "GD:157",
			"TB:159", "DY:163", "HO:165", "ER:167", "TM:169", "YB:173", "LU:175", "HF:178", "TA:181", "W:184",
			"RE:186", "OS:190", "IR:192", "PT:195", "AU:197", "HG:201", "TL:204", "PB:207", "BI:209", "PO:209",
			"AT:210", "RN:222", "FR:223", "RA:226", "AC:227", "TH:232", "PA:231", "U:238", "NP:237", "PU:244",
			"AM:243", "CM:247", "BK:247", "CF:251", "ES:252", "FM:257", "MD:258", "NO:259", "LR:266", "RF:267",
			"DB:268", "SG:269", "BH:270", "HS:277", "MT:278", "DS:281", "RG:282", "CN:285", "NH:286", "FL:289",
			"MC:290", "LV:293", "TS:294", "OG:294"};
	
	/**
	 * massMap starts null, so the first call throws a NullPointerException. The catch then loads
	 * mass2020.txt and repeats the lookup with the already trimmed, upper-cased key, such as
	 * "56FE". A nuclide that is not in the table gives null.
	 */
	public static SDS2XDX getMass(String NUCID) {
		try {
			NUCID=NUCID.trim().toUpperCase();
			return massMap.get(NUCID);
		}catch(Exception e) {
			loadMassFile("mass2020.txt");//AME2020 table is used as default
			return massMap.get(NUCID);
		}
	}
	
	private static void loadMassFile(String filename) {
		// The map is created before anything can fail, so a missing or unreadable file leaves it
		// empty, not null, and later calls return null without reloading.
		massMap=new HashMap<String, SDS2XDX>();
		try {
			InputStream is=AMEConfig.class.getClassLoader().getResourceAsStream(filename);
			if(is==null) {
				System.out.println("Warning: mass table file: "+filename+" not found. will use A as mass.");
				return;
			}
			BufferedReader br=new BufferedReader(new InputStreamReader(is));
			int count=0;
			String key="",mass="",dmass="",s;
			// The first line is a header and is discarded.
			s=br.readLine();//read the first line
			
			while(true) {
				s=br.readLine();
				if(s==null)break;
				s=s.trim();
				String[]items=s.split("\\s+");
				key="";
				mass="";
				dmass="";
				count++;
				try {
					// The third and fourth whitespace-separated columns are joined as the key, so
					// "56 Fe" becomes "56FE". The fifth and sixth columns are the mass and its
					// uncertainty. A line with fewer than five columns leaves mass empty and is
					// skipped below.
					for(int i=0;i<items.length;i++) {
						if(i==2||i==3) {
							key+=items[i].toUpperCase().trim();
						}else if(i==4) {
							mass=items[i].trim();
						}else if(i==5) {
							dmass=items[i].trim();
						}
					}
				}catch(IndexOutOfBoundsException e) {
					System.out.println("Warning: mass table file should have at least 6 columns: N Z A Elt. Mass dMass! will use A as mass.");
						br.close();
						return;					
				}catch(NumberFormatException e) {
					System.out.println("Error: mass table file could have wrong format! will use A as mass.");
					br.close();
					return;
				}
				if(key.length()<=0||mass.length()<=0)continue;
				
				// Any "#" is stripped so the value can pass the numeric test.
				mass=mass.replace("#", "");
				dmass=dmass.replace("#", "");
				SDS2XDX xmass=null;
				// A numeric pair is rounded through XDX2SDS with limit 99; any other pair is kept
				// as the raw strings.
				if(Str.isNumeric(mass)&&Str.isNumeric(dmass)) {
					double x=Double.parseDouble(mass);
					double dx=Double.parseDouble(dmass);
					XDX2SDS xs=new XDX2SDS(x,dx,99);
					xmass=new SDS2XDX();
					xmass.setValues(xs);
				}else {
					xmass=new SDS2XDX(mass,dmass);
				}
				
				massMap.put(key, xmass);
			}
			br.close();
		}catch(Exception e) {
			System.out.println("Error: reading mass table file: "+filename+" stopped: "+e);
		}
	}
}

/*
 * Shared static settings: error-limit defaults, the viewer's name strings, and a map of newly
 * entered nuclide masses.
 */
package ame.base;

import tordevia.ensdf.SDS2XDX;

import java.util.HashMap;

public class AMEControl {
	public static int errorLimit=99;
	public static boolean forceErrorLimit=false;
	public final static String version="10/21/2024";
	public final static String title="** AME-NuBase viewer "+version+"**";
	public final static String name="AME-NuBase viewer";
	
	
	public static HashMap<String,SDS2XDX> nuclideNewMassMap=new HashMap<String,SDS2XDX>();
};

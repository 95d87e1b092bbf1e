package ame.base;

import tordevia.ensdf.Elements;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * One nuclide of an AME table: its data as strings under AMERun's data names ("ME", uncertainty
 * "DME", ...; "#" marks an estimated value) and the NUBASE data of its ground state, with those
 * of isomer j under name+j ("T1", "DES1").
 */
public class AMEEntry {
	public int A = 0;
	public int Z = 0;
	public String AS = "";
	private String tableName = "";
	private LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
	private Vector<String> isomers = new Vector<String>();
	/**
	 * Set only by AMETable.loadMassFile, after all entries of the table are read.
	 */
	AMEEntry prev = null;
	AMEEntry next = null;

	public AMEEntry(String tableName) {
		this.tableName = tableName;
	}

	public int A() {
		return A;
	}

	public int Z() {
		return Z;
	}

	public int N() {
		return A-Z;
	}

	public String AS() {
		return AS;
	}

	public String ZS() {
		return Z+"";
	}

	/**
	 * Element symbol as written in text, e.g. "As".
	 */
	public String En() {
		return AMETable.findElementByZ(Z);
	}

	public String element() {
		return Elements.getSymbol(Z);
	}

	/**
	 * A missing name gives "" and never null, so callers can test isEmpty() without a null check.
	 */
	public String get(String name) {
		String s = data.get(name);
		if(s==null) return "";
		return s;
	}

	public void put(String name, String value) {
		data.put(name, value);
	}

	/**
	 * A copy of the names, in the order they were first put; changing it leaves the entry
	 * unchanged.
	 */
	public Vector<String> getDataNames() {
		return new Vector<String>(data.keySet());
	}

	/**
	 * {value, uncertainty} of a data name.
	 */
	public String[] getSDS(String name) {
		// getSDS("QA") reads "QA" and "DQA"; a name that is not stored gives "".
		return new String[] {get(name), get("D"+name)};
	}

	/**
	 * Tests the given string, not this entry, e.g. "-46800#" gives true.
	 */
	public boolean isCalculated(String s) {
		return s.contains("#");
	}

	/**
	 * Names of the excited NUBASE states of this nuclide, e.g. "65As i".
	 */
	public Vector<String> isomers() {
		return isomers;
	}

	/**
	 * The entry (A,Z-1), or null.
	 */
	public AMEEntry prev() {
		return prev;
	}

	/**
	 * The entry (A,Z+1), or null.
	 */
	public AMEEntry next() {
		return next;
	}

	@Override
	public AMEEntry clone() {
		AMEEntry out = new AMEEntry(tableName);
		out.A = A;
		out.Z = Z;
		out.AS = AS;
		out.data.putAll(data);
		out.isomers.addAll(isomers);
		out.prev = prev;
		out.next = next;
		return out;
	}

	public String me_s() {
		return get("ME");
	}

	public String dme_s() {
		return get("DME");
	}

	public String qb_s() {
		return get("QB");
	}

	public String dqb_s() {
		return get("DQB");
	}

	public String qb_mode() {
		return get("QBMODE");
	}

	public String qbm_s() {
		return get("QBM");
	}

	public String dqbm_s() {
		return get("DQBM");
	}

	public String qec_s() {
		return get("QEC");
	}

	public String dqec_s() {
		return get("DQEC");
	}

	public String sn_s() {
		return get("SN");
	}

	public String dsn_s() {
		return get("DSN");
	}

	public String sp_s() {
		return get("SP");
	}

	public String dsp_s() {
		return get("DSP");
	}

	public String qa_s() {
		return get("QA");
	}

	public String dqa_s() {
		return get("DQA");
	}

	public String s2n_s() {
		return get("S2N");
	}

	public String ds2n_s() {
		return get("DS2N");
	}

	public String s2p_s() {
		return get("S2P");
	}

	public String ds2p_s() {
		return get("DS2P");
	}

	public String qep_s() {
		return get("QEP");
	}

	public String dqep_s() {
		return get("DQEP");
	}

	public String qbn_s() {
		return get("QBN");
	}

	public String dqbn_s() {
		return get("DQBN");
	}
}

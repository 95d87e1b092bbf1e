/*
 * Bundles a Q value with its parent and daughter nuclei, their masses, and flags saying whether
 * each mass is new or a systematic AME value. The constructor derives A, Z and N for both nuclei
 * and their differences, and classifies the Q value as new or systematic from the mass flags.
 * copy() writes another wrapper's values into this one, reusing the existing value objects. isGood
 * tells callers whether construction or copying finished without an exception.
 */
package ame.base;

import tordevia.ensdf.Nucleus;
import tordevia.ensdf.SDS2XDX;

public class QValueWrap {
	private Nucleus parentNucleus=null;
	private Nucleus daughterNucleus=null;
	private String qvName="";
	private String ref="";
	
	private boolean isSystQV=false;
	private boolean isNewQV=false;
	
	private boolean isNewPMass=false;
	private boolean isNewDMass=false;
	
	private boolean isSystAMEPMass=false;
	private boolean isSystAMEDMass=false;
	
	private boolean isGood=false;
	
	private SDS2XDX qv=null;
	private SDS2XDX massP=null;
	private SDS2XDX massD=null;
	
	private int dA=0;
	private int dZ=0;
	private int dN=0;
	
	/**
	 * These stay -1 if building a Nucleus throws, so check isGood before using them.
	 */
	private int AP=-1;
	private int ZP=-1;
	private int NP=-1;
	
	private int AD=-1;
	private int ZD=-1;
	private int ND=-1;
	
	public QValueWrap(final String qvName,
			final SDS2XDX qv,
			final String pNUCID,
			final String dNUCID,
			final SDS2XDX massP,
			final boolean isNewPMass,
			final boolean isSystAMEPMass,
			final SDS2XDX massD,
			final boolean isNewDMass,
			final boolean isSystAMEDMass,
			final String ref) {
		try {
			
			this.qvName=qvName;
			this.qv=qv;
			parentNucleus=new Nucleus(pNUCID);
			daughterNucleus=new Nucleus(dNUCID);
			this.massP=massP;
			this.massD=massD;
			this.isSystAMEPMass=isSystAMEPMass;
			this.isSystAMEDMass=isSystAMEDMass;
			this.isNewPMass=isNewPMass;
			this.isNewDMass=isNewDMass;
			AP=parentNucleus.A();
			ZP=parentNucleus.Z();
			NP=parentNucleus.N();
			AD=daughterNucleus.A();
			ZD=daughterNucleus.Z();
			ND=daughterNucleus.N();

			// The differences are parent minus daughter: for 60CO (Z=27, N=33) to 60NI (Z=28,
			// N=32), dA=0, dZ=-1 and dN=1.
			dA=AP-AD;
			dZ=ZP-ZD;
			dN=NP-ND;
			

			// The Q value is new if both masses are new, or if one is new and the other is not a
			// systematic AME mass. Otherwise it is systematic when either AME mass is, and isNewQV
			// keeps false. For example, new parent, old daughter and systematic AME daughter fail
			// both tests, so the result is isSystQV true.
			if(isNewPMass&&isNewDMass) {
				isNewQV=true;
				isSystQV=false;
			} else if(isNewPMass&&!isSystAMEDMass||
					isNewDMass&&!isSystAMEPMass) {
				isNewQV=true;
				isSystQV=false;
			}else {				
				isSystQV=isSystAMEPMass||isSystAMEDMass;
			}
			
			// A null ref keeps the empty default.
			if(ref!=null)this.ref=ref;
			
			// Reached only if every step above succeeded; otherwise the fields may be only partly
			// set.
			isGood=true;
		}catch(Exception e) {
			isGood=false;
		}
	}
	
	public QValueWrap(final String qvName,
			final SDS2XDX qv,
			final String pNUCID,
			final String dNUCID,
			final SDS2XDX massP,
			final boolean isNewPMass,
			final boolean isSystPMass,
			final SDS2XDX massD,
			final boolean isNewDMass,
			final boolean isSystDMass) {
		// Same as the full constructor with an empty reference.
		this(qvName,qv,pNUCID,dNUCID,massP,isNewPMass,
				isSystPMass,massD,isNewDMass,isSystDMass,"");
	}
	
	public void copy(final QValueWrap qw) {
		try {
			this.qvName=qw.qvName;
			// Copies values into the existing qv and mass objects instead of replacing them, so
			// outside references to those objects see the new values. This fails if those fields
			// are null, and any exception leaves isGood false.
			this.qv.setValues(qw.qv);
			// A nucleus is rebuilt only when its name differs, ignoring case, but the differences
			// are always recomputed.
			if(!parentNucleus.nameENSDF().equalsIgnoreCase(qw.parentNucleus.nameENSDF())) {
				parentNucleus=new Nucleus(qw.parentNucleus.nameENSDF().trim());
				AP=parentNucleus.A();
				ZP=parentNucleus.Z();
				NP=parentNucleus.N();
			}
			if(!daughterNucleus.nameENSDF().equalsIgnoreCase(qw.daughterNucleus.nameENSDF())) {
				daughterNucleus=new Nucleus(qw.daughterNucleus.nameENSDF().trim());
				AD=daughterNucleus.A();
				ZD=daughterNucleus.Z();
				ND=daughterNucleus.N();
			}
			this.dA=AP-AD;
			this.dZ=ZP-ZD;
			this.dN=NP-ND;
			this.massP.setValues(qw.massP);
			this.massD.setValues(qw.massD);
			

			
			this.isNewPMass=qw.isNewPMass;
			this.isNewDMass=qw.isNewDMass;


			this.isSystAMEPMass=qw.isSystAMEPMass;
			this.isSystAMEDMass=qw.isSystAMEDMass;
			this.isGood=qw.isGood;
			this.isSystQV=qw.isSystQV;
			this.isNewQV=qw.isNewQV;
			this.ref=qw.ref;
			
		}catch(Exception e) {
			isGood=false;
		}
	}
	
	public Nucleus pNuc() {
		return parentNucleus;
	}
	
	public Nucleus dNuc() {
		return daughterNucleus;
	}
	
	public String qvName() {
		return qvName;
	}
	
	public boolean isSystQV(){
		return isSystQV;
	}
	
	public boolean isNewQV(){
		return isNewQV;
	}

	public boolean isNewPMass() {
		return isNewPMass;
	}
	
	public boolean isNewDMass() {
		return isNewDMass;
	}

	
	public boolean isSystAMEPMass() {
		return isSystAMEPMass;
	}
	public boolean isSystAMEDMass() {
		return isSystAMEDMass;
	}
	/**
	 * These mass-flag setters do not reclassify the Q value. isNewQV and isSystQV keep their
	 * values until their own setters or copy() change them.
	 */
	public void setIsNewPMass(boolean b) {
		this.isNewPMass=b;
	}
	public void setIsNewDMass(boolean b) {
		this.isNewDMass=b;
	}

	public void setIsSystAMEPMass(boolean b) {
		this.isSystAMEPMass=b;
	}
	public void setIsSystAMEDMass(boolean b) {
		this.isSystAMEDMass=b;
	}
	

	public void setIsSystQV(boolean b){
		this.isSystQV=b;
	}
	
	public void setIsNewQV(boolean b) {
		this.isNewQV=b;
	}
	
	public SDS2XDX qv() {
		return qv;
	}
	public SDS2XDX massP() {
		return massP;
	}
	public SDS2XDX massD() {
		return massD;
	}
	public int dA() {
		return dA;
	}
	public int dZ() {
		return dZ;
	}
	public int dN() {
		return dN;
	}
	public int AP() {
		return AP;
	}
	public int ZP() {
		return ZP;
	}
	public int NP() {
		return NP;
	}
	public int AD() {
		return AD;
	}
	public int ZD() {
		return ZD;
	}
	public int ND() {
		return ND;
	}
	public boolean isGood() {
		return isGood;
	}
	
	public String ref() {
		return ref;
	}
}

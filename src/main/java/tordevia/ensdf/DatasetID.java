package tordevia.ensdf;

/**
 * The identification of an ENSDF dataset; for a decay dataset such as "65SE EC DECAY (33 MS)",
 * decayType is the word before DECAY ("EC").
 */
public class DatasetID {
	public String DSID = "";
	public String decayType = "";

	public DatasetID(String DSID) {
		this.DSID = DSID.trim();
		String[] words = this.DSID.split("\\s+");
		// Starting at 1 ensures a word before DECAY exists. The last DECAY wins, and none leaves
		// "".
		for(int i=1; i<words.length; i++) {
			if(words[i].equals("DECAY")) decayType = words[i-1];
		}
	}
}

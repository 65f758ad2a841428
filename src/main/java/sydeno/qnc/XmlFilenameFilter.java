package sydeno.qnc;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;

/**
 * Accepts files with an xml extension, ignoring upper and lower case
 *
 */
public class XmlFilenameFilter implements FilenameFilter {

	/**
	 * Accepts only XML files as parameters
	 * @param dir Unused 
	 * @param name The name of the file
	 */
	public boolean accept(File dir, String name) {
		String extension = null;
		
		// Tokenize the name of the file to get the extension
		StringTokenizer tok = new StringTokenizer(name, ".");
		while (tok.hasMoreTokens()) {
			extension = tok.nextToken();
		}
		
	    // A name without a dot has no extension
	    if (extension == null || name.indexOf('.') == -1) return false;
	  	if (extension.equalsIgnoreCase("xml")) return true;	
	    return false;
	}
}

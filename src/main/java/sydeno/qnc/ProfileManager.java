package sydeno.qnc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

import sydeno.qnc.sipagent.SdpFileReader;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProfileManager {

	// SDP Parameters to use in media file

	String serviceProfiles = "";
	private String serviceRepository = "serviceprofilerepository";
	private String sdpMediaDescription = "sdpmediadescription/sdpParameters.txt";
    
    public String getServiceProfiles(String serviceName) 
	throws NullPointerException, FileNotFoundException, IOException, SAXException {
    	
    	// Extracts the XML file related information from calledParty SIP header
    	if(serviceName.indexOf(".") != -1)
    	{
    			serviceName = serviceName.substring(0,serviceName.indexOf("."));
    	}
    	
    	// Modify the original base directory string
    	serviceRepository = serviceRepository + "/" + serviceName + "/" + "profiles";
    	
    	// Read the SDP parameters file 
    	SdpFileReader sdpFileReader = new SdpFileReader(this.sdpMediaDescription);
    	
   		try {
			// Open the file and read the text
   			serviceProfiles = sdpFileReader.getFileText();
   			sdpFileReader.close();
		} 
		catch (NullPointerException e) {
			// Purposefully a NullPointerException could be thrown
			e.printStackTrace();
			return null;
		}
		catch (FileNotFoundException e) {
			// Purposefully a FileNotFoundException could be thrown
			e.printStackTrace();
			return null;
		}
		catch (IOException e) {
			// Purposefully a IOException could be thrown
			e.printStackTrace();
			return null;
		}
		
		// Add a line feed in the call forward profile
		serviceProfiles += "\n";
		
    	// Reads the XML file related to that service
    	
		File profilesDirFile = new File(serviceRepository);

		// Get the directory registered Service Profiles  
		File[] arqs = profilesDirFile.listFiles(new XmlFilenameFilter());
		if (arqs == null) throw new FileNotFoundException();
	    	
		// Run over the array of Service Profiles files
		for (int i = 0; i < arqs.length; i++) {
			// Open the file and read the text
   			sdpFileReader = new SdpFileReader(arqs[i]);
   			serviceProfiles += sdpFileReader.getFileText();
   			sdpFileReader.close();
   			// Add a line feed between 2 different profiles
   			serviceProfiles += "\n";
		}
    	
		return serviceProfiles;
	}
    
    /**
     * Converts a String document to an internal XML format Document
     * @param doc	
     * @return An internal XML representation of the XML document passed as argument.
     * 			In case passed document format is invalid, a null object is returned.
     */
	public Document stringToDocument(String doc) throws IOException, SAXException {
    	Document d =null;
		StringReader reader = new StringReader(doc);
		String charRead = new String();
		boolean foundStandardHeader = false;
		
		reader.mark(1);
		for (int c = reader.read(); !foundStandardHeader && c != -1; c = reader.read()) {
			if (c == '<') {
				charRead = "";
				for (c = reader.read(); c != -1 && c != '>'; c = reader.read())
					charRead += String.valueOf((char) c);
				if (c == '>' && charRead.compareTo("?xml version=\"1.0\"?") == 0) foundStandardHeader = true;
			}
			if (foundStandardHeader == false) reader.mark(1);
		}
		if (foundStandardHeader) { 
			reader.reset();
			// Only this document is parsed: the text stops before the next XML header.
			StringBuffer document = new StringBuffer();
			for (int c = reader.read(); c != -1; c = reader.read())
				document.append((char) c);
			if (document.indexOf("<?xml", 1) != -1)
				document.setLength(document.indexOf("<?xml", 1));
			reader = new StringReader(document.toString());
			DOMParser parser = new DOMParser();
			parser.parse(new InputSource(reader));
			d = parser.getDocument();
		}
		// Close the stream reader instance
		try {
			reader.close();
		}
		catch (NullPointerException e) {
			// Purposefully : the stream could be null!
			System.out.println("There was a problem closing a stream.\n\tContinuing...\n");
		}

		return d;
	}
}

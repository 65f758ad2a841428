package matrix.sip.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

import matrix.sip.server.sipagent.SdpFileReader;
import sydeno.qnc.XmlFilenameFilter;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class contains methods used to get and interpret service
 * profile files from the server.
 */
public class ProfileManager {
    // A string to hold all the profiles from the serviceProfiles
    // directory.
    String serviceProfiles = "";
    
    // The directory that holds all the service profiles for Matrix.
    private String serviceRepository = "serviceprofilerepository";
    
    // This file holds the SDP parameters specific to Matrix.
    private String sdpMediaDescription = "sdpmediadescription/sdpParameters.txt";
    
    public ProfileManager () {
    }
    
    // This method searches through the profiles directory of the given service and returns
    // all the service profile xml objects and the SDP parameters as a
    // large string.
    public String getServiceProfiles(String service) 
        throws NullPointerException, FileNotFoundException, IOException, SAXException {
        if (service.indexOf(".",0) != -1) {
            service = service.substring(0, service.indexOf(".",0));
        }
        serviceRepository += "/" + service + "/" + "profiles";
        
        // A SDPFileReader to get the SDP file.
        SdpFileReader sdpFile = new SdpFileReader(sdpMediaDescription);
        // Get the SDP data and attach it to the profile string.
        try {
            serviceProfiles = sdpFile.getFileText();
            sdpFile.close();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return null;
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
        // Indicate the end of the SDP data and the beginning of the XML data
        // with a single newline character.
        serviceProfiles += "\n";

        // This next part gets all the xml files from the repository and 
        // returns them in a string.
        // Create a file object of the directory we want to read from.
        File[] files = new File(serviceRepository).listFiles(new XmlFilenameFilter());
        // If the directory can't be listed raise an exception.
        if (files == null) {
            throw new FileNotFoundException();
        }
        for (int i = 0; i < files.length; i++) {
            SdpFileReader profileFile = new SdpFileReader(files[i]);
            serviceProfiles += profileFile.getFileText();
            profileFile.close();
            // In order to delimit multiple xml files (which is more than likely
            // what is in the directory), we can add a newline character.
            serviceProfiles += "\n";
        }
        
        return serviceProfiles;
    }
    
    /**
     * Finds the first XML document in a string and parses it.
     * @return The Document found, or null if there is no XML header.
     */
    public Document stringToDocument(String wholeString) throws IOException, SAXException {
        Document parsedDoc = null;
        StringReader inStream = new StringReader(wholeString);
        String currLine = new String();
        boolean foundHeader = false;
        int ch;
        
        // First we skip ahead until we hit '?xml'. 
        inStream.mark(1);
        for (ch = inStream.read(); 
             (foundHeader == false) && (ch != -1); 
              ch = inStream.read()) {
            // Check if this a the opening <.
            if (ch == '<') {
                currLine = "";
                // Read the tag up to its closing >.
                for (ch = inStream.read(); 
                     (ch != -1) && (ch != '>'); 
                     ch = inStream.read()) {
                    // Append the read character to the currLine
                    // string.
                    currLine += String.valueOf((char)ch);
                }
                if ((ch == '>') && (currLine.compareTo("?xml version=\"1.0\"?") == 0))
                    foundHeader = true;
            }
            if (foundHeader == false)
                inStream.mark(1);
        }
        
        if (foundHeader) {
            inStream.reset();
            // Only this document is parsed: the text stops before the next XML header.
            StringBuffer document = new StringBuffer();
            for (ch = inStream.read(); ch != -1; ch = inStream.read())
                document.append((char) ch);
            if (document.indexOf("<?xml", 1) != -1)
                document.setLength(document.indexOf("<?xml", 1));
            inStream = new StringReader(document.toString());
            // Create the Xerces DOM parser.
            DOMParser dp = new DOMParser();    // from org.apache.xerces.parsers
            try {
                dp.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dp.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException se) {
                // The parser can't switch these off; parse with its defaults.
            }
            dp.parse(new InputSource(inStream));
            
            // The parsed document.
            parsedDoc = dp.getDocument();     // from org.w3c.dom
        }

        try {
            inStream.close();
        } catch ( NullPointerException npe ) {
            System.out.println( "There was a problem closing a stream.\n\tContinuing...\n" );
        }
        
        return parsedDoc;
    }
}

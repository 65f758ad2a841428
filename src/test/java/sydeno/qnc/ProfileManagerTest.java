/*
 * Checks two ProfileManager classes, one in sydeno.qnc and one in matrix.sip.server. The checks
 * cover parsing the first XML profile out of a message body and reading a service's profiles
 * without leaving descriptors open. XmlFilenameFilter is checked for choosing profile files by
 * their .xml ending in any case.
 */
package sydeno.qnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Reading a profile out of a message body, and the choice of profile files.
 */
public class ProfileManagerTest {

    @Test
    public void theFirstXmlDocumentOfAStringIsParsed() throws Exception {
        // SDP lines come first and the profile after them is parsed; a body with no XML gives
        // null.
        String body = "v=0\ns=QNC service\n" + SipPeer.profile(2);
        assertEquals("2", new ProfileManager().stringToDocument(body).getElementsByTagName("version").item(0).getTextContent());
        assertNull(new ProfileManager().stringToDocument("v=0\ns=QNC service\n"));
        // a tag before the XML header does not hide it, in either generation
        String tagFirst = "<b>\n" + SipPeer.profile(1);
        assertEquals("1", new ProfileManager().stringToDocument(tagFirst).getElementsByTagName("version").item(0).getTextContent());
        assertEquals("1", new matrix.sip.server.ProfileManager().stringToDocument(tagFirst).getElementsByTagName("version").item(0).getTextContent());
        // of several profiles, as getServiceProfiles joins them, the first is read
        String profiles = "v=0\n" + SipPeer.profile(1) + "\n" + SipPeer.profile(2) + "\n";
        assertEquals("1", new ProfileManager().stringToDocument(profiles).getElementsByTagName("version").item(0).getTextContent());
        assertEquals("1", new matrix.sip.server.ProfileManager().stringToDocument(profiles).getElementsByTagName("version").item(0).getTextContent());
    }

    @Test
    public void readingTheProfilesLeavesNoFileOpen() throws Exception {
        // Counts this process's open descriptors through /proc/self/fd, so it runs only where that
        // directory exists. Twenty reads that each leaked one descriptor would pass the margin of
        // ten.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++) {
            new ProfileManager().getServiceProfiles("gallery");
            new matrix.sip.server.ProfileManager().getServiceProfiles("gallery");
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void onlyXmlFilesAreProfiles() {
        XmlFilenameFilter filter = new XmlFilenameFilter();
        // The match ignores case and needs .xml at the very end, and an empty name is refused.
        assertTrue(filter.accept(null, "gallery_v1.xml"));
        assertTrue(filter.accept(null, "GALLERY.XML"));
        assertFalse(filter.accept(null, "gallery.xml.txt"));
        assertFalse(filter.accept(null, ""));
    }
}

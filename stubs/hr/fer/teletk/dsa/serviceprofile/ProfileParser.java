/*
 * Stand-in for the outside service profile library, which no registry serves.
 * Only the members that the project calls are here.
 */
package hr.fer.teletk.dsa.serviceprofile;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads elements out of a service profile.
 */
public class ProfileParser {

    /**
     * Returns the XML text of the first element of the given name in the document, or null when
     * there is none.
     */
    public String getParameter(Document document, XmlElement element) {
        Node node = find(document, element);
        if (node == null)
            return null;
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the XML text of the first element of the given name in an XML text.
     */
    public String getParameter(String xml, XmlElement element) {
        return getParameter(parse(xml), element);
    }

    /**
     * Returns the text of the first element of the given name in an XML text.
     */
    public String getParameterValue(String xml, XmlElement element) {
        Node node = find(parse(xml), element);
        return node == null ? null : node.getTextContent();
    }

    private static Node find(Document document, XmlElement element) {
        if (document == null)
            return null;
        NodeList nodes = document.getElementsByTagName(element.getName());
        return nodes.getLength() == 0 ? null : nodes.item(0);
    }

    private static Document parse(String xml) {
        if (xml == null)
            return null;
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

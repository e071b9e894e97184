/*
 * Wraps the standard XML APIs: DOM parsing, turning a node back into text, and Android's pull
 * serializer. Each call makes a new factory, so no parser or transformer state is shared between
 * calls. Parser setup and SAX failures are reported as checked IOExceptions, so callers handle bad
 * XML like any other read failure. Transform failures become an unchecked IllegalStateException.
 */
package de.cyletix.wms.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * XML helpers.
 */
public final class Xml {

    /**
     * Parses the stream into a DOM document. Malformed XML is reported as an IOException.
     */
    public static Document streamToDocument(InputStream stream) throws IOException {
        try {
            // The factory keeps its defaults, so the parse is not namespace-aware.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Invalid XML.", e);
        }
    }

    /**
     * The node and its children as XML text, without an XML declaration.
     */
    public static String nodeToString(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Without this, the output would begin with an <?xml …?> declaration, which is not
            // wanted when the text is embedded elsewhere.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            // A DOMSource built from a single node serialises only that node's subtree, not the
            // whole document.
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    public static XmlSerializer newSerializer() {
        // The returned serializer needs setOutput before any document can be written to it.
        return android.util.Xml.newSerializer();
    }
}

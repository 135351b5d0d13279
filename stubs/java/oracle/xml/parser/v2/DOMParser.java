// Stand-in for Oracle's XML parser (oracle.xml.parser.v2.DOMParser): parses with Xerces
// into an XMLDocument, with the options the console sets.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;

import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser {
    private final org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.DOMParser();
    private PrintStream err = System.err;
    private boolean warnings;
    private boolean preserveWhitespace = true;

    public DOMParser() {
        try {
            parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                               XMLDocument.class.getName());
            parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        } catch (SAXException ex) {
            throw new IllegalStateException(ex);
        }
        parser.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException ex) {
                if (warnings)
                    err.println("XML warning: " + ex.getMessage());
            }

            public void error(SAXParseException ex) {
                err.println("XML error: " + ex.getMessage());
            }

            public void fatalError(SAXParseException ex) throws SAXException {
                throw new XMLParseException(ex);
            }
        });
    }

    public void parse(InputStream is) throws SAXException, IOException {
        parse(new InputSource(is));
    }

    public void parse(Reader r) throws SAXException, IOException {
        parse(new InputSource(r));
    }

    private void parse(InputSource src) throws SAXException, IOException {
        parser.parse(src);
        if (!preserveWhitespace)
            dropWhitespace(getDocument());
    }

    private static void dropWhitespace(Node n) {
        for (Node c = n.getFirstChild(); c != null; ) {
            Node next = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty())
                n.removeChild(c);
            else
                dropWhitespace(c);
            c = next;
        }
    }

    public XMLDocument getDocument() {
        return (XMLDocument) parser.getDocument();
    }

    public void setErrorStream(OutputStream out) {
        err = out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, true);
    }

    /**
     * Any mode other than 0 only turns on the SAX validation feature, so this stub has no separate
     * XML Schema validation, unlike Oracle's parser, whose validation modes include schema
     * validation.
     */
    public void setValidationMode(int mode) {
        try {
            parser.setFeature("http://xml.org/sax/features/validation", mode != 0);
        } catch (SAXException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void setPreserveWhitespace(boolean preserve) {
        preserveWhitespace = preserve;
    }

    public void showWarnings(boolean show) {
        warnings = show;
    }

    public void setEntityResolver(EntityResolver resolver) {
        parser.setEntityResolver(resolver);
    }
}

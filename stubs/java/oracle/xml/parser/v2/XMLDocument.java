// Stand-in for Oracle's XML parser: a Xerces DOM document made of XMLElements, with
// XPath selection and printing.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLDocument extends DocumentImpl {
    public Element createElement(String tagName) {
        return new XMLElement(this, null, tagName);
    }

    public Element createElementNS(String namespaceURI, String qualifiedName) {
        return new XMLElement(this, namespaceURI, qualifiedName);
    }

    public Element createElementNS(String namespaceURI, String qualifiedName, String localName) {
        return new XMLElement(this, namespaceURI, qualifiedName, localName);
    }

    public Node selectSingleNode(String xpath) throws XPathExpressionException {
        return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, this, XPathConstants.NODE);
    }

    public NodeList selectNodes(String xpath) throws XPathExpressionException {
        return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, this, XPathConstants.NODESET);
    }

    /** Writes the document, indented, without an XML declaration. */
    public void print(Writer out) throws IOException {
        write(new StreamResult(out), null);
        out.flush();
    }

    void write(OutputStream out, String encoding) throws IOException {
        write(new StreamResult(out), encoding);
    }

    private void write(Result result, String encoding) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            if (encoding == null)
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            else
                t.setOutputProperty(OutputKeys.ENCODING, encoding);
            t.transform(new DOMSource(this), result);
        } catch (TransformerException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }
}

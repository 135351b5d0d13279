// Stand-in for Oracle's XML parser: its DOMImplementation, answered by the JDK's.
package oracle.xml.parser.v2;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

public class XMLDOMImplementation implements DOMImplementation {
    private final DOMImplementation impl;

    public XMLDOMImplementation() {
        try {
            impl = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
        } catch (ParserConfigurationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public boolean hasFeature(String feature, String version) {
        return impl.hasFeature(feature, version);
    }

    public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId) {
        return impl.createDocumentType(qualifiedName, publicId, systemId);
    }

    /**
     * Returns the JDK's own Document, not an XMLDocument as Oracle's class does, so casting the
     * result to XMLDocument fails.
     */
    public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) {
        return impl.createDocument(namespaceURI, qualifiedName, doctype);
    }

    public Object getFeature(String feature, String version) {
        return impl.getFeature(feature, version);
    }
}

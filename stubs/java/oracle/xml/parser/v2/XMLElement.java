// Stand-in for Oracle's XML parser: the element class of an XMLDocument.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;

public class XMLElement extends ElementNSImpl {
    protected XMLElement(CoreDocumentImpl doc, String namespaceURI, String qualifiedName) {
        super(doc, namespaceURI, qualifiedName);
    }

    protected XMLElement(CoreDocumentImpl doc, String namespaceURI, String qualifiedName, String localName) {
        super(doc, namespaceURI, qualifiedName, localName);
    }
}

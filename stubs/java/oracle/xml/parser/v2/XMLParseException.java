// Stand-in for Oracle's XML parser: the exception for a text that is not well formed.
package oracle.xml.parser.v2;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLParseException extends SAXException {
    public XMLParseException(SAXParseException cause) {
        super("line " + cause.getLineNumber() + ", column " + cause.getColumnNumber() + ": "
              + cause.getMessage(), cause);
    }
}

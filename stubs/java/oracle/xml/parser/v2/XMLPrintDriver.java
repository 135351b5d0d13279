// Stand-in for Oracle's XML parser: prints a whole XMLDocument, with its declaration, to a stream.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;

public class XMLPrintDriver {
    private final OutputStream out;
    private String encoding = "UTF-8";

    public XMLPrintDriver(OutputStream out) {
        this.out = out;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void printDocument(XMLDocument doc) throws IOException {
        doc.write(out, encoding);
    }

    public void close() throws IOException {
        out.close();
    }
}

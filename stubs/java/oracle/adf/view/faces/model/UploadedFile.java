// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): a file uploaded through af:inputFile.
package oracle.adf.view.faces.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Unlike the ADF Faces interface, this keeps no content type.
 */
public class UploadedFile implements Serializable {
    private final String filename;
    private final byte[] content;

    public UploadedFile(String filename, byte[] content) {
        this.filename = filename;
        this.content = content;
    }

    public String getFilename() {
        return filename;
    }

    public long getLength() {
        return content.length;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }
}

// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): af:inputFile, a file input valued with an UploadedFile.
package oracle.adf.view.faces.component.core.input;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.faces.application.FacesMessage;
import javax.faces.component.html.HtmlInputFile;
import javax.faces.context.FacesContext;
import javax.faces.convert.ConverterException;
import javax.servlet.http.Part;

import oracle.adf.view.faces.model.UploadedFile;

public class CoreInputFile extends HtmlInputFile {
    protected Object getConvertedValue(FacesContext ctx, Object submitted) {
        Part part = submitted instanceof Part ? (Part) submitted : null;
        String name = part == null ? null : part.getSubmittedFileName();
        if (name == null || name.isEmpty()) {
            return null;
        }
        try (InputStream in = part.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1;) {
                bytes.write(buf, 0, n);
            }
            return new UploadedFile(name, bytes.toByteArray());
        } catch (IOException e) {
            String msg = "Cannot read the uploaded file " + name + ": " + e.getMessage();
            throw new ConverterException(new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, msg));
        }
    }

    // the upload belongs to its request: keep it out of the view state
    public void updateModel(FacesContext ctx) {
        super.updateModel(ctx);
        if (isValid()) {
            setValue(null);
            setLocalValueSet(false);
        }
    }
}

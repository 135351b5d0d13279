// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): converts java.awt.Color to and from "#rrggbb".
package oracle.adf.view.faces.convert;

import java.awt.Color;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

import oracle.mapviewer.share.style.StyleUtils;

public class ColorConverter implements Converter {
    public Object getAsObject(FacesContext context, UIComponent component, String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // Only #rrggbb is accepted here; the ADF Faces converter also accepts the patterns set on
        // it.
        if (!text.trim().matches("#[0-9a-fA-F]{6}")) {
            String msg = "\"" + text + "\" is not a color #rrggbb";
            throw new ConverterException(new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, msg));
        }
        return new Color(Integer.parseInt(text.trim().substring(1), 16));
    }

    public String getAsString(FacesContext context, UIComponent component, Object value) {
        if (value instanceof Color) {
            return StyleUtils.getHexidecimalString((Color) value);
        }
        return value == null ? "" : value.toString();
    }
}

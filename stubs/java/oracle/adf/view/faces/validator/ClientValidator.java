// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): a validator with a client-side check.
package oracle.adf.view.faces.validator;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

public interface ClientValidator {
    String getClientScript(FacesContext context, UIComponent component);

    String getClientValidation(FacesContext context, UIComponent component);
}

/*
 * Plugs a validator into JSF and ADF Faces whose browser-side check is the JavaScript object built
 * from the expression that getClientValidation returns, while getClientScript emits no extra
 * script.
 */
package oracle.mapviewer.webconsole.validators;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;

import oracle.adf.view.faces.validator.ClientValidator;

public class ManageTilesValidator implements ClientValidator, Validator{

    public void setValidatorId(String string) {
        id = string;
    }
    
    public String id;
    public ManageTilesValidator() {
        super();
    }

    public String getClientScript(FacesContext facesContext, UIComponent uIComponent) {
        return "";
    }

    public String getClientValidation(FacesContext facesContext, UIComponent uIComponent) {
        
        // The page must already define a JavaScript ManageTilesValidator constructor, because
        // getClientScript contributes none.
        return "new ManageTilesValidator()";
    }
        

    public void validate(FacesContext facesContext, UIComponent uIComponent, Object object) {
    }

}

// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): as under ADF Faces, an empty field reaches its
// bean property as null. The field submits null (web.xml: INTERPRET_EMPTY_STRING_SUBMITTED_VALUES_AS_NULL);
// while the model is updated, this resolver keeps the EL from turning that null into "" for a String.
package oracle.adf.view.faces.el;

import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseId;

public class EmptyFieldResolver extends CompositeELResolver {
    public Object convertToType(ELContext ctx, Object obj, Class<?> type) {
        if (obj == null && type == String.class
                && FacesContext.getCurrentInstance().getCurrentPhaseId() == PhaseId.UPDATE_MODEL_VALUES) {
            ctx.setPropertyResolved(true);
        }
        return null;
    }
}

// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): Facelets handler of the af: tags, turning
// their listener attributes into MethodListeners.
package oracle.adf.view.faces.webapp;

import java.io.IOException;

import javax.el.ValueExpression;
import javax.faces.component.UIComponent;
import javax.faces.view.facelets.ComponentConfig;
import javax.faces.view.facelets.ComponentHandler;
import javax.faces.view.facelets.FaceletContext;
import javax.faces.view.facelets.MetaRuleset;
import javax.faces.view.facelets.TagAttribute;

import oracle.adf.view.faces.event.LaunchEvent;
import oracle.adf.view.faces.event.MethodListener;
import oracle.adf.view.faces.event.PollEvent;
import oracle.adf.view.faces.event.ReturnEvent;
import oracle.adf.view.faces.event.SelectionEvent;

public class AdfComponentHandler extends ComponentHandler {
    private static final String[] NAMES = {"selectionListener", "launchListener", "returnListener", "pollListener"};
    private static final Class<?>[] EVENTS = {SelectionEvent.class, LaunchEvent.class, ReturnEvent.class, PollEvent.class};

    public AdfComponentHandler(ComponentConfig config) {
        super(config);
    }

    @SuppressWarnings("rawtypes")
    protected MetaRuleset createMetaRuleset(Class type) {
        MetaRuleset rules = super.createMetaRuleset(type);
        for (String name : NAMES) {
            rules.ignore(name);
        }
        return rules;
    }

    // a session bean may still hold (by "binding") the component of an earlier view: MyFaces would
    // reuse it with its old children and state, so make it build a new one
    public void apply(FaceletContext ctx, UIComponent parent) throws IOException {
        ValueExpression binding = getBinding() == null ? null : getBinding().getValueExpression(ctx, Object.class);
        Object old = binding == null ? null : binding.getValue(ctx);
        if (old instanceof UIComponent && root((UIComponent) old) != root(parent) && !binding.isReadOnly(ctx)) {
            binding.setValue(ctx, null);
        }
        super.apply(ctx, parent);
    }

    private static UIComponent root(UIComponent c) {
        return c.getParent() == null ? c : root(c.getParent());
    }

    public void onComponentCreated(FaceletContext ctx, UIComponent c, UIComponent parent) {
        for (int i = 0; i < NAMES.length; i++) {
            TagAttribute a = getAttribute(NAMES[i]);
            if (a != null) {
                ((MethodListener.Holder) c).addFacesListener(
                        new MethodListener(NAMES[i], a.getMethodExpression(ctx, null, new Class<?>[] {EVENTS[i]})));
            }
        }
    }
}

// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): af:poll submits its form after "interval" ms,
// sending a PollEvent.
package oracle.adf.view.faces.component.core;

import java.io.IOException;

import javax.faces.FacesException;
import javax.faces.component.UIComponent;
import javax.faces.component.UIComponentBase;
import javax.faces.component.UIForm;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.event.FacesListener;
import javax.faces.event.PhaseId;

import oracle.adf.view.faces.event.MethodListener;
import oracle.adf.view.faces.event.PollEvent;

public class CorePoll extends UIComponentBase implements MethodListener.Holder {
    public String getFamily() {
        return "oracle.adf.Poll";
    }

    public int getInterval() {
        return Integer.parseInt(String.valueOf(getStateHelper().eval("interval", 5000)));
    }

    public void setInterval(int interval) {
        getStateHelper().put("interval", interval);
    }

    public void addFacesListener(FacesListener listener) {
        super.addFacesListener(listener);
    }

    public void decode(FacesContext ctx) {
        if (ctx.getExternalContext().getRequestParameterMap().containsKey(getClientId(ctx))) {
            PollEvent event = new PollEvent(this);
            event.setPhaseId(PhaseId.INVOKE_APPLICATION);
            queueEvent(event);
        }
    }

    public void encodeEnd(FacesContext ctx) throws IOException {
        UIComponent form = getParent();
        while (form != null && !(form instanceof UIForm)) {
            form = form.getParent();
        }
        if (form == null) {
            throw new FacesException("af:poll " + getClientId(ctx) + " must be inside a form");
        }
        ResponseWriter out = ctx.getResponseWriter();
        out.startElement("script", this);
        out.writeAttribute("type", "text/javascript", null);
        // The poll submits the whole form as a full page request, where ADF Faces polls through a
        // partial page request.
        out.write("setTimeout(function(){var f=document.getElementById('" + form.getClientId(ctx)
                + "'),i=document.createElement('input');i.type='hidden';i.name='" + getClientId(ctx)
                + "';i.value='poll';f.appendChild(i);f.submit();}," + getInterval() + ");");
        out.endElement("script");
        super.encodeEnd(ctx);
    }
}

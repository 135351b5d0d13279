// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): af:table, a data table whose rows are selected
// by inputs named "<clientId>:selected" valued with the row key (the row index).
package oracle.adf.view.faces.component.core.data;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.faces.component.html.HtmlDataTable;
import javax.faces.context.FacesContext;
import javax.faces.event.FacesListener;
import javax.faces.event.PhaseId;

import oracle.adf.view.faces.event.MethodListener;
import oracle.adf.view.faces.event.SelectionEvent;
import oracle.adf.view.faces.model.RowKeySet;

public class CoreTable extends HtmlDataTable implements MethodListener.Holder {
    private final RowKeySet selection = new RowKeySet();

    public String getRowKey() {
        return getRowIndex() < 0 ? null : String.valueOf(getRowIndex());
    }

    public void setRowKey(String rowKey) {
        setRowIndex(rowKey == null ? -1 : Integer.parseInt(rowKey));
    }

    public RowKeySet getSelectionState() {
        return selection;
    }

    public void addFacesListener(FacesListener listener) {
        super.addFacesListener(listener);
    }

    public void decode(FacesContext ctx) {
        super.decode(ctx);
        String[] posted = ctx.getExternalContext().getRequestParameterValuesMap().get(getClientId(ctx) + ":selected");
        Set<String> keys = new LinkedHashSet<>();
        int rows = getRowCount();
        for (String key : posted == null ? new String[0] : posted) {
            if (key.matches("\\d{1,9}") && (rows < 0 || Integer.parseInt(key) < rows)) {
                keys.add(key);
            }
        }
        if (!keys.equals(selection.getKeySet())) {
            selection.clear();
            selection.getKeySet().addAll(keys);
            SelectionEvent event = new SelectionEvent(this);
            event.setPhaseId(PhaseId.UPDATE_MODEL_VALUES);
            queueEvent(event);
        }
    }

    // the selection goes into the view state, so a submit tells whether it changed
    public Object saveState(FacesContext ctx) {
        return new Object[] {super.saveState(ctx), new LinkedHashSet<>(selection.getKeySet())};
    }

    @SuppressWarnings("unchecked")
    public void restoreState(FacesContext ctx, Object state) {
        if (state != null) {
            super.restoreState(ctx, ((Object[]) state)[0]);
            selection.clear();
            selection.getKeySet().addAll((Set<String>) ((Object[]) state)[1]);
        }
    }
}

// Stand-in for ADF Faces 10.1.3 (oracle.adf.view.faces): a tree model, here the list of its top rows.
package oracle.adf.view.faces.model;

import java.util.List;

import javax.faces.model.ListDataModel;

/**
 * Lists only top rows; ADF's TreeModel can also enter child rows.
 */
public abstract class TreeModel extends ListDataModel<Object> {
    protected TreeModel(List<Object> rows) {
        super(rows);
    }
}

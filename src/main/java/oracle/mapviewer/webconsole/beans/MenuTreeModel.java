/*
 * Wraps an object or list in an ADF ChildPropertyTreeModel that finds children under the
 * configured property name. The model is built on first request and discarded whenever the
 * instance or property name changes, so the next getModel rebuilds it.
 */
package oracle.mapviewer.webconsole.beans;

import java.beans.IntrospectionException;
import java.util.List;

import oracle.adf.view.faces.model.ChildPropertyTreeModel;
import oracle.adf.view.faces.model.TreeModel;

public class MenuTreeModel
{
  private String propertyName;
  private Object instance;
  /**
   * Transient, so it is not serialized and is rebuilt by getModel when needed.
   */
  private transient TreeModel model;

  private void initFields()
  {
    propertyName = null;
    instance = null;
    model = null;    
  }

  public TreeModel getModel() throws IntrospectionException
  {
    if (model == null)
    {
        model = new ChildPropertyTreeModel(getInstance(), getChildProperty());    
    }
      return model;
  }

  public String getChildProperty()
  {
    return propertyName;
  }

  public void setChildProperty(String pname)
  {
    propertyName = pname;
    model = null;
  }

  public void setInstance(Object instance)
  {
    this.instance = instance;
    model = null;
  }

  public Object getInstance()
  {
    return instance;
  }

  /**
   * Lets a List be bound directly as the tree's root instance.
   */
  public void setListInstance(List instance)
  {
    setInstance(instance);
  }
  
  public MenuTreeModel()
  {
    initFields();
  }
}

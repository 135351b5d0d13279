/*
 * Holds one menu entry for the web console: label, navigation targets, icon, type, child entries
 * and visibility flags. When adminMenu is set, visibility depends on whether the current user is
 * an admin, and the shown flag is ignored.
 */
package oracle.mapviewer.webconsole.beans;

import java.util.List;

import oracle.mapviewer.webconsole.JSFUtils;

public class MenuItem
{
  private String label;
  private String outcome;
  private String viewId;
  private String destination;
  private String icon;
  private String type;
  private List children;
  private boolean readOnly;
  private boolean shown;
  private boolean adminMenu;

  /**
   * New items have type "default", are shown, are editable, and are not admin-only.
   */
  private void initFields()
  {
    label = null;
    outcome = null;
    viewId = null;
    destination = null;
    icon = null;
    type = "default";
    children = null;
    readOnly = false;
    shown = true;
    adminMenu = false;
  }
  
  public MenuItem()
  {
    initFields();
  }
  
  public void setLabel(String label)
  {
    this.label = label;
  }

  public String getLabel()
  {
    return label;
  }

  public void setOutcome(String outcome)
  {
    this.outcome = outcome;
  }

  public String getOutcome()
  {
    return outcome;
  }
  
  public void setViewId(String viewId)
  {
    this.viewId = viewId;
  }

  public String getViewId()
  {
    return viewId;
  }

  public void setDestination(String destination)
  {
    this.destination = destination;
  }

  public String getDestination()
  {
    return destination;
  }

  public void setIcon(String icon)
  {
    this.icon = icon;
  }

  public String getIcon()
  {
    return icon;
  }
  
  /**
   * Returns the same icon value as getIcon.
   */
  public String getIco()
  {
    return icon;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public String getType()
  {
    return type;
  }
  
  public void setChildren(List children)
  {
    this.children = children;
  }

  public List getChildren()
  {
    return children;
  }

  public void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
  }

  public boolean isReadOnly()
  {
    return readOnly;
  }

  public void setShown(boolean shown)
  {
    this.shown = shown;
  }

  public boolean isShown()
  {
    // For admin menus the result comes only from the role check; otherwise it is the shown flag.
    return (adminMenu?isAdminRole():shown);
  }

  public void setAdminMenu(boolean adminMenu)
  {
    this.adminMenu = adminMenu;
  }

  public boolean isAdminMenu()
  {
    return adminMenu;
  }

  /**
   * Any exception from the role lookup is treated as not admin, so admin menus stay hidden.
   */
  private boolean isAdminRole()
  {
    try
    {
      return JSFUtils.isAdmin();
    }
    catch(Exception e)
    {
      return false;
    }
  }

}

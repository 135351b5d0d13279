/*
 * Acts as a JSF managed bean behind an ADF Faces table of map data sources. refresh copies the
 * running server's MapperConfig data sources into DataSrcInfo rows, but only for an admin user;
 * otherwise the table is empty. Row actions read the table's selection state, whose keys are
 * string row indexes into the dataSources array, so the array order must match what the table
 * rendered. Deletion runs through a dialog: handleDialogLaunch passes the selected name to the
 * dialog, deleteDialogConfirm returns "confirm-delete", and deleteDialogDone then calls
 * deleteDataSrc.
 */
package oracle.mapviewer.webconsole.beans;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.faces.event.ActionEvent;

import oracle.adf.view.faces.component.core.data.CoreTable;
import oracle.adf.view.faces.context.AdfFacesContext;
import oracle.adf.view.faces.event.LaunchEvent;
import oracle.adf.view.faces.event.ReturnEvent;
import oracle.adf.view.faces.event.SelectionEvent;
import oracle.adf.view.faces.model.RowKeySet;
import oracle.lbs.mapserver.core.MapperConfig;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.lbs.mapserver.oms;
import oracle.mapviewer.webconsole.JSFUtils;

public class DataSources
{
    /**
     * The array index equals the table's row key, parsed from its string form.
     */
    private DataSrcInfo[] dataSources;
    /**
     * Set by markCurrentRow and reset to null after a successful delete.
     */
    private Integer selectedRow;
    private CoreTable uiTable;

    private void initFields()
    {
        selectedRow = null;
    }

    public DataSources()
    {
        initFields();
        refresh();
    }

    public String refresh()
    {
        MapperConfig cfg = RealWorker.getConfig();

        if( cfg != null && JSFUtils.isAdmin())
        {
            MapperConfig.MapDataSource[] mdss = cfg.mapDataSources;
            dataSources = new DataSrcInfo[mdss.length];
            for( int i = 0; i < mdss.length; i++ )
            {
                MapperConfig.MapDataSource ds = mdss[i];
                DataSrcInfo info = new DataSrcInfo();
                info.setName( ds.name );
                info.setContainerDS( ds.containerDS );
                // The URL is built only when both host and SID are set; for example, mode
                // "jdbc:oracle:thin", host "db1", port 1521 and SID "orcl" give
                // "jdbc:oracle:thin:@db1:1521:orcl". Otherwise setUrl is not called.
                if( ds.jdbcHost != null && ds.jdbcSID != null )
                {
                    info.setUrl( ds.jdbcMode + ":@" + ds.jdbcHost + ":" + ds.jdbcPort + ":"
                        + ds.jdbcSID );
                }
                info.setUser( ds.jdbcUser );
                info.setMaxConn( ds.maxConn );
                info.setTnsName( ds.tnsName );
                info.setNumMappers( ds.numMappers );
                info.setPassword( ds.jdbcPasswd );

                dataSources[i] = info;
            }

            // After the rows are rebuilt, the metadata and map cache instance beans, when they
            // exist, are refreshed as well.
            Metadata meta = (Metadata)JSFUtils.getManagedBean( "metadata" );
            if( meta != null )
            {
                meta.refresh(null);
            }

            MapCacheInstances mcis = (MapCacheInstances)JSFUtils.getManagedBean( "adminMCIs" );
            if( mcis != null )
            {
                mcis.refresh();
            }
            
            // Clears the selection because old row keys would now index into the rebuilt array.
            if(uiTable != null)
            {
                uiTable.getSelectionState().clear();
            }

            return "success";
        }
        else
        {
            // With no config, or for a non-admin user, the table gets an empty array, and the
            // outcome is still "success".
            dataSources = new DataSrcInfo[0];
            return "success";
        }
    }

    public DataSrcInfo[] getDataSources()
    {
        return dataSources;
    }
    
    public void setSelectedRow(Integer selectedRow)
    { 
        this.selectedRow = selectedRow; 
    }

    public Integer getSelectedRow()
    {
        return selectedRow;
    }

    /**
     * If several keys are selected, the last one iterated wins.
     */
    public void markCurrentRow(SelectionEvent e)
    {
       RowKeySet rows = uiTable.getSelectionState();
       Set set = rows.getKeySet();
       Iterator iter = set.iterator();
       while (iter.hasNext())
       {
            selectedRow = new Integer((String)iter.next());
       }
    }

    public String deleteDataSrc()
    {
        if(uiTable == null)
            return null;
        RowKeySet rows = uiTable.getSelectionState();
        Set set = rows.getKeySet();
        Iterator iter = set.iterator();
        // pos stays -1 when nothing is selected, which produces the "exception" outcome.
        int pos = -1;
        while (iter.hasNext())
        {
            pos = Integer.parseInt((String)iter.next());
        }
        if( pos < 0 )
        {
            return "exception";
        }
        DataSrcInfo ds = dataSources[pos];
        try
        {
            // Removal needs both the name and the password of the data source; a false result
            // means the server did not remove it.
            boolean res = RealWorker.getConfig().removeDataSource( ds.getName(), ds.getPassword() );
            if( res )
            {
                 selectedRow = null;
                 // refresh rebuilds the rows and clears the selection, and addPartialTarget then
                 // re-renders only the table through partial page rendering.
                 refresh();
                 JSFUtils.addInfoMessage( JSFUtils.getStringFromBundle( "dsrc_delete_ok" ) );
                 AdfFacesContext.getCurrentInstance().addPartialTarget(uiTable);
                 return "success";
            }
            else
            {
                 JSFUtils.addErrorMessage( JSFUtils.getStringFromBundle( "dsrc_delete_error" ) );
                 return "exception";
            }
        }
        catch( Exception ex )
        {
            JSFUtils.addErrorMessage( JSFUtils.getStringFromBundle( "dsrc_delete_error" ) + " : "
               + ex.getMessage() );
            return "exception";
        }
    }

    public String clearMetadataCache()
    {
        if(uiTable == null)
            return null;
        RowKeySet rows = uiTable.getSelectionState();
        Set set = rows.getKeySet();
        Iterator iter = set.iterator();
        int pos = -1;
        while (iter.hasNext())
        {
           pos = Integer.parseInt((String)iter.next());
        }
        if( pos < 0 )
        {
            return "exception";
        }
        DataSrcInfo ds = dataSources[pos];
        try
        {
            // Clears the server's cached metadata for the selected data source name only.
            oms.server.clearCache( ds.getName() );
            JSFUtils.addInfoMessage( JSFUtils.getStringFromBundle( "clear_metacache_ok" ) );
            return "success";
        }
        catch( Exception ex )
        {
            JSFUtils.addErrorMessage( JSFUtils.getStringFromBundle( "clear_metacache_error" ) + " : "
               + ex.getMessage() );
            return "exception";
        }
    }

    public void cancelDelete(ActionEvent actionEvent)
    {
        // Returning null makes deleteDialogDone skip the delete.
        AdfFacesContext.getCurrentInstance().returnFromDialog(null, null);
    }
    
    public void deleteDialogDone(ReturnEvent e)
    {
        String res = (String)e.getReturnValue();
        if(res != null && res.equals("confirm-delete"))
            deleteDataSrc();
    }

    public void deleteDialogConfirm(ActionEvent actionEvent)
    {
        AdfFacesContext.getCurrentInstance().returnFromDialog("confirm-delete", null);
        // The process scope is cleared after the dialog returns, so dialog state does not carry
        // over to the next launch.
        AdfFacesContext.getCurrentInstance().getProcessScope().clear();
    }

    public void handleDialogLaunch(LaunchEvent e)
    {
        RowKeySet rows = uiTable.getSelectionState();
        Set set = rows.getKeySet();
        Iterator iter = set.iterator();
        int pos = -1;
        while (iter.hasNext())
        {
            pos = Integer.parseInt((String)iter.next());
        }
        // An empty or out-of-range selection launches the dialog without the data source name.
        if(pos < 0 || pos >= dataSources.length)
            return;
        String ds = dataSources[pos].getName();
        Map criteriaLaunch = e.getDialogParameters();
        // Passes the name under the key "dataSourceToDelete" to the dialog page.
        criteriaLaunch.put("dataSourceToDelete", ds);
    }
    
    public String edit()
    {
        JSFUtils.addInfoMessage("Editing data source is not supported yet. \n" +
            "You can however delete and create it again with new settings.");
        // A null outcome keeps the current view, where only the info message is added.
        return null;
    }

    public void setUiTable( CoreTable uiTable )
    {
        this.uiTable = uiTable;
    }

    public CoreTable getUiTable()
    {
        return uiTable;
    }
}

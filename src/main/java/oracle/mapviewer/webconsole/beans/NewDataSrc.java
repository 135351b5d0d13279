/*
 * Holds the form fields for defining a new map data source, pre-filled with defaults. createNewDS
 * registers the source with the server config. A successful creation clears the identifying
 * fields, asks the other beans that list data sources to reload, and queues a success message. A
 * validation or creation failure queues an error message and returns the "exception" outcome.
 */
package oracle.mapviewer.webconsole.beans;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import oracle.lbs.mapserver.core.MapperConfig;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.mapviewer.webconsole.JSFUtils;

/**
 * Bean for creating new data sources.
 *
 */
public class NewDataSrc {
    /**
     * Shared by every instance. Each value equals its label, and createNewDS compares type against
     * these exact strings to decide which connection fields it sends.
     */
    private static SelectItem[] dataSrcTypes =
        { new SelectItem("JDBC URL", "JDBC URL"),
          new SelectItem("J2EE DS", "J2EE DS"),
          new SelectItem("TNS name", "TNS name")
        };

    private String  name;
    private String  type;
    private String  containerDS;
    private String  tnsName;
    private String  host;
    private String  sid;
    private String  port;
    private String  user;
    private String  password;

    private String  mode; // not used
    private int     numMappers;
    private int     maxConns;
    private boolean allowJDBCThemeBasedFOI;

    /**
     * The defaults describe a JDBC URL type on port 1521 with 3 mappers and at most 100
     * connections.
     */
    private void initFields() {
        name = "";
        type = "JDBC URL";
        containerDS = "jdbc/OracleDS";
        tnsName = "";
        host = "";
        sid = "";
        port = "1521";
        user = "scott";
        password = "tiger";

        mode = "thin";
        numMappers = 3;
        maxConns = 100;
        allowJDBCThemeBasedFOI = false;
    }

    public NewDataSrc() {
        initFields();
    }

    public SelectItem[] getDataSrcTypes() {
        return dataSrcTypes;
    }

    public void typeChanged(ValueChangeEvent e) {
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }


    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }


    public void setContainerDS(String containerDS) {
        this.containerDS = containerDS;
    }

    public String getContainerDS() {
        return containerDS;
    }


    public void setTnsName(String tnsName) {
        this.tnsName = tnsName;
    }

    public String getTnsName() {
        return tnsName;
    }


    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }


    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSid() {
        return sid;
    }


    public void setPort(String port) {
        this.port = port;
    }

    public String getPort() {
        return port;
    }


    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }


    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setNumMappers(int numMappers) {
        this.numMappers = numMappers;
    }

    public int getNumMappers() {
        return numMappers;
    }

    public void setMaxConns(int maxConns) {
        this.maxConns = maxConns;
    }

    public int getMaxConns() {
        return maxConns;
    }

    public void setAllowJDBCThemeBasedFOI(boolean allow) {
        allowJDBCThemeBasedFOI = allow;
    }

    public boolean allowJDBCThemeBasedFOI() {
        return allowJDBCThemeBasedFOI;
    }

    public void createDataSrc_submitted(ActionEvent actionEvent) {
    }

    /**
     * Checks the name before the config, so an empty name reports no_name_error even when the
     * server config is not ready. Returns a navigation outcome, either "success" or "exception".
     */
    public String createNewDS() {
        MapperConfig config = RealWorker.getConfig();

        if (name == null || name.length() == 0) {
            JSFUtils.addErrorMessage(JSFUtils.getStringFromBundle("no_name_error"));
            return "exception";
        }
        if (config == null) {
            JSFUtils.addErrorMessage(JSFUtils.getStringFromBundle("mv_not_ready"));
            return "exception";
        }

        // The container data source is sent only for type "J2EE DS" and the TNS name only for "TNS
        // name", and each only when non-empty; otherwise null is passed. Host, port, sid, user and
        // password are always sent, and the mode argument is the literal "thin" rather than the
        // mode field.
        String _containerDS = ( type.equals("J2EE DS") && containerDS != null && containerDS.length() != 0 )? containerDS : null;
        String _jdbcTNSName = ( type.equals("TNS name") && tnsName != null && tnsName.length() != 0)? tnsName : null;
        try {
            config.addMapDataSource(name, _containerDS, user, password, _jdbcTNSName, host,
                    port, sid, "thin", maxConns, numMappers, allowJDBCThemeBasedFOI);

            // Only name, containerDS, tnsName, user and password are reset. Host, port, sid and
            // the pool settings keep their values for the next entry.
            name = ""; // clear fields
            containerDS = "jdbc/OracleDS";
            tnsName = "";
            user = "";
            password = "";

            // refresh list of data sources
            DataSources adminDs = (DataSources) JSFUtils.getManagedBean("adminDataSrcs");
            // Each bean is looked up by its managed-bean name and may be absent. The metadata bean
            // is refreshed only when the data sources bean was not found.
            if (adminDs != null)
                adminDs.refresh();
            Metadata meta = (Metadata) JSFUtils.getManagedBean("metadata");
            if (adminDs == null && meta != null)
                meta.refresh(null);
            MapCacheInstances mcis = (MapCacheInstances) JSFUtils.getManagedBean("adminMCIs");
            if (mcis != null)
                mcis.refresh();

            JSFUtils.addInfoMessage(JSFUtils.getStringFromBundle("dsrc_create_ok"));
            return "success";
        } catch (Throwable ex) {
            // Catching Throwable turns any failure, errors included, into a page message and the
            // "exception" outcome.
            ex.printStackTrace(System.err);
            JSFUtils.addErrorMessage(JSFUtils.getStringFromBundle("dsrc_create_error") + " : " + ex.getMessage());
        }
        return "exception";
    }
}

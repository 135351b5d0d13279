package oracle.mapviewer.webconsole.beans;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;

import oracle.lbs.mapcache.MCSServlet;
import oracle.lbs.mapserver.core.MapperConfig;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.lbs.mapserver.oms;
import oracle.mapviewer.webconsole.JSFUtils;
import oracle.mapviewer.webconsole.MVConfigDom;
import oracle.sdovis.util.Util;

/**
 * This class is used as backend for viewing and manipulating MapViewer's core
 * configuration file.
 *
 */
public class MVConfig {
    private String file;

    private String fileContents;

    private boolean changed;

    String contextPath;

    // initialize all fields to default
    private void initFields() {
        // no file has been modified yet
        changed = false;
        // we have the context path hardcoded here
        contextPath = "/mapviewer";
    }

    public MVConfig() {
        super();
        initFields();
    }

    public String getFile() {
        MapperConfig config = RealWorker.getConfig();

        if (config == null) {
            // now, the mapviewer is not ready...
            return "";
        }

        file = config.getConfigFileName();
        return file;
    }

    public void setFileContents(String fileContents) {
        this.fileContents = fileContents;
        System.out.println("new contents: \n" + fileContents);
    }

    /**
     * Edited contents are shown only when longer than 10 characters. Null or shorter edits fall
     * back to the file on disk, and a read failure shows as empty text.
     */
    public String getFileContents() {
        if (fileContents != null && fileContents.length() > 10)
            return fileContents;

        // getFile() sets the file field, and leaves it as it was when the configuration is not
        // loaded yet.
        getFile();
        if (file == null || file.length() == 0)
            return "";

        try {
            byte[] bytes = Util.readFile(file);
            // Decoded with the platform default charset, the same one save() encodes with, so the
            // text survives the trip.
            return new String(bytes);
        } catch (Exception ex) {
            // can not display the file, so just return an empty string
            return "";
        }
    }

    public boolean isChanged() {
        return changed;
    }

    public String save() {
        // Returning null keeps JSF on the current page so the message is shown.
        if (fileContents == null || fileContents.length() == 0) {
            JSFUtils.addErrorMessage(
                "Null file contents encountered. Please cancel and try again.");
            return null;
        }

        /* Before we accept the new file contents, do a simple well-formed check */
        Exception[] exs = new Exception[1];
        ByteArrayInputStream bais = new ByteArrayInputStream(fileContents.getBytes());
        if (!MVConfigDom.isWellFormed(bais, exs)) {
            JSFUtils.addErrorMessage("The config file is not well formed: " +
                                     (exs[0] != null ? exs[0].getMessage() : "check your edits."));

            return null;
        }

        // file is assigned only by getFile(), so that must have run first. If it is still null,
        // the constructor throws and the error branch reports it.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(fileContents.getBytes());
            fos.close();

            JSFUtils.addInfoMessage("File mapViewerConfig.xml has been saved.");
            // Clearing the edit buffer makes the next getFileContents() reread the saved file.
            fileContents = null;
        } catch (Exception ex) {
            JSFUtils.addErrorMessage("The config file cannot be saved: " + ex.getMessage());
            return null;
        }

        return "success";
    }

    public String saveAndRestart() {
        String res = save();
        // Restart happens only after a successful save, so a rejected edit leaves the running
        // server untouched.
        if (!"success".equals(res)) {
            return null;
        }
        return restart();
    }

    public String restart() {
        try {
            oms.restart();

            // also that we also need to refresh data source list
            DataSources adminDs = (DataSources) JSFUtils.getManagedBean("adminDataSrcs");
            if (adminDs != null)
                adminDs.refresh();

            // invalidate service metadata
            Metadata meta = (Metadata) JSFUtils.getManagedBean("metadata");
            if (adminDs == null && meta != null)
                meta.refresh(null);

            // refresh map cache instances
            MapCacheInstances mcis = (MapCacheInstances) JSFUtils.getManagedBean("adminMCIs");
            if (mcis != null)
                mcis.refresh();

            JSFUtils.addInfoMessage("MapViewer has been restarted.");
            return "restarted";
        } catch (Exception e) {
            JSFUtils.addErrorMessage("Exception restarting MapViewer: " + e.getMessage());
        }
        return null;
    }

    public String restartMCS() {
        try {
            MCSServlet.server.restart();
            JSFUtils.addInfoMessage("Map cache server has been restarted.");
        } catch (Exception ex) {
            JSFUtils.addErrorMessage("Failed to restart Map cache server: " + ex.getMessage());
        }
        return null;
    }

    public String cancel() {
        // Discards unsaved edits only; the file on disk was never touched.
        fileContents = null;
        JSFUtils.addInfoMessage("File mapViewerConfig.xml has been revered back to original.");
        return "cancel";
    }

    /**
     * This method returns the current version of MapViewer.
     *
     * @return MapViewer version used for display. If MapViewer service is not
     *         ready, then a String indicating waiting for MapViewer to startup.
     */
    public String getVersion() {
        MapperConfig cfg = RealWorker.getConfig();
        if (cfg == null) {
            return "waiting for MapViewer to start up...";
        }
        return cfg.versionString;
    }
}

/*
 * Holds one data source's settings as plain properties, each setter storing its value unchanged
 * and each getter returning it; nothing is checked or derived here, so whatever fills a row
 * decides which values are valid.
 */
package oracle.mapviewer.webconsole.beans;

/**
 * A row of the data sources table.
 */
public class DataSrcInfo
{
    private String name;
    private String containerDS;
    private String url;
    private String user;
    private String password;
    private String tnsName;
    /**
     * Both int fields start at 0 until their setters are called, so a row built without them shows
     * 0 rather than an empty cell.
     */
    private int maxConn;
    private int numMappers;

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setContainerDS(String containerDS)
    {
        this.containerDS = containerDS;
    }

    public String getContainerDS()
    {
        return containerDS;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getUser()
    {
        return user;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

    public void setTnsName(String tnsName)
    {
        this.tnsName = tnsName;
    }

    public String getTnsName()
    {
        return tnsName;
    }

    public void setMaxConn(int maxConn)
    {
        this.maxConn = maxConn;
    }

    public int getMaxConn()
    {
        return maxConn;
    }

    public void setNumMappers(int numMappers)
    {
        this.numMappers = numMappers;
    }

    public int getNumMappers()
    {
        return numMappers;
    }
}

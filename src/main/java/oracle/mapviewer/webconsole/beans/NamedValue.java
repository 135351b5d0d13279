package oracle.mapviewer.webconsole.beans;

/**
 * A name and its value: a row of a map tile layer's adapter properties table.
 */
public class NamedValue
{
    private String name;
    private String value;

    /**
     * The no-argument constructor lets JSF create an empty row, with name and value null until
     * set.
     */
    public NamedValue()
    {
    }

    public NamedValue(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}

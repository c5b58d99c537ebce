package app.messaging;

/**
 * Event kinds and the string value used for each one in stored or sent form.
 */
public enum EventKind {

    CALL("call"),
    LINK("link");

    public String value;

    private EventKind(String value)
    {
        this.value = value;
    }

    /**
     * Gets the {@link EventKind} by name
     *
     * @param val Name of the value
     * @return {@link EventKind} on success<br/>
     *          Null otherwise
     */
    public static EventKind fromValue(String val)
    {
        // Matching is exact and case-sensitive; unknown values and null give null instead of
        // throwing.
        for (EventKind item : values())
        {
            if (item.getValue().equals(val))
            {
                return item;
            }
        }

        return null;
    }

    public String getValue()
    {
        return value;
    }
}

package app.messaging;

import util.Copyable;

/**
 * Message sent along a route; two messages are equal when their routes share a key, whatever their
 * ids or bodies.
 */
public class RoutedMessage implements Copyable {

    public final Route route;
    public final String id, name;
    public String body;
    public final boolean urgent;
    public Long remoteId;

    /**
     * Constructor
     *
     * @param id Unique Id
     * @param name The message
     * @param urgent Urgent flag
     * @param route {@link Route}
     */
    public RoutedMessage(String id, String name, boolean urgent, Route route)
    {
        this.id = id;
        this.name = name;
        this.urgent = urgent;
        this.route = route;
    }

    /*
     *****************************************************************
     ** Overrides
     *****************************************************************
     */

    /**
     * Checks wether the two objects are equal
     *
     * @param obj the object to compare
     * @return <code>true</code> If the objects are equal<br/>
     *          <code>false</code> Otherwise
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        if (obj == null || !(obj instanceof RoutedMessage))
        {
            return false;
        }

        RoutedMessage target = (RoutedMessage)obj;

        // Two different messages on the same route key compare equal.
        return target.route.equals(route);
    }

    @Override
    public int hashCode()
    {
        return route.hashCode();
    }

    /**
     * Creates a copy
     *
     * @return Copied instance
     */
    @Override
    public RoutedMessage copy()
    {
        return new RoutedMessage(this);
    }

    /*
     *****************************************************************
     ** Copy
     *****************************************************************
     */

    /**
     * Constructor
     *
     * @param source Source object
     */
    public RoutedMessage(RoutedMessage source)
    {
        id = source.id;
        name = source.name;
        body = source.body;
        urgent = source.urgent;
        // The route is copied so the params map of the copy can change apart from the source; a
        // null route throws here.
        route = source.route.copy();
        remoteId = source.remoteId;
    }
}

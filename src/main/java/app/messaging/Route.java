package app.messaging;

import util.Copyable;

import java.util.HashMap;
import java.util.Map;

/**
 * Route target addressed by key; equality rests on the key alone, so label, kind, params and
 * remote id play no part.
 */
public class Route implements Copyable {

    public final String key;
    public final String label;
    public final EventKind kind;
    /**
     * Not final, so it can be set after construction and is carried over by the copy constructor.
     */
    public Long remoteId;
    public final Map<String, String> params;

    /**
     * Constructor
     *
     * @param label Label
     * @param key Key
     * @param params Parameters
     * @param kind {@link EventKind}
     */
    public Route(String label, String key, EventKind kind, Map<String, String> params)
    {
        this.key = key;
        this.label = label;
        this.params = params;
        this.kind = kind;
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

        if (obj == null || !(obj instanceof Route))
        {
            return false;
        }

        Route target = (Route)obj;

        // A null key on this route makes the comparison throw, while a null key on the other side
        // gives false.
        return target.key.equals(key);
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    /**
     * Creates a shallow copy
     *
     * @return Copied instance
     */
    @Override
    public Route copy()
    {
        // The params map is new, yet its strings and the kind are shared with the source.
        return new Route(this);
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
    public Route(Route source)
    {
        key = source.key;
        label = source.label;
        // A null source params map makes this throw, while the main constructor allows one.
        params = new HashMap<>(source.params);
        kind = source.kind;
        remoteId = source.remoteId;
    }
}

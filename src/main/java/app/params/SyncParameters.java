/*
 * MapParameters whose put, get and clone all lock this instance. As a result, a clone's
 * entry-by-entry copy never runs alongside a put made through this object.
 */
package app.params;

public final class SyncParameters extends MapParameters
{
    @Override
    public final synchronized Parameters put(Object value, String key)
    {
        super.put(value, key);
        return this;
    }

    @Override
    public final synchronized Object get(String key)
    {
        return map.get(key);
    }

    @Override
    public final synchronized Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}

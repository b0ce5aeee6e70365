/*
 * Parameters backed by a ConcurrentHashMap. put ignores a null key, removes the key when given a
 * null value and returns this so that calls can be chained. clone gives the copy a new map filled
 * with the same entries.
 */
package app.params;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapParameters extends BaseParameters implements Serializable, Cloneable
{
    public ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();

    @Override
    public Parameters put(Object value, String key)
    {
        if (key == null)
        {
            // ConcurrentHashMap throws NullPointerException on null keys, so a null key is ignored
            // here instead.
            return this;
        }

        final ConcurrentHashMap<String, Object> targetMap = map;

        if (value != null)
        {
            targetMap.put(key, value);
        }
        else
        {
            // A null value cannot be stored in ConcurrentHashMap either, so it clears the key; for
            // example, put(null, "x") removes "x".
            targetMap.remove(key);
        }

        return this;
    }

    @Override
    public Object get(String key)
    {
        return map.get(key);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        final MapParameters params = (MapParameters)super.clone();
        // The copy gets a map of its own, so changing it leaves this one as it is.
        params.map = new ConcurrentHashMap<>();

        for (Map.Entry<String, Object> entry : map.entrySet())
        {
            final String key = entry.getKey();
            // Only the map is new: the value objects themselves are shared between the original
            // and the copy.
            params.put(entry.getValue(), key);
        }

        return params;
    }

    @Override
    public final String toString()
    {
        return "[parameters=" + this.map + "]";
    }
}

/*
 * Typed getters over Parameters.get. A missing key, seen as null, gives the default, while a
 * stored value of another type throws ClassCastException. Note the argument order: getInt takes
 * the default first, and getBoolean takes the key first.
 */
package app.params;

public abstract class BaseParameters implements Parameters
{
    public final int getInt(int defaultValue, String key)
    {
        Object object = get(key);

        if (object == null)
        {
            return defaultValue;
        }

        return (Integer)object;
    }

    public final boolean getBoolean(String key, boolean def)
    {
        Object object = get(key);

        if (object == null)
        {
            return def;
        }

        return (Boolean)object;
    }
}

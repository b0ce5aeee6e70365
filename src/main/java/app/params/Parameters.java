/*
 * Key-value store with chaining put; BaseParameters treats a null result from get as a missing
 * key.
 */
package app.params;

public interface Parameters
{
    Parameters put(Object value, String key);

    Object get(String key);
}

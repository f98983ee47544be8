package net.belnetec.androidsdk.common;

/**
 * Client function to select some items based on their values.
 * @param <T> - type of values to be selected.
 */
public interface Selector<T> 
{
    /**
     * Checks item for some condition.
     * @param item - an item to be checked.
     * @return true if the item satisfy to some condition, false otherwise.
     */
    boolean check(T item);
}

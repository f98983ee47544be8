package net.belnetec.androidsdk.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class for working with list
 */
public class CollectionUtils {

    /**
     * Creates a list from list using converter.
     *
     * @param list - converted list
     * @param converter - converter, with its help elements of final list will be filled
     * @param <T> - initial type of elements
     * @param <V> - final type of elements
     * @return a new list filled with elements from list using converter
     */
    public static <T, V> List<V> convertList(List<T> list, Converter<T, V> converter) {
        // Presized to the input size. The output keeps the input's order and length, including any
        // nulls the converter returns.
        ArrayList<V> ret = new ArrayList<V>(list.size());
        for (T elem : list)
            ret.add(converter.convert(elem));
        return ret;
    }



    /**
     * @param list - collection for search
     * @param obj - element for search
     * @param converter - converter, with its help list elements will be converted
     * @param <T> - initial type of elements
     * @param <V> - final type of elements
     * @return 'true' if and only if list contain obj
     */
    public static <T, V> boolean contains(Iterable<T> list, V obj, Converter<T, V> converter) {
        // A null target cannot call equals, so it matches elements whose converted value is null.
        // The search stops at the first match without converting the remaining elements.
        if (obj == null) {
            for (T elem : list)
                if (converter.convert(elem) == null)
                    return true;

        } else {
            for (T elem : list)
                if (obj.equals(converter.convert(elem)))
                    return true;
        }

        // Reached on no match and on an empty input.
        return false;
    }



    /**
     *
     * @param list - container from which items will be selected
     * @param selector - selector for item checking
     * @param <T> - type of elements
     * @return selected items from list
     */
    public static <T> List<T> select(List<T> list, Selector<T> selector) {
        // Returns a new list in input order; the input is not modified.
        ArrayList<T> ret = new ArrayList<T>();
        for (T elem : list)
            if (selector.check(elem))
                ret.add(elem);
        return ret;
    }



    /**
     *
     * @param list - container from which items will be selected
     * @param selector - selector for item checking
     * @param <T> - type of elements
     * @return selected items from collection
     */
    public static <T> Collection<T> select(Collection<T> list, Selector<T> selector) {
        // Always returns an ArrayList whatever the input type, ordered as the input iterates.
        ArrayList<T> ret = new ArrayList<T>();
        for (T elem : list)
            if (selector.check(elem))
                ret.add(elem);
        return ret;
    }
}

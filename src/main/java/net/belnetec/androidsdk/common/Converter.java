package net.belnetec.androidsdk.common;

/*
*   This is 'converter', which convert object of one type to object of another type.
*/
public interface Converter<T, V> {
    /**
     *
     * @param convertible - object for converting
     * @return the result of converting of 'convertible' object
     */
    V convert(T convertible);
}

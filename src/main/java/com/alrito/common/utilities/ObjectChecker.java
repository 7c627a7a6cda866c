/*
 * Static helpers that treat null, empty strings, empty collections and empty maps alike as empty,
 * plus null-tolerant equality and unboxing.
 */
package com.alrito.common.utilities;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class ObjectChecker {

    /**
     * True for null, an empty string, and an empty collection or map.
     */
    public static boolean isEmptyOrNull(Object obj) {
        if (obj == null)
            return true;
        // Only length zero counts, so a blank string such as " " is not empty.
        if (obj instanceof String)
            return ((String) obj).isEmpty();
        if (obj instanceof Collection)
            return ((Collection<?>) obj).isEmpty();
        if (obj instanceof Map)
            return ((Map<?, ?>) obj).isEmpty();
        // Arrays and every other type fall through as non-empty, even new Object[0].
        return false;
    }

    public static boolean isNotEmptyOrNull(Object obj) {
        return !isEmptyOrNull(obj);
    }

    /**
     * The first element that is neither null nor empty, or null when there is none.
     */
    public static Object getFirstNotEmptyObj(Object[] objects) {
        // A null array throws NullPointerException; for {null, "", "a"} the result is "a".
        for (Object obj : objects) {
            if (isNotEmptyOrNull(obj))
                return obj;
        }
        return null;
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static boolean areNotEqual(Object first, Object second) {
        return !areEqual(first, second);
    }

    /**
     * Null counts as false.
     */
    public static boolean isTrue(Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    public static long toZeroIfNull(Long value) {
        return value == null ? 0L : value;
    }

    public static boolean isAnyEqualToFirst(Object first, Object... others) {
        // With no others the result is false, and a null first value matches a null other.
        for (Object other : others) {
            if (areEqual(first, other))
                return true;
        }
        return false;
    }
}

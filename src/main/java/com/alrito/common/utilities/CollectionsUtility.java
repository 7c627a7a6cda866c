package com.alrito.common.utilities;

import java.util.List;

public class CollectionsUtility {

    /**
     * Gives a raw or wildcard list the element type the caller expects, for example a List<Map> as
     * a List<Map<String, Object>>.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> castList(List<?> list) {
        // Unchecked: a wrong element type fails later, where an element is read, not here.
        return (List<T>) list;
    }
}

/*
 * Immutable name and value pair; the value can be any object, including null.
 */
package com.alrito.common.flatobjects.http;

public class NameValue {
    private final String name;
    private final Object value;

    public NameValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}

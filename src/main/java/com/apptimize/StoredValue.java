/*
 * A served value and its type name, which getVariable must match; a true usesDefault makes
 * getVariable return the caller's default yet still mark the key used.
 */
package com.apptimize;

public class StoredValue {
    private final String type;
    private final Object value;
    private final boolean usesDefault;

    public StoredValue(String type, Object value, boolean usesDefault) {
        this.type = type;
        this.value = value;
        this.usesDefault = usesDefault;
    }

    public String getType() {
        return this.type;
    }

    public Object getValue() {
        return this.value;
    }

    public boolean usesDefault() {
        return this.usesDefault;
    }
}

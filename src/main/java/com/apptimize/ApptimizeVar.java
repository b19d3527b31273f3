/*
 * A variable request whose name, type and element type getVariable matches against a StoredValue,
 * falling back to defaultValue.
 */
package com.apptimize;

public class ApptimizeVar<T> {
    final String name;
    final String type;
    final String elementType;
    final T defaultValue;

    public ApptimizeVar(String name, String type, String elementType, T defaultValue) {
        this.name = name;
        this.type = type;
        this.elementType = elementType;
        this.defaultValue = defaultValue;
    }
}

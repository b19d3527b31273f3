/*
 * Stored collection whose element type must also match the variable's, or getVariable reports
 * VariableHasWrongType.
 */
package com.apptimize;

public class CollectionValue extends StoredValue {
    private final String elementType;

    public CollectionValue(String type, String elementType, Object value, boolean usesDefault) {
        super(type, value, usesDefault);
        this.elementType = elementType;
    }

    public String getElementType() {
        return this.elementType;
    }
}

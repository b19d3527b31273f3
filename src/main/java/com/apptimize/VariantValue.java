/*
 * Keeps the method name in StoredValue's value slot, typed "variant" and never default;
 * getMethodName casts it back, and getVariantName feeds listeners and test infos.
 */
package com.apptimize;

// a test's variant: its name and the method of the ApptimizeTest that it runs
public class VariantValue extends StoredValue {
    private final String variantName;

    public VariantValue(String variantName, String methodName) {
        super("variant", methodName, false);
        this.variantName = variantName;
    }

    public String getVariantName() {
        return this.variantName;
    }

    public String getMethodName() {
        return (String) getValue();
    }
}

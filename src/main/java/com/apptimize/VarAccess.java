/*
 * Static readers of ApptimizeVar's package-private fields; getDefaultValue returns the default as
 * Object, since the wildcard type drops T.
 */
package com.apptimize;

public class VarAccess {
    public static String getName(ApptimizeVar<?> variable) {
        return variable.name;
    }

    public static String getType(ApptimizeVar<?> variable) {
        return variable.type;
    }

    public static String getElementType(ApptimizeVar<?> variable) {
        return variable.elementType;
    }

    public static Object getDefaultValue(ApptimizeVar<?> variable) {
        return variable.defaultValue;
    }
}

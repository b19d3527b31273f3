/*
 * Runs experiment variants, reads typed variables and forwards value and event changes to one
 * shared store, and it also checks and reads configuration properties. runExperiment looks up the
 * stored value for a test name and passes any variant to invokeTest. invokeTest finds the
 * variant's no-argument method by reflection and calls it on the test object, falling back to
 * baseline() when no usable method exists. getVariable compares the stored value's type and
 * element type with the variable's before returning either the stored value or the default. The
 * static counter is shared by every instance; a non-zero value changes several checks, and
 * getVariable advances it while Logger.toggled is set.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ExperimentClient {
    /**
     * Used as the log tag for every Logger call in this class.
     */
    private static final String TAG = ExperimentClient.class.getSimpleName();

    /**
     * validateProperties accepts only these property names; any other name makes it throw.
     */
    static final Set<String> RESERVED_KEYS;
    /**
     * lookupMapped uses this table, through getEnvironment, to turn an accepted environment value
     * into its result.
     */
    static final Map<String, String> ENVIRONMENT_VALUES;
    /**
     * The same kind of table as ENVIRONMENT_VALUES, used by getRegion.
     */
    static final Map<String, String> REGION_VALUES;

    /**
     * It is mutable, static and unsynchronized. invokeTest, getVariable and validateProperties
     * copy it into a local when they start, so a change during a call does not affect that call.
     */
    public static int counter;
    private final ExperimentStore store;
    private final ClientManager manager;
    private final ErrorReporter reporter;
    private final Context context;
    private final String appKey;
    private final QueueHolder firstQueue;
    private final QueueHolder secondQueue;
    private final ApptimizeOptions options;

    /**
     * Methods refer to these entries by index, up to 63, so reordering them changes which message
     * or key each call uses. Each entry is produced once, when the class is initialized.
     */
    private static final String[] STRINGS = {
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars("")),
            decode(toXoredChars(""))

    };

    static {
        // Duplicate names collapse in the set. The set is wrapped as unmodifiable below, so no
        // caller can change the accepted names.
        Set<String> set = new HashSet<String>();
        String[] strings = {
                decode(toXoredChars("")),
                decode(toXoredChars("")),
                decode(toXoredChars("")),
                decode(toXoredChars("")),
                decode(toXoredChars("")),
                decode(toXoredChars("")),
                decode(toXoredChars(""))
        };

        for(String key : strings) {
            set.add(key);
        }

        RESERVED_KEYS = Collections.unmodifiableSet(set);

        // Each put produces both its key and its value; a repeated key would replace the earlier
        // value.
        Map<String, String> valueMap = new HashMap<String, String>();
        valueMap.put(decode(toXoredChars("")), decode(toXoredChars("")));
        valueMap.put(decode(toXoredChars("")), decode(toXoredChars("")));
        valueMap.put(decode(toXoredChars("")), decode(toXoredChars("")));
        ENVIRONMENT_VALUES = Collections.unmodifiableMap(valueMap);

        valueMap = new HashMap<String, String>();
        valueMap.put(decode(toXoredChars("")), decode(toXoredChars("")));
        valueMap.put(decode(toXoredChars("")), decode(toXoredChars("")));
        valueMap.put(decode(toXoredChars("")), decode(toXoredChars("")));
        REGION_VALUES = Collections.unmodifiableMap(valueMap);
    }

    /**
     * Collaborators are stored exactly as given, without null checks. If counter is non-zero,
     * every construction flips the global Logger.toggled, so two such constructions leave it
     * unchanged.
     */
    public ExperimentClient(ExperimentStore store, ClientManager manager, ErrorReporter reporter, Context context, String appKey, QueueHolder firstQueue, QueueHolder secondQueue, ApptimizeOptions options) {
        this.store = store;
        this.manager = manager;
        this.reporter = reporter;
        this.context = context;
        this.appKey = appKey;
        this.firstQueue = firstQueue;
        this.secondQueue = secondQueue;
        this.options = options;
        if(counter != 0) {
            Logger.toggled = !Logger.toggled;
        }
    }

    /**
     * Failures come back as a returned RuntimeException rather than a thrown one. Null means the
     * variant ran, the baseline ran, or a non-runtime failure was logged. With no variant, the
     * method name stays STRINGS[44].
     */
    public static RuntimeException invokeTest(ApptimizeTest test, VariantValue variant, String testName, ExperimentStore store) {
        int count = counter;
        String methodName = STRINGS[44];

        try {
            if(variant != null) {
                methodName = variant.getMethodName();
            }

            Method method;
            try {
                method = test.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                method = null;
                String alternativeName = null;
                String reportedName = methodName;
                if(methodName.contains(STRINGS[34])) {
                    alternativeName = methodName.replace(STRINGS[45], STRINGS[33]);
                } else if(methodName.contains(STRINGS[24])) {
                    alternativeName = methodName.replace(STRINGS[37], STRINGS[41]);
                    reportedName = alternativeName;
                }

                if(alternativeName != null) {
                    try {
                        method = test.getClass().getMethod(alternativeName);
                        methodName = alternativeName;
                    } catch (NoSuchMethodException e2) {
                        method = null;
                    }
                }

                // If neither name resolved, the test runs its baseline instead.
                if(method == null) {
                    Logger.warn(TAG, STRINGS[42] + reportedName + STRINGS[25] + testName + STRINGS[20]);
                    methodName = STRINGS[29];
                    test.baseline();
                    return null;
                }
            }

            if(variant != null) {
                Logger.debug(TAG, STRINGS[28] + testName + STRINGS[22] + methodName + STRINGS[18]);
            }

            // A method that declares any checked exception is never invoked, and the baseline runs
            // instead. For example, a variant method declared to throw IOException goes to
            // baseline().
            Class[] exceptionTypes = method.getExceptionTypes();
            for(int i = 0; i < exceptionTypes.length; ++i) {
                Class exceptionType = exceptionTypes[i];
                if(!RuntimeException.class.isAssignableFrom(exceptionType)) {
                    Logger.warn(TAG, STRINGS[47] + methodName + STRINGS[43] + testName + STRINGS[32]);
                    methodName = STRINGS[35];
                    test.baseline();
                    return null;
                }

                // with a non-zero counter only the first declared exception is checked
                if(count != 0) {
                    break;
                }
            }

            // The test is marked used before it is invoked, so it still counts as used if the call
            // fails.
            if(variant != null && store != null) {
                store.markUsed(StringUtil.join(STRINGS[30], null, testName));
            }

            try {
                method.invoke(test);
                return null;
            } catch (IllegalAccessException e) {
                Logger.error(TAG, STRINGS[49] + methodName + STRINGS[39] + testName + STRINGS[40], e);
                methodName = STRINGS[23];
                test.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // Runtime exceptions thrown by the variant method are unwrapped and returned. Any
                // other cause, such as an Error, is only logged; the method returns null and the
                // baseline is not run.
                if(e.getCause() instanceof RuntimeException) {
                    Logger.error(TAG, STRINGS[48] + methodName + STRINGS[38] + testName + STRINGS[31], e);
                    return (RuntimeException)e.getCause();
                }

                Logger.error(TAG, STRINGS[46] + methodName + STRINGS[36] + testName + STRINGS[21], e);
                return null;
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, STRINGS[19] + methodName + STRINGS[27] + testName + STRINGS[26], e);
            return e;
        }
    }

    /**
     * Returns null on success, or the RuntimeException raised by the variant or the baseline, so
     * the caller decides whether to throw it.
     */
    public RuntimeException runExperiment(String testName, ApptimizeTest test) {
        VariantValue variant = null;

        try {
            String key = StringUtil.join(STRINGS[9], null, testName);
            StoredValue value = this.store.lookup(key);
            // A missing value is only logged. The variant stays null and invokeTest then uses its
            // default method name.
            if(value == null) {
                Logger.info(TAG, STRINGS[11] + testName + STRINGS[7]);
            }

            if(value instanceof VariantValue) {
                variant = (VariantValue)value;
            } else if(value != null || counter != 0) {
                Logger.debug(TAG, STRINGS[6] + testName + STRINGS[8]);
            }
        } catch (Exception e) {
            Logger.fatal(TAG, STRINGS[10], e);
            try {
                test.baseline();
                return null;
            } catch (RuntimeException e1) {
                return e1;
            }
        }

        return invokeTest(test, variant, testName, this.store);
    }

    public ExperimentStore getStore() {
        return this.store;
    }

    public ClientManager getManager() {
        return this.manager;
    }

    public void deleteKey(String key) {
        this.store.deleteKey(key);
    }

    public void setNumber(String key, double value) {
        this.store.setNumber(key, value);
    }

    public void addNumber(String key, double value) {
        this.store.addNumber(key, value);
    }

    public void recordEvent(String name, EventType type, Map<String, Object> attributes) {
        // The attributes are copied into a new map, so later changes by the caller do not reach
        // the store. Null attributes make the HashMap constructor throw NullPointerException.
        this.store.recordEvent(name, type, new HashMap<String, Object>(attributes));
    }

    /**
     * Returns the default when the value is missing, has the wrong type, is not a collection when
     * an element type is expected, or has the wrong element type. Each mismatch also reports
     * VariableHasWrongType.
     */
    public <T> T getVariable(ApptimizeVar<T> variable) {
        int count = counter;
        Object defaultValue = VarAccess.getDefaultValue(variable);
        String name = VarAccess.getName(variable);
        StoredValue value = this.store.lookup(name);
        if(value == null) {
            Logger.info(TAG, STRINGS[51] + StringUtil.quote(name) + STRINGS[58]);
            return (T) defaultValue;
        } else if(!value.getType().equals(VarAccess.getType(variable))) {
            Logger.warn(TAG, STRINGS[52] + StringUtil.quote(name) + STRINGS[53] + value.getType() + STRINGS[60]);
            this.reporter.errors().report(ErrorCode.VariableHasWrongType);
            return (T) defaultValue;
        } else {
            String expectedElementType = VarAccess.getElementType(variable);
            // Element types are checked only for variables that declare one.
            if(expectedElementType != null) {
                if(!(value instanceof CollectionValue)) {
                    Logger.warn(TAG, STRINGS[56] + StringUtil.quote(name) + STRINGS[55]);
                    this.reporter.errors().report(ErrorCode.VariableHasWrongType);
                    return (T) defaultValue;
                }

                CollectionValue collectionValue = (CollectionValue)value;
                String elementType = collectionValue.getElementType();
                // A null element type on the stored collection counts as a mismatch, because
                // equals is called on the expected type.
                if(!expectedElementType.equals(elementType)) {
                    Logger.warn(TAG, STRINGS[59] + StringUtil.quote(name) + STRINGS[61] + elementType + STRINGS[57]);
                    this.reporter.errors().report(ErrorCode.VariableHasWrongType);
                    return (T) defaultValue;
                }
            }

            // The variable is marked used only after every type check has passed.
            this.store.markUsed(name);
            Object result;
            // A value flagged to use the default gives the variable's default, unless counter was
            // non-zero on entry; in that case the stored value is returned.
            if(value.usesDefault()) {
                result = defaultValue;
                if(count != 0) {
                    result = value.getValue();
                }
            } else {
                result = value.getValue();
            }

            Logger.debug(TAG, STRINGS[50] + StringUtil.quote(name) + STRINGS[54] + result);
            // The write is based on the value read on entry. If counter was 3 on entry, it becomes
            // 4, whatever other calls wrote in the meantime.
            if(Logger.toggled) {
                ++count;
                counter = count;
            }
            return (T) result;
        }
    }

    public void setValue(String key, Object value) {
        this.store.setValue(key, value);
    }

    public void setGroupValue(ValueScope scope, String key, Object value) {
        this.store.setGroupValue(scope, key, value);
    }

    public void setValues(ValueScope scope, Map<String, Object> values) {
        this.store.setValues(scope, values);
    }

    public void resetGroup(ValueScope scope) {
        this.store.resetGroup(scope);
    }

    public Map<String, Object> getGroupValues(ValueScope scope) {
        return this.store.getGroupValues(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return this.store.getTestInfos();
    }

    public String getId() {
        return this.store.getId();
    }

    public void setRunListener(Apptimize.OnExperimentRunListener listener) {
        this.store.setRunListener(listener);
    }

    /**
     * Every name must be in RESERVED_KEYS and have a non-null string value, otherwise a
     * ConfigurationException is thrown through rethrow without being declared. Accepted values are
     * trimmed in place, so later readers such as getLongProperty see the trimmed text.
     */
    public static void validateProperties(Properties properties) {
        int count = counter;
        Enumeration names = properties.propertyNames();

        while(names.hasMoreElements()) {
            String name = (String)names.nextElement();
            String property = properties.getProperty(name);
            if(property == null || !RESERVED_KEYS.contains(name)) {
                throw rethrow(new ConfigurationException(STRINGS[5] + name));
            }

            properties.setProperty(name, property.trim());
            // with a non-zero counter only the first property is checked
            if(count != 0) {
                break;
            }
        }

    }

    public static String getEnvironment(Properties properties) {
        // If the STRINGS[2] key is present, this returns the raw value of the STRINGS[1] property.
        // Otherwise it maps the STRINGS[0] property through ENVIRONMENT_VALUES.
        return properties.containsKey(STRINGS[2])?properties.getProperty(STRINGS[1]):lookupMapped(properties, STRINGS[0], ENVIRONMENT_VALUES);
    }

    public static String getRegion(Properties properties) {
        // Works like getEnvironment, but with the region keys and REGION_VALUES.
        return properties.containsKey(STRINGS[12])?properties.getProperty(STRINGS[14]):lookupMapped(properties, STRINGS[13], REGION_VALUES);
    }

    /**
     * Returns null when the key is absent and the mapped value when the table knows the property.
     * A present but unknown value throws a ConfigurationException that names the key and the
     * value.
     */
    private static String lookupMapped(Properties properties, String key, Map<String, String> values) {
        if(properties.containsKey(key)) {
            String property = properties.getProperty(key);
            if(!values.containsKey(property)) {
                throw rethrow(new ConfigurationException(STRINGS[15] + key + STRINGS[16] + property));
            } else {
                return values.get(property);
            }
        } else {
            return null;
        }
    }

    /**
     * An absent property gives null. Text that does not parse, such as "abc", or " 12" when it has
     * not been trimmed first, throws ConfigurationException.
     */
    public static Long getLongProperty(Properties properties) throws ConfigurationException {
        String property = properties.getProperty(STRINGS[4]);
        if(property != null) {
            try {
                return Long.parseLong(property);
            } catch (NumberFormatException e) {
                throw new ConfigurationException(STRINGS[3]);
            }
        } else {
            return null;
        }
    }

    /**
     * Absent gives null. "true" in any letter case gives TRUE, and any other text gives FALSE.
     */
    public static Boolean getOptionalBoolean(Properties properties) {
        String property = properties.getProperty(STRINGS[63]);
        return property != null?Boolean.valueOf(property):null;
    }

    public static String getStringValue(Properties properties) {
        return properties.getProperty(STRINGS[62]);
    }

    /**
     * An absent property counts as false.
     */
    public static boolean getBooleanProperty(Properties properties) {
        String property = properties.getProperty(STRINGS[17]);
        return property != null && Boolean.parseBoolean(property);
    }

    /**
     * The first queue is flushed before the second. If the first flush throws, the second queue is
     * not flushed.
     */
    public void flushQueues() {
        this.firstQueue.getQueue().flush();
        this.secondQueue.getQueue().flush();
    }

    public Context getContext() {
        return this.context;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public ApptimizeOptions getOptions() {
        return this.options;
    }

    // single-character strings get their only character xored
    private static char[] toXoredChars(String value) {
        // Only strings of length one are changed here; longer strings pass through unchanged.
        // decode then applies its own key on top, so a single character c ends up as c ^ 69 ^ 45.
        char[] chars = value.toCharArray();

        if(chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 69);
        }

        return chars;
    }

    // xors every character with a five-step repeating key
    private static String decode(char[] chars) {
        int length = chars.length;
        int index = 0;

        while(index < length) {
            int key;
            // The key depends on the position modulo 5. For example, index 7 gives 7 % 5 = 2, so
            // the key is 113.
            switch(index % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 69;
                    break;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
        }

        // The passed array is overwritten in place. Interning makes equal results share one String
        // instance.
        return new String(chars).intern();
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and not checked at run time, so the original throwable is thrown
        // unchanged. The RuntimeException return type exists only so callers can write "throw
        // rethrow(...)"; the method never returns.
        throw (T) thrown;
    }
}

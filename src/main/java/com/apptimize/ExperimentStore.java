/*
 * Holds a caller-owned map of served values, per-scope user values and a shared record queue.
 * markUsed dedupes keys through usedKeys, queues "used <key>" and tells the run listener about
 * VariantValue keys, while recordEvent queues event lines. Every scope setter and getter goes
 * through group(scope). Records stay queued until the queue is flushed.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// the values served to the client, the user's values by scope, and the queue of what was used or recorded
public class ExperimentStore {
    private final String id;
    /**
     * Kept by reference, not copied, so entries the caller adds after construction are visible to
     * lookup, markUsed and getTestInfos.
     */
    private final Map<String, StoredValue> values;
    private final QueueHolder queue;
    /**
     * Never cleared, so each key is queued and reported at most once per store.
     */
    private final Set<String> usedKeys = new HashSet<String>();
    private final Map<ValueScope, Map<String, Object>> groups = new EnumMap<ValueScope, Map<String, Object>>(ValueScope.class);
    /**
     * May be null; markUsed skips the callback until setRunListener sets it.
     */
    private Apptimize.OnExperimentRunListener runListener;

    public ExperimentStore(String id, Map<String, StoredValue> values, QueueHolder queue) {
        this.id = id;
        this.values = values;
        this.queue = queue;
    }

    public StoredValue lookup(String key) {
        return this.values.get(key);
    }

    // only a key's first use is queued and, for a test's variant, told to the run listener
    public void markUsed(String key) {
        if(!this.usedKeys.add(key)) {
            return;
        }

        this.queue.getQueue().add("used " + key);
        StoredValue value = this.values.get(key);
        if(value instanceof VariantValue && this.runListener != null) {
            this.runListener.onExperimentRun(key, ((VariantValue)value).getVariantName());
        }
    }

    public void recordEvent(String name, EventType type, Map<String, Object> attributes) {
        // Built now, so later edits to the attributes map don't change the record: total=12 stays
        // 12 after the caller puts 99.
        this.queue.getQueue().add("event " + type + " " + name + " " + attributes);
    }

    private Map<String, Object> group(ValueScope scope) {
        Map<String, Object> group = this.groups.get(scope);
        if(group == null) {
            group = new HashMap<String, Object>();
            this.groups.put(scope, group);
        }

        return group;
    }

    public void setValue(String key, Object value) {
        setGroupValue(ValueScope.Default, key, value);
    }

    public void deleteKey(String key) {
        group(ValueScope.Default).remove(key);
    }

    public void setNumber(String key, double value) {
        setGroupValue(ValueScope.Default, key, value);
    }

    public void addNumber(String key, double value) {
        // A missing key counts as 0 and a non-Number value fails the cast; e.g. 2, then add 3,
        // stores 5.0.
        Number current = (Number) group(ValueScope.Default).get(key);
        setNumber(key, (current == null ? 0 : current.doubleValue()) + value);
    }

    public void setGroupValue(ValueScope scope, String key, Object value) {
        group(scope).put(key, value);
    }

    public void setValues(ValueScope scope, Map<String, Object> values) {
        group(scope).putAll(values);
    }

    public void resetGroup(ValueScope scope) {
        group(scope).clear();
    }

    public Map<String, Object> getGroupValues(ValueScope scope) {
        // Returns a copy, so callers changing the result leave the stored group untouched.
        return new HashMap<String, Object>(group(scope));
    }

    /**
     * Only VariantValue entries are included, each under the same key it has in values.
     */
    public Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> infos = new HashMap<String, ApptimizeTestInfo>();
        for(Map.Entry<String, StoredValue> entry : this.values.entrySet()) {
            if(entry.getValue() instanceof VariantValue) {
                String variantName = ((VariantValue)entry.getValue()).getVariantName();
                infos.put(entry.getKey(), new ApptimizeTestInfo(entry.getKey(), variantName));
            }
        }

        return infos;
    }

    public String getId() {
        return this.id;
    }

    public void setRunListener(Apptimize.OnExperimentRunListener listener) {
        this.runListener = listener;
    }
}

/*
 * Drives ExperimentClient over an ExperimentStore whose values map the tests fill directly.
 * Separate StringWriters sit behind the store queue and the error queue, so each test reads
 * exactly what flushQueues wrote. The tests cover variant-or-baseline runs, typed variable lookup,
 * scoped user values, deferral of records until flush, and configuration properties.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android Application passed to ExperimentClient in setUp.
 */
@RunWith(RobolectricTestRunner.class)
public class ExperimentClientTest {
    /**
     * println ends each record with the platform line separator, so expected output is built with
     * it.
     */
    private static final String NL = System.lineSeparator();

    private final StringWriter storeOut = new StringWriter();
    private final StringWriter errorOut = new StringWriter();
    /**
     * Shared with the store by reference, so tests add values after setUp and the client still
     * sees them.
     */
    private final Map<String, StoredValue> values = new HashMap<String, StoredValue>();
    private ExperimentClient client;

    /**
     * Records which of its methods ran, in order, so a test can see whether a variant or baseline
     * was chosen.
     */
    public static class Checkout extends ApptimizeTest {
        final List<String> ran = new ArrayList<String>();

        public void baseline() {
            ran.add("baseline");
        }

        public void blueButton() {
            ran.add("blueButton");
        }

        /**
         * Declares a checked exception; the test expects a variant naming this method to fall back
         * to baseline instead.
         */
        public void checked() throws Exception {
            ran.add("checked");
        }

        /**
         * Throws so the test can check that runExperiment returns the thrown exception rather than
         * propagating it.
         */
        public void failing() {
            throw new IllegalStateException("failing");
        }
    }

    @Before
    public void setUp() {
        QueueHolder storeQueue = new QueueHolder(new RecordQueue(new PrintWriter(storeOut)));
        QueueHolder errorQueue = new QueueHolder(new RecordQueue(new PrintWriter(errorOut)));
        ExperimentStore store = new ExperimentStore("user-1", values, storeQueue);
        client = new ExperimentClient(store, new ClientManager(), new ErrorReporter(errorQueue),
                RuntimeEnvironment.getApplication(), "app-key", storeQueue, errorQueue, new ApptimizeOptions());
    }

    @Test
    public void runExperimentRunsTheVariantOrTheBaseline() {
        List<String> runs = new ArrayList<String>();
        client.setRunListener((testName, variantName) -> runs.add(testName + "/" + variantName));
        values.put("checkout", new VariantValue("Blue", "blueButton"));
        Checkout test = new Checkout();
        // A successful run returns null; the second run repeats the method but not the listener
        // call or the "used" record.
        assertNull(client.runExperiment("checkout", test));
        assertNull(client.runExperiment("checkout", test));
        assertEquals(Arrays.asList("blueButton", "blueButton"), test.ran);
        assertEquals(Collections.singletonList("checkout/Blue"), runs);
        assertEquals("Blue", client.getTestInfos().get("checkout").getVariantName());
        client.flushQueues();
        assertEquals("used checkout" + NL, storeOut.toString());

        // A key with no entry, a method name the class lacks, and a method declaring a checked
        // exception each run baseline.
        values.put("missing", new VariantValue("Gone", "noSuchMethod"));
        values.put("checked", new VariantValue("Checked", "checked"));
        Checkout other = new Checkout();
        client.runExperiment("absent", other);
        client.runExperiment("missing", other);
        client.runExperiment("checked", other);
        assertEquals(Arrays.asList("baseline", "baseline", "baseline"), other.ran);

        values.put("failing", new VariantValue("Fails", "failing"));
        // An exception from the variant method comes back as runExperiment's result.
        assertTrue(client.runExperiment("failing", new Checkout()) instanceof IllegalStateException);
    }

    @Test
    public void getVariableGivesTheStoredValueOrTheDefault() {
        // Cases: a plain match, an absent key, a usesDefault entry and a matching collection, then
        // three type mismatches.
        values.put("color", new StoredValue("string", "blue", false));
        values.put("defaulted", new StoredValue("string", "ignored", true));
        values.put("size", new StoredValue("int", 3, false));
        values.put("plain", new StoredValue("list", "a", false));
        values.put("sizes", new CollectionValue("list", "int", Arrays.asList(1, 2), false));
        values.put("tags", new CollectionValue("list", "string", Arrays.asList("a"), false));
        List<String> fallback = Collections.singletonList("z");

        assertEquals("blue", client.getVariable(new ApptimizeVar<String>("color", "string", null, "red")));
        assertEquals("red", client.getVariable(new ApptimizeVar<String>("absent", "string", null, "red")));
        // usesDefault true gives the variable's default even though a stored value exists; the key
        // is still marked used.
        assertEquals("red", client.getVariable(new ApptimizeVar<String>("defaulted", "string", null, "red")));
        assertEquals(Arrays.asList("a"), client.getVariable(new ApptimizeVar<List<String>>("tags", "list", "string", fallback)));
        client.flushQueues();
        // "absent" has no entry and is not marked used, so only three used records appear.
        assertEquals("used color" + NL + "used defaulted" + NL + "used tags" + NL, storeOut.toString());
        assertEquals("", errorOut.toString());

        // Each mismatch returns the default and queues one error: int for string, a list that is
        // not a CollectionValue, and element type int for string.
        assertEquals("red", client.getVariable(new ApptimizeVar<String>("size", "string", null, "red")));
        assertEquals(fallback, client.getVariable(new ApptimizeVar<List<String>>("plain", "list", "string", fallback)));
        assertEquals(fallback, client.getVariable(new ApptimizeVar<List<String>>("sizes", "list", "string", fallback)));
        client.flushQueues();
        String wrongType = "error VariableHasWrongType" + NL;
        assertEquals(wrongType + wrongType + wrongType, errorOut.toString());
    }

    @Test
    public void userValuesAreKeptByScope() {
        // Visits is 2, then plus 3, giving 5.0 as a double; points starts absent and counts as 0,
        // giving 1.5; gone is set then deleted.
        client.setValue("name", "Ann");
        client.setNumber("visits", 2);
        client.addNumber("visits", 3);
        client.addNumber("points", 1.5);
        client.setValue("gone", true);
        client.deleteKey("gone");
        client.setGroupValue(ValueScope.Custom, "team", "red");
        client.setValues(ValueScope.Custom, Collections.<String, Object>singletonMap("size", 4));
        Map<String, Object> expected = new HashMap<String, Object>();
        expected.put("name", "Ann");
        expected.put("visits", 5.0);
        expected.put("points", 1.5);
        assertEquals(expected, client.getGroupValues(ValueScope.Default));
        assertEquals(2, client.getGroupValues(ValueScope.Custom).size());

        // Clearing Custom leaves Default untouched.
        client.resetGroup(ValueScope.Custom);
        assertTrue(client.getGroupValues(ValueScope.Custom).isEmpty());
        assertEquals(expected, client.getGroupValues(ValueScope.Default));
        assertEquals("user-1", client.getId());
    }

    @Test
    public void eventsAndErrorsAreQueuedUntilFlushed() {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("total", 12);
        // The event record is built at call time, so changing total to 99 afterwards leaves
        // total=12 in the output.
        client.recordEvent("purchase", EventType.Custom, attributes);
        attributes.put("total", 99);
        // An absent key just returns the default with no error; the int-typed entry added next
        // gives the only error.
        client.getVariable(new ApptimizeVar<String>("size", "string", null, "red"));
        values.put("size", new StoredValue("int", 3, false));
        client.getVariable(new ApptimizeVar<String>("size", "string", null, "red"));

        client.flushQueues();
        // The second flush writes nothing, because the first cleared both queues; storeOut holds
        // only the event, so neither lookup of size queued a used record.
        client.flushQueues();
        assertEquals("event Custom purchase {total=12}" + NL, storeOut.toString());
        assertEquals("error VariableHasWrongType" + NL, errorOut.toString());
    }

    @Test
    public void configurationPropertiesReadTheOnlyReservedKey() throws Exception {
        // A property under any named key is rejected with a ConfigurationException whose message
        // is that key.
        Properties named = new Properties();
        named.setProperty("region", "eu");
        try {
            ExperimentClient.validateProperties(named);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ConfigurationException);
            assertEquals("region", e.getMessage());
        }

        // With no properties every getter returns null, and getBooleanProperty returns false.
        Properties properties = new Properties();
        assertNull(ExperimentClient.getEnvironment(properties));
        assertNull(ExperimentClient.getRegion(properties));
        assertNull(ExperimentClient.getStringValue(properties));
        assertNull(ExperimentClient.getLongProperty(properties));
        assertNull(ExperimentClient.getOptionalBoolean(properties));
        assertFalse(ExperimentClient.getBooleanProperty(properties));

        // validateProperties trims the reserved key's value in place, and every string and long
        // getter then reads the trimmed value.
        properties.setProperty("", " 42 ");
        ExperimentClient.validateProperties(properties);
        assertEquals("42", properties.getProperty(""));
        assertEquals("42", ExperimentClient.getEnvironment(properties));
        assertEquals("42", ExperimentClient.getRegion(properties));
        assertEquals("42", ExperimentClient.getStringValue(properties));
        assertEquals(Long.valueOf(42), ExperimentClient.getLongProperty(properties));

        // The same key holding true works for the boolean getters but fails getLongProperty, whose
        // exception message is the key.
        properties.setProperty("", "true");
        assertEquals(Boolean.TRUE, ExperimentClient.getOptionalBoolean(properties));
        assertTrue(ExperimentClient.getBooleanProperty(properties));
        try {
            ExperimentClient.getLongProperty(properties);
            fail();
        } catch (ConfigurationException e) {
            assertEquals("", e.getMessage());
        }
    }
}

/*
 * Checked exception whose message, in the tests, names the offending property key.
 */
package com.apptimize;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}

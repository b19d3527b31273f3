/*
 * Scopes that ExperimentStore keeps user values under, one map each.
 */
package com.apptimize;

public enum ValueScope {
    Default,
    Custom
}

/*
 * Empty class; the tests pass an instance when building ExperimentClient.
 */
package com.apptimize;

public class ClientManager {
}

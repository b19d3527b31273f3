/*
 * Event kinds; the constant's name appears in queued records, as in "event Custom purchase
 * {total=12}".
 */
package com.apptimize;

public enum EventType {
    Custom
}

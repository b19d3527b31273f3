/*
 * Error codes; report queues each one as "error " followed by the constant's name.
 */
package com.apptimize;

public enum ErrorCode {
    VariableHasWrongType
}

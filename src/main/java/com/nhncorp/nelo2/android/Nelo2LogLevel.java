package com.nhncorp.nelo2.android;

/**
 * Level of a log. The name travels as the log's logLevel field.
 */
public enum Nelo2LogLevel {
    FATAL, ERROR, WARN, INFO, DEBUG
}

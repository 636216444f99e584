/*
 * Two comparison modes, string or long; the enum carries no values or behaviour of its own.
 */
package com.galtario.iblib.types;

public enum ComparatorType {
    STRING,
    LONG,
}

/*
 * Value holder that pairs an id with a stored value and a separate display text; the constructor
 * sets all three fields, which are read back through the getters.
 */
package com.galtario.types;

public class AutoFillData {
    Long id;
    String value;
    String displayValue;

    public Long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public AutoFillData(Long id, String value, String displayValue) {
        this.id = id;
        this.value = value;
        this.displayValue = displayValue;
    }
}

package com.galtario.iblib.types;

/**
 * One full-screen player control and whether it is shown. FSPOptions saves these with Gson, and
 * load() reads back the "type" and "enabled" fields by name.
 */
public class FSPOption {

    private final FSPOptionType type;
    private boolean enabled;

    public FSPOption(FSPOptionType type, boolean enabled) {
        this.type = type;
        this.enabled = enabled;
    }

    public FSPOptionType getType() {
        return type;
    }

    /**
     * The type's display label.
     */
    public String getTitle() {
        return type.getLabel();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

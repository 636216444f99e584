/*
 * Immutable description of one wallpaper choice.
 */
package com.galtario;

public class Wallpaper {
    private String name;
    /**
     * Nullable; the "None" entry has no drawable resource.
     */
    private Integer drawable;
    private int id;

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }


    public Integer getDrawable() {
        return drawable;
    }

    public Wallpaper( int id, String name, Integer drawable ) {
        this.id = id;
        this.name = name;
        this.drawable = drawable;
    }


}

/*
 * Keeps a static list of wallpapers and translates between wallpaper ids and list positions,
 * falling back to the first entry for unknown ids.
 */
package com.galtario;

import java.util.ArrayList;
import java.util.List;

public class WallpaperManager {
    private static List<Wallpaper> availableWallpaper = new ArrayList<>();
    static {
        availableWallpaper.add( new Wallpaper( 0, "None", null ) );
    }

    public static List<Wallpaper> getAvailableWallpaper() {
        return availableWallpaper;
    }

    public static Wallpaper findById(int id) {
        for( Wallpaper wallpaper : availableWallpaper ) {
            if( wallpaper.getId() == id ) {
                return wallpaper;
            }
        }
        // Unknown ids resolve to the "None" entry added in the static block.
        return availableWallpaper.get( 0 );
    }

    public static int getPositionById( int id ) {
        // Because findById falls back, an unknown id maps to position 0 rather than -1.
        return availableWallpaper.indexOf( findById( id ) );
    }

    public static int getIdByPosition( int position ) {
        // A position outside the list throws IndexOutOfBoundsException.
        return availableWallpaper.get( position ).getId();
    }
}

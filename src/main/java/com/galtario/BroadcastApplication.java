package com.galtario;

import com.galtario.collage.CollageManager;
import com.galtario.iblib.Application;

/**
 * The app's process class, named in the manifest. The app's classes reach the engine's singletons
 * through the static accessors it inherits from {@link Application}.
 */
public class BroadcastApplication extends Application {

    public static CollageManager collageManager;

    @Override
    public void onCreate() {
        super.onCreate();
        collageManager = new CollageManager();
        collageManager.init(this);
    }
}

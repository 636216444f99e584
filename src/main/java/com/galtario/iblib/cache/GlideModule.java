/*
 * Picks Glide's disk cache location from the images-external preference: an external-preferred
 * cache directory when it is set, otherwise the app's internal cache directory. The annotation
 * registers the module, and Glide calls applyOptions while building its singleton, so a changed
 * preference applies only the next time Glide is set up.
 */
package com.galtario.iblib.cache;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

@com.bumptech.glide.annotation.GlideModule
public class GlideModule extends AppGlideModule {

    public static final String TAG = "GlideModule";

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        if (Application.preferences().getImagesExternal()) {
            Application.log().addGeneral(TAG, "Setting image cache external", DebugLogLevel.INFO);
            builder.setDiskCache(new ExternalPreferredCacheDiskCacheFactory(context));
        } else {
            Application.log().addGeneral(TAG, "Setting image cache internal", DebugLogLevel.INFO);
            builder.setDiskCache(new InternalCacheDiskCacheFactory(context));
        }

    }
}

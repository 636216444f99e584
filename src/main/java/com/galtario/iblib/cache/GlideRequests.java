/*
 * Request manager that hands callers GlideRequest builders instead of plain Glide builders. as()
 * is the one place here that creates a GlideRequest. The asX, load and download overrides delegate
 * to the base class and cast its result. The default-option and listener methods cast the returned
 * manager back to GlideRequests, so chained calls keep this type. Default options stored on the
 * manager pass through setRequestOptions, which turns them into GlideOptions.
 */
package com.galtario.iblib.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Extends RequestManager to provide typed returns
 */
public class GlideRequests extends RequestManager {

  public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @NonNull
  @CheckResult
  @Override
  public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
    // The base class builds its typed requests through as(), which is why the (GlideRequest<...>)
    // casts in the overrides below hold. The new builder shares this manager's Glide instance and
    // context.
    return new GlideRequest<>(this.glide, this, resourceClass, this.context);
  }

  @CheckResult
  @Override
  public synchronized GlideRequests applyDefaultRequestOptions(RequestOptions requestOptions) {
    // The base method updates the stored defaults and returns this manager, so the cast back to
    // GlideRequests cannot fail. It stays synchronized, like the base, so the defaults are not
    // read while half updated.
    return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
  }

  @CheckResult
  @Override
  public synchronized GlideRequests setDefaultRequestOptions(RequestOptions requestOptions) {
    // Replaces the defaults outright. The base stores them through setRequestOptions, so they pass
    // through the GlideOptions conversion at the end of this class.
    return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
  }

  @Override
  public synchronized GlideRequests clearOnStop() {
    return (GlideRequests) super.clearOnStop();
  }

  @Override
  public GlideRequests addDefaultRequestListener(RequestListener<Object> requestListener) {
    // The base returns this manager, so the cast only restores the subclass type for fluent
    // chaining.
    return (GlideRequests) super.addDefaultRequestListener(requestListener);
  }

  // ===============================================================================================================
  // Glide Generation Asset Types
  // ===============================================================================================================

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Bitmap> asBitmap() {
    // The base builds this through as(), so the object is a GlideRequest and the cast is sound.
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>) super.asGif();
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
    // Every load overload goes through asDrawable() in the base class, so the result is a Drawable
    // request whatever the source type.
    return (GlideRequest<Drawable>) super.load(bitmap);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
    return (GlideRequest<Drawable>) super.load(drawable);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable String string) {
    return (GlideRequest<Drawable>) super.load(string);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable Uri uri) {
    return (GlideRequest<Drawable>) super.load(uri);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable File file) {
    return (GlideRequest<Drawable>) super.load(file);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@RawRes @DrawableRes @Nullable Integer integer) {
    return (GlideRequest<Drawable>) super.load(integer);
  }

  @NonNull
  @CheckResult
  @Deprecated
  @Override
  public GlideRequest<Drawable> load(@Nullable URL url) {
    return (GlideRequest<Drawable>) super.load(url);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable byte[] bytes) {
    return (GlideRequest<Drawable>) super.load(bytes);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable Object o) {
    return (GlideRequest<Drawable>) super.load(o);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<File> downloadOnly() {
    // downloadOnly, download and asFile all return File requests, whose targets receive a File
    // rather than a decoded image.
    return (GlideRequest<File>) super.downloadOnly();
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<File> download(@Nullable Object o) {
    return (GlideRequest<File>) super.download(o);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<File> asFile() {
    return (GlideRequest<File>) super.asFile();
  }

  @Override
  protected void setRequestOptions(RequestOptions toSet) {
    // Stored defaults are always GlideOptions. A GlideOptions instance is stored as passed. Any
    // other RequestOptions, such as a GlideRequestObject, is applied onto a fresh GlideOptions, so
    // the fresh object is stored instead of the caller's.
    if (toSet instanceof GlideOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new GlideOptions().apply(toSet));
    }
  }

}

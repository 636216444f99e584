/*
 * Sets up Glide request options for image loads. Loads come only from cache while
 * SystemUtil.isBlockingData() is true, time out after TIMEOUT_MS, show the placeholder mipmap on
 * error, and show it while loading when scalable.
 */
package com.galtario.iblib.cache;

import com.bumptech.glide.request.RequestOptions;
import com.galtario.iblib.R;
import com.galtario.iblib.util.SystemUtil;

public class GlideRequestObject extends RequestOptions {

  public static int TIMEOUT_MS = 30000;

  public GlideRequestObject(boolean scalable) {
    super();

    onlyRetrieveFromCache(SystemUtil.isBlockingData());

    timeout(TIMEOUT_MS);

    if (scalable) {
     placeholder(R.mipmap.placeholder_300);
    }

    error(R.mipmap.placeholder_300);
  }

}

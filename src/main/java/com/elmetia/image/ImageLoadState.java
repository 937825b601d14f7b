/*
 * Per-loader record of an image fetch: the listener that ImageLoader hands to the bitmap cache,
 * whether a load is running and whether one has succeeded. That listener's onStart and onLoaded
 * toggle loading, and a non-null bitmap sets success.
 */
package com.elmetia.image;

import com.lanvotec.util.bitmap.BitmapLoadListener;

public class ImageLoadState {

  private int maxRetry = 3;
  private int retryCount;
  private boolean success;
  private BitmapLoadListener listener;
  private boolean loading;

  public BitmapLoadListener getListener() {
    return listener;
  }

  public void setListener(BitmapLoadListener listener) {
    this.listener = listener;
  }

  public boolean canRetry() {
    // A fetch may start only when none is running and retryCount is at most maxRetry, so 0 to 3
    // with the default.
    return !isLoading() && retryCount <= maxRetry;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean isSuccess) {
    this.success = isSuccess;
  }

  public boolean isLoading() {
    return loading;
  }

  public void setLoading(boolean isLoading) {
    this.loading = isLoading;
  }

}

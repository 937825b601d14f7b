/*
 * Binds a URL to a view through a shared bitmap cache, either for a list row refreshed through its
 * adapter or for a single ImageView. load shows a cached bitmap only after this loader's own fetch
 * has succeeded. Otherwise it shows the loading view and, if allowed, asks the cache to fetch with
 * the listener built in initState. When that listener gets a bitmap, it refreshes the row or sets
 * the bitmap directly, then calls onLoadFinished. Subclasses supply the view lookup and the
 * loading and bitmap displays.
 */
package com.elmetia.image;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapLoadListener;
import com.elmetia.core.ListItem;
import com.elmetia.res.AppResources;

public abstract class ImageLoader {

  protected abstract void setLoadingState(View switcher, boolean cached);

  protected abstract void showLoading(View parent);

  protected abstract void showBitmap(View parent, Bitmap bm);

  protected abstract ImageView findImageView(View parent);

  protected ImageLoadState state;
  protected ImageView imageView;
  private BitmapLoadListener loadListener;
  private boolean touchEffectEnabled;
  private View.OnTouchListener touchListener;
  private ListItem adapterItem;
  private com.lanvotec.util.bitmap.ImageLoader cache;
  protected int placeholderResId;

  public ImageLoader(ListItem item, com.lanvotec.util.bitmap.ImageLoader cache) {
    this.adapterItem = item;
    this.cache = cache;
    initState();
  }

  public ImageLoader(ImageView container, com.lanvotec.util.bitmap.ImageLoader cache) {
    this.imageView = container;
    this.cache = cache;
    initState();
  }

  public void setDefaultImage(int replaceResId) {
    this.placeholderResId = replaceResId;
  }

  protected int getPlaceholderResId() {
    // Zero or negative means unset; the default placeholder is then stored and returned.
    if (placeholderResId <= 0) {
      placeholderResId = AppResources.DrawableIds.imagePlaceholder;
    }
    return placeholderResId;
  }

  private void initState() {
    state = new ImageLoadState();

    BitmapLoadListener listener = new BitmapLoadListener() {

      @Override
      public void onStart() {
        if (loadListener != null) {
          loadListener.onStart();
        }
        state.setLoading(true);
      }

      @Override
      public void onLoaded(Bitmap bitmap) {
        if (loadListener != null) {
          loadListener.onLoaded(bitmap);
        }
        state.setLoading(false);
        // A null bitmap only clears loading; success and the view stay unchanged, so a later load
        // may try again.
        if (bitmap != null) {
          state.setSuccess(true);
          if (adapterItem != null) {
            // With no adapter the row is not refreshed and onLoadFinished is not called.
            if (adapterItem.getAdapter() != null) {
              adapterItem.getAdapter().refreshItem(adapterItem.getOrder());
              onLoadFinished();
            }
          } else if (imageView != null) {
            imageView.setImageBitmap(bitmap);
            onLoadFinished();
          }

        }
      }
    };
    state.setListener(listener);

  }

  protected void onLoadFinished() {
  }

  public boolean load(String url, View parent) {
    return load(url, parent, true);
  }

  public boolean load(String url, View parent, boolean isLoadFromNetOrSdCard) {
    // The return value says whether the cache already held the image, whatever ends up shown.
    Bitmap bm = cache.getCachedBitmap(url);
    boolean imageCached = bm != null ? true : false;
    setLoadingState(parent, imageCached);
    enableTouch(parent);

    // A cached bitmap is shown only after this loader recorded success, so a fresh loader with a
    // cache hit still shows loading and fetches again when canRetry allows.
    if (state.isSuccess() && bm != null) {
      showBitmap(parent, bm);
    } else {
      showLoading(parent);
      // Passing false as the last argument shows the loading view without starting a fetch.
      if (isLoadFromNetOrSdCard && state.canRetry()) {
        cache.load(url, state.getListener());
      }
    }
    return imageCached;
  }


  private void enableTouch(View imageSwitcher) {
    if (touchEffectEnabled) {
      imageSwitcher.setOnTouchListener(getTouchListener());
    }
  }

  private View.OnTouchListener getTouchListener() {
    if (touchListener == null) {
      // Created once and shared by every view this loader attaches it to.
      touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

          ImageView targetView = findImageView(v);
          int action = event.getAction();
          if (action == MotionEvent.ACTION_DOWN) {
            // Dims the drawable to half alpha on press and restores 255 on release, outside or
            // cancel; returning false leaves the event to other handlers such as click listeners.
            targetView.getDrawable().setAlpha(128); // dim
            v.invalidate();
          } else if (action == MotionEvent.ACTION_UP
                     || action == MotionEvent.ACTION_OUTSIDE
                     || action == MotionEvent.ACTION_CANCEL) {
            targetView.getDrawable().setAlpha(255);
            v.invalidate();
          }
          return false;
        }

      };
    }

    return touchListener;
  }

}

/*
 * Shows an image in the row's image_iv view. changePersonalAvatar keeps the Drawable in mDrawable
 * and applies it at once if the row is bound. onBindView reapplies it on every rebind, so the
 * avatar survives view recycling.
 */
package com.calvotec.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.calvotec.android.R;

public class ImageOptionPreference extends Preference {

  private ImageView previewImg;
  private Drawable mDrawable = null;

  public ImageOptionPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ImageOptionPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ImageOptionPreference(Context ctx) {
    super(ctx);
  }

  @Override
  public boolean isPersistent() {
    // Returning false keeps this preference from reading or writing any value in
    // SharedPreferences.
    return false;
  }

  /**
   * 更改头像
   * 
   * @param drawable - 新头像的Drawable
   * @return - 如果改变，返回true，否则返回false
   */
  public boolean changePersonalAvatar(Drawable drawable) {
    // Compares by reference, so passing the same Drawable object again returns false without
    // touching the view.
    if (mDrawable == drawable)
      return false;
    mDrawable = drawable;
    if (previewImg != null) {
      previewImg.setBackgroundDrawable(drawable);
    }
    return true;
  }

  public void showthepicture(Bitmap bit) {

    if (bit != null) {
      // previewImg is null until onBindView has run, so call this only after binding; the bitmap
      // is not kept in a field and is not reapplied on later binds.
      previewImg.setImageBitmap(bit);
    }
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);

    previewImg = (ImageView) view.findViewById(R.id.image_iv);
    if (previewImg != null) {
      if (mDrawable != null) {
        previewImg.setBackgroundDrawable(mDrawable);
      }
    }

  }

  @Override
  protected void onClick() {
    super.onClick();
  }

}

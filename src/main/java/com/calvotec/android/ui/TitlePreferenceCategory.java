/*
 * Passes the back_bt view inside a category header to a callback that a screen sets. The callback
 * is read again at every bind, so it must be set before the row is bound. Nothing happens if no
 * callback is set or the layout has no such view.
 */
package com.calvotec.android.ui;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;

import com.calvotec.android.R;

/**
 * 绑定视图时把返回按钮交给回调的PreferenceCategory
 * 
 */
public class TitlePreferenceCategory extends PreferenceCategory {
  protected static final String TAG = "TitlePreferenceCategory";
  private OnBindViewCallBack callback;

  public interface OnBindViewCallBack {
    void onBindView(View view);
  }

  public OnBindViewCallBack getCallback() {
    return callback;
  }

  public void setCallback(OnBindViewCallBack callback) {
    this.callback = callback;
  }

  public TitlePreferenceCategory(Context context) {
    super(context);
  }

  public TitlePreferenceCategory(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    // Looked up in the view passed to each bind, since a rebind can hand over a different view.
    View b = view.findViewById(R.id.back_bt);
    if (b != null && callback != null) {
      callback.onBindView(b);
    }
  }
}

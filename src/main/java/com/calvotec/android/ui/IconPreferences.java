/*
 * Shows a Preference row built from the personal_preference layout. The constructors inflate it
 * once without a parent, so getCurrentView has a view before any list asks for one; getView later
 * replaces it with the view actually displayed.
 */
package com.calvotec.android.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvotec.android.R;

public class IconPreferences extends Preference {

  protected View view;

  private Context context;

  public IconPreferences(Context context) {
    super(context);
    // Must be assigned before onCreateView runs, since that method uses it to get the
    // LayoutInflater.
    this.context = context;
    onCreateView(null);
  }

  public IconPreferences(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    onCreateView(null);
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    super.onCreateView(parent);
    Log.i("SettingUI", "parent=" + parent);
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With attachToRoot false, the parent only supplies layout params, and the list adds the
    // returned view itself.
    view = inflater.inflate(R.layout.personal_preference, parent, false);
    return view;
  }

  public View getCurrentView() {
    return view;
  }

  @Override
  public View getView(View convertView, ViewGroup parent) {
    // The view built by super is discarded; only convertView or the freshly inflated and bound
    // view is kept in view.
    super.getView(convertView, parent);
    if (convertView == null) {
      convertView = onCreateView(parent);
      onBindView(convertView);
    }
    this.view = convertView;
    return view;
  }

}

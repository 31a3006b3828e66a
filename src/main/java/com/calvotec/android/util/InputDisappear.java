/*
 * Hides the soft keyboard for the window that holds the given EditText, calling the input method
 * manager with no extra flags.
 */
package com.calvotec.android.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class InputDisappear {
	
	public static void inputDisappear(EditText editText,Context context){
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

}

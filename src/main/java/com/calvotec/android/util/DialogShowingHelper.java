/*
 * Builds AlertDialogs through AlertDialog.Builder for the shapes the app uses: message dialogs
 * with one or two buttons and an optional icon, custom-view dialogs, a plain item list, and
 * single- and multi-choice lists. Each factory only creates the dialog, and the caller still has
 * to show it. The list variants and createModifyDialog take their OK and Cancel labels from string
 * resources. DialogView supplies a one-field text-entry view to pass to the custom-view factories.
 */
package com.calvotec.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calvotec.android.R;

public class DialogShowingHelper {

	public static AlertDialog createDialog(Context context, int iconId,
			String title, String message, String btnMessage,
			DialogInterface.OnClickListener btnListener) {
		return new AlertDialog.Builder(context).setIcon(iconId).setTitle(title)
				.setMessage(message)
				.setPositiveButton(btnMessage, btnListener).create();
	}

	/**
	 * The positive button carries the first label and listener and the negative button the second;
	 * the same pairing holds in every two-button overload below.
	 */
	public static AlertDialog createDialog(Context context, int iconId,
			String title, String message, String btnMessage1,
			DialogInterface.OnClickListener btnListener1, String btnMessage2,
			DialogInterface.OnClickListener btnListener2) {
		return new AlertDialog.Builder(context).setIcon(iconId).setTitle(title)
				.setMessage(message)
				.setPositiveButton(btnMessage1, btnListener1)
				.setNegativeButton(btnMessage2, btnListener2).create();
	}

	public static AlertDialog createDialog(Context context, String title,
			String message, String btnMessage1,
			DialogInterface.OnClickListener btnListener1, String btnMessage2,
			DialogInterface.OnClickListener btnListener2) {
		return new AlertDialog.Builder(context).setTitle(title)
				.setMessage(message)
				.setPositiveButton(btnMessage1, btnListener1)
				.setNegativeButton(btnMessage2, btnListener2).create();
	}

	public static AlertDialog createDialog(Context context, String title,
			View view, String btnMessage1,
			DialogInterface.OnClickListener btnListener1, String btnMessage2,
			DialogInterface.OnClickListener btnListener2) {
		return new AlertDialog.Builder(context).setTitle(title).setView(view)
				.setPositiveButton(btnMessage1, btnListener1)
				.setNegativeButton(btnMessage2, btnListener2).create();
	}

	public static AlertDialog createDialog(Context context, int icon,
			String title, View view, String btnMessage1,
			DialogInterface.OnClickListener btnListener1) {
		return new AlertDialog.Builder(context).setIcon(icon).setTitle(title)
				.setView(view).setPositiveButton(btnMessage1, btnListener1)
				.create();
	}

	/**
	 * Tapping an item calls itemListener with that item's index and dismisses the dialog; this
	 * dialog has no buttons.
	 */
	public static AlertDialog createDialog(Context context, String title,
			String[] items, DialogInterface.OnClickListener itemListener) {
		return new AlertDialog.Builder(context).setTitle(title)
				.setItems(items, itemListener).create();
	}

	/**
	 * choise is the index checked when the dialog opens. A click on an item only moves the check
	 * and does not close the dialog, so the final choice is read in positiveListener.
	 */
	public static AlertDialog createDialog(Context context, String title,
			int choise, String[] items,
			DialogInterface.OnClickListener itemListener,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		return new AlertDialog.Builder(context).setTitle(title)
				.setSingleChoiceItems(items, choise, itemListener)
				.setPositiveButton(context.getString(R.string.app_ok),
						positiveListener)
				.setNegativeButton(context.getString(R.string.app_cancel),
						negativeListener).create();
	}

	public static Dialog createModifyDialog(Context context, View layout,
			String message, DialogInterface.OnClickListener postiveListener,
			DialogInterface.OnClickListener negativeListener) {
		// message becomes the dialog title and layout its body.
		Dialog dialog = createDialog(context, message, layout, context
				.getString(R.string.app_ok), postiveListener, context
				.getString(R.string.app_cancel), negativeListener);
		return dialog;
	}

	public static AlertDialog createDialog(Context context, String title,
			String[] items, boolean[] checked,
			DialogInterface.OnMultiChoiceClickListener itemListener,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		// setCancelable(false) blocks the back key and outside taps, so the dialog closes only
		// through one of its buttons; checked gives each item's starting state.
		return new AlertDialog.Builder(context).setCancelable(false).setTitle(
				title).setMultiChoiceItems(items, checked, itemListener)
				.setPositiveButton(context.getString(R.string.app_ok),
						positiveListener)
				.setNegativeButton(context.getString(R.string.app_cancel),
						negativeListener).create();
	}

	/**
	 * Builds an input view holding a single EditText and keeps that EditText so the caller can
	 * read the typed text once the dialog closes.
	 */
	public static class DialogView {
		EditText et;

		public DialogView() {

		}

		public View getDefalutView(Context context, String hint,
				String defaultText, int inputType) {
			LinearLayout ll = new LinearLayout(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			// Margins and padding are in pixels, not density-independent units.
			lp.setMargins(10, 0, 10, 0);
			// et is replaced on every call, so getEt returns the field from the most recent view
			// and is null before the first call.
			et = new EditText(context);
			et.setPadding(5, 0, 5, 0);
			et.setInputType(inputType);
			et.setHint(hint);
			et.setText(defaultText);
			ll.addView(et, lp);
			return ll;

		}

		public EditText getEt() {
			return et;
		}
	}

}

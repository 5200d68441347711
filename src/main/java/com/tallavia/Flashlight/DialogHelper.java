/*
 * Builds a platform AlertDialog step by step. The setters only configure the builder, and show
 * creates and displays the dialog and keeps it so that dismiss can close it. Button callbacks
 * written as view click listeners are adapted to dialog click listeners and receive the clicked
 * button view.
 */
package com.tallavia.Flashlight;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A plain platform dialog: title, message, up to three buttons or a list. A button with no
 * listener just closes the dialog.
 */
class DialogHelper {
	private final Context context;
	private final AlertDialog.Builder builder;
	/**
	 * Null until show runs, so calling dismiss before show does nothing.
	 */
	private AlertDialog dialog;

	DialogHelper(Context context) {
		this.context = context;
		builder = new AlertDialog.Builder(context);
	}

	void setTitle(String title) {
		builder.setTitle(title);
	}

	void setMessage(int messageId) {
		builder.setMessage(messageId);
	}

	void setMessageText(String message) {
		builder.setMessage(message);
	}

	void setPositiveButtonRes(int textId, View.OnClickListener listener) {
		builder.setPositiveButton(textId, wrap(listener));
	}

	void setNegativeButton(String text, View.OnClickListener listener) {
		builder.setNegativeButton(text, wrap(listener));
	}

	void setNeutralButton(String text, View.OnClickListener listener) {
		builder.setNeutralButton(text, wrap(listener));
	}

	void setCancelable(boolean cancelable) {
		builder.setCancelable(cancelable);
	}

	/**
	 * The items become one row each in a list view set as the dialog's content. Clicking an item
	 * runs only the given listener and does not close the dialog, so the listener has to call
	 * dismiss itself.
	 */
	void showList(String[] items, AdapterView.OnItemClickListener listener) {
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(listener);
		builder.setView(list);
	}

	void show() {
		// Each call builds a new dialog from the same builder and replaces the stored reference,
		// so dismiss closes only the latest one.
		dialog = builder.show();
	}

	void dismiss() {
		if (dialog != null) dialog.dismiss();
	}

	private DialogInterface.OnClickListener wrap(final View.OnClickListener listener) {
		if (listener == null) return null;
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// which is the platform's button constant, such as BUTTON_POSITIVE, and getButton
				// turns it into the button view that the listener receives.
				listener.onClick(((AlertDialog) d).getButton(which));
			}
		};
	}
}

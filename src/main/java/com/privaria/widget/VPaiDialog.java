package com.privaria.widget;

import android.app.AlertDialog;
import android.content.Context;

/** The app's dialogs: a title, a message and up to three buttons. */
public class VPaiDialog {

	public static class Builder extends AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}

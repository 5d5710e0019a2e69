/*
 * Copies text to the clipboard through the legacy text ClipboardManager; setContext must run
 * before setText, and the label is ignored.
 */
package com.dalrara.utils.clipboard;

import android.content.Context;
import android.text.ClipboardManager;

public class Clipboard1 extends ClipboardWrapper {

	private ClipboardManager clipboardManager;

	@Override
	protected void setContext(Context context) {
		clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	public void setText(String label, String text) {
		clipboardManager.setText(text);
	}
}

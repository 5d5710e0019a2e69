/*
 * Factory for a clipboard writer: getInstance always builds Clipboard1 and passes it the context
 * before returning it, so setText can rely on the context.
 */
package com.dalrara.utils.clipboard;

import android.content.Context;

public abstract class ClipboardWrapper {

    public static ClipboardWrapper getInstance(Context context) {
        ClipboardWrapper wrapper = new Clipboard1();
        wrapper.setContext(context);
        return wrapper;
    }

    protected abstract void setContext(Context context);

    public abstract void setText(String label, String text);
}

/*
 * A FrameLayout with no behaviour of its own. Its three constructors pass straight to the
 * superclass, so the view can be created in code or inflated from XML with attributes and a style.
 */
package com.dalrara.widgets.contactbadge;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The contact badge view a ContactBadgeContract works for.
 */
public class QuickContactBadge extends FrameLayout {

    public QuickContactBadge(Context context) {
        super(context);
    }

    public QuickContactBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickContactBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

/*
 * Stand-in for com.github.zagum:switchicon's SwitchIconView (not served): an icon that is off at first and
 * flips with switchState(), shown in full colour when on and dimmed when off.
 */
package com.github.zagum.switchicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Only the image alpha changes here, with no animation; the library animates the switch and
 * strikes through the off icon.
 */
public class SwitchIconView extends ImageView {

    private boolean iconEnabled;

    public SwitchIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageAlpha(90);
    }

    public boolean isIconEnabled() {
        return iconEnabled;
    }

    public void switchState() {
        iconEnabled = !iconEnabled;
        setImageAlpha(iconEnabled ? 255 : 90);
    }
}

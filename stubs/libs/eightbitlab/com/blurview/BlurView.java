/*
 * Small stand-in for the BlurView library's BlurView, written for this project (the library is
 * served by no registry here). A FrameLayout that lays out its children and keeps the blur
 * settings it is given; it draws no blur of the views behind it.
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    private BlurViewFacade facade;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the view whose content lies behind this one; the returned facade takes the settings. */
    public BlurViewFacade setupWith(ViewGroup rootView) {
        facade = new BlurViewFacade(rootView);
        return facade;
    }
}

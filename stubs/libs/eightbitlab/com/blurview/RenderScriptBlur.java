/*
 * Small stand-in for the BlurView library's RenderScriptBlur, written for this project (the
 * library is served by no registry here). The blur algorithm handed to a BlurView; the stand-in
 * view draws no blur, so it holds only its context.
 */
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur implements BlurAlgorithm {
    private final Context context;

    public RenderScriptBlur(Context context) {
        this.context = context;
    }
}

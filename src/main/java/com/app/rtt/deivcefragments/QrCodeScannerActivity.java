/*
 * Runs the QR library's scanner screen, applies the app's locale to its base context and installs
 * split-install support.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;

import com.app.rtt.viewer.Commons;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.qrscanner.QrScannerActivity;

public class QrCodeScannerActivity extends QrScannerActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.install(this);
    }
}

/*
 * Applies the saved app locale, sets up the edge-to-edge layout and a toolbar whose back arrow
 * finishes the screen, then shows the link as text and as a 512-pixel QR bitmap built by
 * TrackerLinkFragment.generateQrCode.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.zxing.WriterException;
import com.lib.logger.Logger;

/**
 * Shows a tracker's share link (the "link" extra) as a QR code, for another phone to scan, and as
 * text.
 */
public class QrActivity extends AppCompatActivity {
    private final String Tag = "QrActivity";

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the base context before any resource is read, so the screen's
        // strings follow the app's language.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.qr_layout);
        RelativeLayout window = findViewById(R.id.qr_layout_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), window);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.popup_link_qr);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        // When the extra is missing the text is empty and the QR generator gets null.
        String link = getIntent().getStringExtra("link");
        TextView linkText = findViewById(R.id.address_text);
        linkText.setText(link);
        try {
            ImageView qrImage = findViewById(R.id.qr_image);
            // If encoding fails the error is logged and the image stays empty while the link text
            // is still shown.
            qrImage.setImageBitmap(TrackerLinkFragment.generateQrCode(link, 512));
        } catch (WriterException | IllegalArgumentException e) {
            Logger.e(Tag, "Qr error: " + e.getMessage(), true);
        }
    }
}

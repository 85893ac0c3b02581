/*
 * Shows a ZXing camera preview, asks for the camera permission when it is missing, and returns the
 * first decoded text to the caller. A granted permission, or a later resume with permission,
 * starts the camera. A refusal finishes with RESULT_CANCELED. The cameraRunning flag keeps start
 * and stop paired across the permission callback, onResume and onPause.
 */
package com.lib.qrscanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    public static final String EXTRA_RESULT = "result";
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches the started state.
     */
    private final ActivityResultLauncher<String> cameraPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                if (granted) {
                    startCamera();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
    private ZXingScannerView scannerView;
    private boolean cameraRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(scannerView = new ZXingScannerView(this));
        // Default outcome, so leaving before any scan reports a cancel to the caller.
        setResult(RESULT_CANCELED);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermission.launch(Manifest.permission.CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    private void startCamera() {
        // Both the permission callback and onResume can reach here, and the flag stops a second
        // start.
        if (scannerView != null && !cameraRunning) {
            scannerView.setResultHandler(this);
            scannerView.startCamera(0);
            cameraRunning = true;
        }
    }

    @Override
    protected void onPause() {
        // Stops only a camera this activity started, then clears the flag so the next resume can
        // start it again.
        if (cameraRunning) {
            scannerView.stopCamera();
            cameraRunning = false;
        }
        super.onPause();
    }

    @Override
    public void handleResult(final Result rawResult) {
        // The decoded text goes under EXTRA_RESULT and replaces the earlier cancel result;
        // finishing right away ends scanning after the first hit.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, rawResult.getText()));
        finish();
    }
}

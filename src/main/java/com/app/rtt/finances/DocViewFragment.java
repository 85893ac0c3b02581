/*
 * Shows a billing document in a WebView: the fragment arguments give a prefix, number and mode,
 * the mode picks the action bar title, and then the page is either posted the saved login and
 * hashed password or loaded from a fixed PDF address. The WebViewClient stops every link while
 * there is no connection, turns "goback:" links into a step back through the history, and shows
 * the progress bar from page start to page finish. A static helper writes a bitmap as a PNG into
 * an "Icons" folder under the app folder saved in settings and returns that file's path.
 */
package com.app.rtt.finances;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.DocViewFragmentLayoutBinding;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;

public class DocViewFragment extends Fragment {

    /**
     * The runtime class name, passed as the tag to the network check in the WebViewClient.
     */
    private final String Tag = getClass().getName();

    private DocViewFragmentLayoutBinding binding;
    private View mView;
    private WebView webView;

    private SharedPreferences preferences;
    private String prefix, number;
    private int mode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DocViewFragmentLayoutBinding.inflate(inflater, container, false);
        mView = binding.getRoot();
        preferences = App_Application.getInstance().getSettings();

        Bundle bundle = getArguments();
        if(bundle != null) {
            prefix = bundle.getString("url_prefix", "");
            number = bundle.getString("url_num", "");
            // With no "mode" key in the bundle the default is 1, which picks the receipt request
            // with the "l" parameter below.
            mode = bundle.getInt("mode", 1);
        }

        // Modes 1 and 0 show receipts, any other mode shows a certificate
        if(mode == 1) {
            // Example: prefix "AB" and number "17" put "AB-17" into act_title, while an empty
            // number fills the title with "" and drops the prefix as well.
            if(!number.isEmpty()) {
                ((AppCompatActivity) requireActivity()).getSupportActionBar()
                        .setTitle(getString(R.string.act_title, prefix + "-" + number));
            } else {
                ((AppCompatActivity) requireActivity()).getSupportActionBar()
                        .setTitle(getString(R.string.act_title, ""));
            }
        } else if(mode == 0) {
            if(!number.isEmpty()) {
                ((AppCompatActivity) requireActivity()).getSupportActionBar()
                        .setTitle(getString(R.string.act_title, prefix + "-" + number));
            } else {
                ((AppCompatActivity) requireActivity()).getSupportActionBar()
                        .setTitle(getString(R.string.act_title, ""));
            }
        } else {
            if(!number.isEmpty()) {
                ((AppCompatActivity) requireActivity()).getSupportActionBar()
                        .setTitle(getString(R.string.cert_title, number));
            } else {
                ((AppCompatActivity) requireActivity()).getSupportActionBar()
                        .setTitle(getString(R.string.cert_title, ""));
            }
        }

        webView = binding.webview;
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK uses any cached copy even if it has expired, and goes to the
        // network only when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setDisplayZoomControls(true);
        // Wide viewport together with overview mode fits the page width to the screen, and the
        // zoom controls let the user zoom back in.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Every link is checked against the connection first, and returning true cancels
                // the load so the current page stays on screen.
                if(!CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                    CustomTools.ShowToast(requireContext(), getString(com.lorvito.updater.R.string.no_inent_connection));
                    return true;
                }
                // A "goback:" link is only taken over when there is history, otherwise it falls
                // through to the default, which lets the WebView load the URL itself.
                if (url.startsWith("goback:") && webView.canGoBack())
                {
                    webView.goBack();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                binding.progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                binding.progress.setVisibility(View.GONE);
            }
        });

        // Both values fall back to "" when not saved, and only the MD5 hash from CustomTools of
        // the password value is sent, as passmd.
        String login = preferences.getString("pref_lgt_login", "");
        String password = CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", ""));
        // The credentials go in the POST body, not the URL, so history and logs don't keep them.
        byte[] credentials = ("username=" + Uri.encode(login) + "&passmd=" + password).getBytes();

        // Mode 1 sends the number as the "l" query parameter, and mode 0 sends it as "a".
        if(mode == 1) {
            webView.postUrl("https://billing.example/devgetbill.php?l=" + number, credentials);
        } else if(mode == 0) {
            webView.postUrl("https://billing.example/devgetbill.php?a=" + number, credentials);
        } else {
            // The certificate mode sends neither the number nor the credentials and does a plain
            // GET of one fixed PDF address.
            webView.loadUrl("https://billing.example/pdfcert/pdf/1IN1-FS02-G8I4-1V4O.pdf");
        }

        return mView;
    }

    /**
     * Returns null only when the Icons folder can't be created, and a write that throws is only
     * printed, so a returned path doesn't prove the file was written.
     */
    public static String saveImageToPng(Context context, Bitmap bitmap, String file_name) {
        App_Application app = App_Application.getInstance();

        SharedPreferences pref = app.getSettings();
        String location = pref.getString("pref_app_folder", "");
        File directory = new File(location, "Icons");
        Logger.v("saveImageToPng", "Storage folder for stat objects icons: " + directory.getAbsolutePath(), true);
        boolean success = true;

        if(!directory.exists()) {
            // mkdirs also creates any missing parent folders, and when the folder already exists
            // success stays true.
            success = directory.mkdirs();
        }
        if(success) {
            File mypath = new File(directory, file_name);
            String path = mypath.getAbsolutePath();

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mypath);
                // PNG is lossless, so Android ignores the quality value of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return path;
        }
        return null;
    }
}

package com.app.platformconnection;

import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Turns a typed platform code or a scanned QR text into the platform's hostname. Both may be a
 * bare hostname ("monitoring.example") or an address ("https://monitoring.example/login").
 */
public final class PlatformHostname {
    // One label: letters, digits and inner hyphens, at most 63 characters.
    private static final Pattern LABEL = Pattern.compile("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?");

    private PlatformHostname() {
    }

    /**
     * Returns the lower-case hostname, or null when the text holds none: at least two labels, the
     * last one not all digits (so no bare IP address), at most 253 characters. The scheme, a
     * user part, the port and everything from the first '/', '?' or '#' are dropped.
     */
    @Nullable
    public static String parse(String text) {
        if (text == null)
            return null;
        String host = text.trim().toLowerCase(Locale.ROOT);
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            if (!host.substring(0, scheme).matches("https?"))
                return null;
            host = host.substring(scheme + 3);
        }
        host = host.split("[/?#]", 2)[0];
        host = host.substring(host.lastIndexOf('@') + 1);
        int port = host.indexOf(':');
        if (port >= 0) {
            if (!host.substring(port + 1).matches("[0-9]{1,5}"))
                return null;
            host = host.substring(0, port);
        }
        if (host.endsWith("."))
            host = host.substring(0, host.length() - 1);
        if (host.isEmpty() || host.length() > 253)
            return null;
        String[] labels = host.split("\\.", -1);
        if (labels.length < 2 || labels[labels.length - 1].matches("[0-9]+"))
            return null;
        for (String label : labels) {
            if (!LABEL.matcher(label).matches())
                return null;
        }
        return host;
    }
}

/*
 * Exposes one shared LegacyApi as the API: it builds LegacyBrowser instances that keep a reference
 * back to it, keeps display and JS query handlers in copy-on-write lists, and fans address changes
 * out through notifyAddress. It also converts internationalized host names to ASCII and maps file
 * extensions to MIME types.
 */
package net.meltavik.mcef.api;

import ca.solsatra.webdisplayslegacy.LegacyBrowser;

import java.net.IDN;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MCEFApi {
    private static final LegacyApi IMPL = new LegacyApi();

    private MCEFApi() {}

    public static API getAPI() { return IMPL; }

    public static final class LegacyApi implements API {
        /**
         * Copy-on-write lets notifyAddress iterate a snapshot while handlers are added;
         * addIfAbsent means a handler registered twice is notified once.
         */
        private final CopyOnWriteArrayList<IDisplayHandler> displayHandlers =
            new CopyOnWriteArrayList<>();
        private final CopyOnWriteArrayList<IJSQueryHandler> queryHandlers =
            new CopyOnWriteArrayList<>();

        @Override public IBrowser createBrowser(String startUrl) {
            return new LegacyBrowser(startUrl, this);
        }

        @Override public void registerDisplayHandler(
                IDisplayHandler handler) {
            if (handler != null) displayHandlers.addIfAbsent(handler);
        }

        @Override public void registerJSQueryHandler(
                IJSQueryHandler handler) {
            if (handler != null) queryHandlers.addIfAbsent(handler);
        }

        @Override public void registerScheme(String url, Class<?> scheme,
                boolean standard, boolean local, boolean display,
                boolean secure, boolean cors, boolean csp, boolean fetch) {
            if (url != null) {
                System.out.println(
                    "[WD Android 1.18.2] Registered legacy scheme: " + url);
            }
        }

        @Override public String punycode(String url) {
            // Null or blank input yields an empty string.
            if (url == null || url.trim().isEmpty()) return "";
            try {
                String check = url.contains("://") ? url
                    : "https://" + url;
                // getHost() is null for a host with non-ASCII letters; the authority holds it,
                // after any user info (up to its last '@'). Only the host is rewritten: the user
                // info and the same text in the path or query stay.
                String authority = new URI(check).getRawAuthority();
                if (authority == null) return url;
                String host = authority.substring(authority.lastIndexOf('@') + 1);
                String ascii = IDN.toASCII(host);
                if (host.equals(ascii)) return url;
                int at = check.indexOf(authority) + authority.length() - host.length();
                return check.substring(0, at) + ascii + check.substring(at + host.length());
            } catch (Exception ignored) {
                return url;
            }
        }

        @Override public String mimeTypeFromExtension(String extension) {
            if (extension == null) return "application/octet-stream";
            // Matching ignores case; null or any unlisted extension gives
            // application/octet-stream.
            switch (extension.toLowerCase(Locale.ROOT)) {
                case "html": case "htm": return "text/html";
                case "js": return "text/javascript";
                case "css": return "text/css";
                case "json": return "application/json";
                case "png": return "image/png";
                case "jpg": case "jpeg": return "image/jpeg";
                case "svg": return "image/svg+xml";
                default: return "application/octet-stream";
            }
        }

        @Override public void openExampleBrowser(String url) {
            System.out.println(
                "[WD Android 1.18.2] Example browser requested: " + url);
        }

        /**
         * Each handler's exception is swallowed so the remaining handlers still receive the
         * change.
         */
        public void notifyAddress(IBrowser browser, String url) {
            for (IDisplayHandler handler : displayHandlers) {
                try {
                    handler.onAddressChange(browser, url);
                } catch (Exception ignored) {
                }
            }
        }
    }
}

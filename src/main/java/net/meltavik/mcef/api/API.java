/*
 * Declares the browser service given to clients: browser creation, display and JS-query handler
 * registration, scheme registration, and URL and MIME helpers.
 */
package net.meltavik.mcef.api;

/** The browser API that this mod hands to WebDisplays. */
public interface API {
    IBrowser createBrowser(String startUrl);

    void registerDisplayHandler(IDisplayHandler handler);

    void registerJSQueryHandler(IJSQueryHandler handler);

    void registerScheme(String url, Class<?> scheme, boolean standard,
        boolean local, boolean display, boolean secure, boolean cors,
        boolean csp, boolean fetch);

    String punycode(String url);

    String mimeTypeFromExtension(String extension);

    void openExampleBrowser(String url);
}

package net.meltavik.wd;

import net.meltavik.mcef.api.API;
import net.meltavik.mcef.api.CefInitEvent;

/** Stand-in for the WebDisplays mod: its proxy keeps the browser API handed to it at CEF init. */
public final class WebDisplays {
    public static final Proxy PROXY = new Proxy();

    public static final class Proxy {
        private volatile API api;

        public void onCefInit(CefInitEvent event) { api = event.getAPI(); }

        public API getAPI() { return api; }
    }
}

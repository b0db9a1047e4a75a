package net.meltavik.mcef.api;

/** Hands the browser API to WebDisplays once the client is set up. */
public final class CefInitEvent {
    private final API api;

    public CefInitEvent(API api) { this.api = api; }

    public API getAPI() { return api; }
}

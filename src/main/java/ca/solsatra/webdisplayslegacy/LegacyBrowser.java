/*
 * Adapts IBrowser to AndroidBrowserTransport. Construction registers the browser to get its id,
 * then sends a create command, and each navigation, resize, script or input method forwards one
 * command keyed by that id. The URL and size sit in volatile fields, so a read on another thread
 * sees the latest write. The tests expect the create that is replayed at each new host handshake
 * to carry the last URL and size given here. loadURL also reports the new address to the
 * LegacyApi.
 */
package ca.solsatra.webdisplayslegacy;

import net.meltavik.mcef.api.IBrowser;
import net.meltavik.mcef.api.MCEFApi;

/** A browser backed by the WebView host: each call is sent over the transport. */
public final class LegacyBrowser implements IBrowser {
    /** Fits the transport's 1024x768 frame limit. */
    private static final int DEFAULT_WIDTH = 800;
    private static final int DEFAULT_HEIGHT = 600;
    private final LegacyBrowserRenderer renderer = new LegacyBrowserRenderer();
    private final MCEFApi.LegacyApi api;
    private volatile String url;
    private volatile int width = DEFAULT_WIDTH;
    private volatile int height = DEFAULT_HEIGHT;
    private final int id;

    public LegacyBrowser(String startUrl, MCEFApi.LegacyApi api) {
        this.url = startUrl;
        this.api = api;
        // The id is stored before create is called, so the create command can carry it.
        this.id = AndroidBrowserTransport.register(this);
        AndroidBrowserTransport.create(this);
    }

    public int getId() { return id; }
    public String getUrl() { return url; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public LegacyBrowserRenderer getRenderer() { return renderer; }

    @Override public void loadURL(String url) {
        this.url = url;
        AndroidBrowserTransport.navigate(id, url);
        // Display handlers are told only after the navigate command has gone to the transport.
        api.notifyAddress(this, url);
    }

    @Override public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        AndroidBrowserTransport.resize(id, width, height);
    }

    @Override public void runJS(String code) {
        AndroidBrowserTransport.js(id, code);
    }

    @Override public void injectMouse(byte type, int x, int y, int button) {
        AndroidBrowserTransport.mouse(id, type, x, y, button);
    }

    @Override public void injectMouseWheel(int delta) {
        AndroidBrowserTransport.wheel(id, delta);
    }

    @Override public void injectKey(byte type, int code, int modifiers, char ch) {
        AndroidBrowserTransport.key(id, type, code, modifiers, ch);
    }

    /**
     * Unregistering is all close does here; the tests expect it to send a destroy command, to end
     * replays, and to end frame delivery for this id.
     */
    @Override public void close() {
        AndroidBrowserTransport.unregister(id);
    }
}

package ca.solsatra.webdisplayslegacy;

/**
 * Keeps the newest frame from the WebView host. Frames arrive on the bridge thread; the game's
 * draw side reads them from its own thread.
 */
public final class LegacyBrowserRenderer {
    public record Frame(int width, int height, byte[] rgba) {}

    private volatile Frame frame;

    public void acceptFrame(int w, int h, byte[] rgba) {
        frame = new Frame(w, h, rgba);
    }

    /** The newest frame, or null before the first. */
    public Frame getFrame() { return frame; }
}

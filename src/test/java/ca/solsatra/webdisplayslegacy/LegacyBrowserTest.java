/*
 * Drives the real transport end to end. Host connects as the WebView host on loopback port 17864
 * and sends a greeting. It then compares the bytes the bridge writes against DataOutputStream
 * encodings of the expected commands. Browsers are made through MCEFApi's API, so registration and
 * create take their usual path. The tests cover replay at each handshake, frames, every command's
 * encoding, display handlers, closed browsers, bad host input and runJS limits.
 */
package ca.solsatra.webdisplayslegacy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import net.meltavik.mcef.api.API;
import net.meltavik.mcef.api.IDisplayHandler;
import net.meltavik.mcef.api.MCEFApi;
import org.junit.jupiter.api.Test;

/** Plays the WebView host on the bridge's loopback port. Each test closes its browsers. */
class LegacyBrowserTest {
    private final API api = MCEFApi.getAPI();

    /**
     * Lets a lambda describe expected bytes with DataOutputStream calls, so ints are big-endian
     * and strings length-prefixed, just as Host reads them.
     */
    private interface Bytes { void write(DataOutputStream out) throws IOException; }

    private static final class Host implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        Host(String greeting) throws Exception {
            // Refused connections are retried every 50 ms; after 101 waits, about five seconds,
            // the next refusal is rethrown.
            AndroidBrowserTransport.start();
            Socket s = null;
            for (int tries = 0; s == null; tries++) {
                try {
                    s = new Socket(InetAddress.getLoopbackAddress(), 17864);
                } catch (ConnectException notYet) {
                    if (tries > 100) throw notYet;
                    Thread.sleep(50);
                }
            }
            socket = s;
            // A missing command then fails with a timeout instead of hanging the test.
            socket.setSoTimeout(5000);
            in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            out.writeUTF(greeting);
        }

        static Host ready() throws Exception {
            // Any other greeting ends the connection without READY, as the bad-input test shows.
            Host host = new Host("WDBRIDGE/1");
            assertEquals("READY", host.in.readUTF());
            return host;
        }

        void expect(Bytes expected) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            expected.write(new DataOutputStream(buf));
            // Reads exactly the expected length, so later commands stay in the stream for the next
            // expect.
            assertArrayEquals(buf.toByteArray(), in.readNBytes(buf.size()));
        }

        void expectCreate(LegacyBrowser b, String url, int w, int h) throws IOException {
            expect(o -> {
                o.writeByte(1); o.writeInt(b.getId()); o.writeUTF(url);
                // Opcode 1 is create: id, URL, width, height, then a boolean the tests always
                // expect false.
                o.writeInt(w); o.writeInt(h); o.writeBoolean(false);
            });
        }

        void expectCreate(LegacyBrowser b) throws IOException {
            expectCreate(b, b.getUrl(), b.getWidth(), b.getHeight());
        }

        void expectDestroy(LegacyBrowser b) throws IOException {
            expect(o -> { o.writeByte(3); o.writeInt(b.getId()); });
        }

        /**
         * Opcode 100 is a frame: id, width, height, byte count, then RGBA bytes; a 2x1 frame needs
         * 8.
         */
        void frame(int id, int w, int h, byte[] rgba) throws IOException {
            out.writeByte(100); out.writeInt(id); out.writeInt(w); out.writeInt(h);
            out.writeInt(rgba.length); out.write(rgba);
        }

        void expectEnd() throws IOException {
            // Drains until the bridge closes its side; a bridge that keeps the connection open
            // hits the 5 s timeout.
            while (in.read() != -1) { }
        }

        @Override public void close() throws IOException { socket.close(); }
    }

    private LegacyBrowser browser(String url) {
        return (LegacyBrowser) api.createBrowser(url);
    }

    private static byte[] awaitFrame(LegacyBrowser b, int w, int h) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 s, since frames arrive on the bridge thread.
        for (int i = 0; i < 250 && b.getRenderer().getFrame() == null; i++) Thread.sleep(20);
        LegacyBrowserRenderer.Frame frame = b.getRenderer().getFrame();
        assertEquals(List.of(w, h), List.of(frame.width(), frame.height()));
        return frame.rgba();
    }

    @Test
    void createdBrowserReachesTheHostAndIsReplayedAtTheNextHandshake() throws Exception {
        LegacyBrowser b;
        try (Host host = Host.ready()) {
            b = browser("https://a.test");
            assertTrue(b.getWidth() <= 1024 && b.getHeight() <= 768);
            host.expectCreate(b, "https://a.test", b.getWidth(), b.getHeight());
        }
        // No new call is made, so this create can only come from the replay.
        try (Host host = Host.ready()) {
            host.expectCreate(b);
            b.close();
        }
    }

    @Test
    void hostFrameReachesTheBrowsersRenderer() throws Exception {
        // The browser exists before the host connects, so its create arrives through the handshake
        // replay.
        LegacyBrowser b = browser("https://frame.test");
        try (Host host = Host.ready()) {
            host.expectCreate(b);
            host.frame(b.getId(), 2, 1, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, awaitFrame(b, 2, 1));
            b.close();
        }
    }

    @Test
    void eachBrowserMethodReachesTheHostWithItsFields() throws Exception {
        LegacyBrowser b = browser("https://start.test");
        int id = b.getId();
        try (Host host = Host.ready()) {
            host.expectCreate(b);
            b.loadURL("https://next.test");
            b.resize(640, 480);
            b.runJS("go()");
            b.injectMouse((byte) 1, 10, 20, 2);
            b.injectMouseWheel(-3);
            b.injectKey((byte) 2, 65, 1, 'a');
            // The six commands are read as one contiguous run, which also fixes their order; the
            // mouse and key types are single bytes and the key char takes two.
            host.expect(o -> {
                o.writeByte(4); o.writeInt(id); o.writeUTF("https://next.test");
                o.writeByte(5); o.writeInt(id); o.writeInt(640); o.writeInt(480);
                o.writeByte(6); o.writeInt(id); o.writeUTF("go()");
                o.writeByte(7); o.writeInt(id); o.writeByte(1);
                o.writeInt(10); o.writeInt(20); o.writeInt(2);
                o.writeByte(9); o.writeInt(id); o.writeInt(-3);
                o.writeByte(8); o.writeInt(id); o.writeByte(2);
                o.writeInt(65); o.writeInt(1); o.writeChar('a');
            });
        }
        try (Host host = Host.ready()) {
            // The replay carries the URL and size that the browser was last given.
            host.expectCreate(b, "https://next.test", 640, 480);
            b.close();
            host.expectDestroy(b);
        }
    }

    @Test
    void loadURLTellsEveryDisplayHandlerOnce() {
        List<String> seen = new ArrayList<>();
        LegacyBrowser b = browser("https://start.test");
        // The throwing handler, registered first, must not stop later ones; the recorder
        // registered twice is called once, and null is ignored.
        api.registerDisplayHandler((browser, url) -> { throw new IllegalStateException(); });
        IDisplayHandler recorder = (browser, url) -> seen.add(browser == b ? url : "other");
        api.registerDisplayHandler(recorder);
        api.registerDisplayHandler(recorder);
        api.registerDisplayHandler(null);
        b.loadURL("https://handled.test");
        assertEquals(List.of("https://handled.test"), seen);
        b.close();
    }

    @Test
    void closedBrowserIsNotReplayedAndItsFramesAreSkipped() throws Exception {
        LegacyBrowser gone = browser("https://gone.test");
        LegacyBrowser kept;
        try (Host host = Host.ready()) {
            host.expectCreate(gone);
            kept = browser("https://kept.test");
            host.expectCreate(kept);
            gone.close();
            host.expectDestroy(gone);
            // Gone's frame is sent first; once kept's frame has arrived, gone still has none, so
            // the bridge skipped it.
            host.frame(gone.getId(), 1, 1, new byte[] {9, 9, 9, 9});
            host.frame(kept.getId(), 1, 1, new byte[] {5, 6, 7, 8});
            assertArrayEquals(new byte[] {5, 6, 7, 8}, awaitFrame(kept, 1, 1));
            assertNull(gone.getRenderer().getFrame());
        }
        // Only kept is replayed; a create for gone arriving first would fail this check.
        try (Host host = Host.ready()) {
            host.expectCreate(kept);
            kept.close();
            host.expectDestroy(kept);
        }
    }

    @Test
    void badHostInputEndsTheConnectionAndTheNextHostIsServed() throws Exception {
        try (Host host = new Host("HELLO/1")) {
            host.expectEnd();
        }
        try (Host host = Host.ready()) {
            // A 1x1 frame with no pixel bytes, for id 1, also ends the connection.
            host.frame(1, 1, 1, new byte[0]);
            host.expectEnd();
        }
        try (Host host = Host.ready()) {
            // An unknown opcode ends it too.
            host.out.writeByte(42);
            host.expectEnd();
        }
        // After three dropped connections, a fresh host still gets READY.
        Host.ready().close();
    }

    @Test
    void runJSSendsNothingForNullOrOverlongScripts() throws Exception {
        LegacyBrowser b = browser("https://js.test");
        // Null and a 64,001-character script send nothing; the 64,000-character script is the only
        // js command read.
        String longest = "x".repeat(64_000);
        try (Host host = Host.ready()) {
            host.expectCreate(b);
            b.runJS(null);
            b.runJS(longest + "x");
            b.runJS(longest);
            host.expect(o -> { o.writeByte(6); o.writeInt(b.getId()); o.writeUTF(longest); });
            b.close();
        }
    }
}

/*
 * Relays browser commands over a loopback TCP socket to one external WebView host and feeds the
 * RGBA frames it sends back to the matching browser's renderer. Each command method writes one
 * opcode byte and its fields through send, which drops the message while no host is connected. The
 * daemon thread started by register accepts hosts one after another: after the "WDBRIDGE/1"
 * handshake it installs the new stream, answers READY and replays create for every registered
 * browser, then reads frames until the host drops. SEND_LOCK serializes every message write and
 * every swap of the current connection.
 */
package ca.solsatra.webdisplayslegacy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class AndroidBrowserTransport {
    private static final int PORT = 17864;
    /**
     * Largest frame accepted, 3,145,728 bytes: a 1024 by 768 RGBA image at 4 bytes per pixel.
     */
    private static final int MAX_FRAME = 1024 * 768 * 4;
    /**
     * Browser ids start at 1 and are never reused.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1);
    private static final Map<Integer, LegacyBrowser> BROWSERS = new ConcurrentHashMap<>();
    /**
     * Held around each message write so bytes from different threads never interleave, and around
     * every change to connectedSocket and writer.
     */
    private static final Object SEND_LOCK = new Object();
    private static volatile Socket connectedSocket;
    private static volatile DataOutputStream writer;
    /**
     * Read and set only inside the synchronized start, so at most one server thread is ever
     * created.
     */
    private static volatile boolean started;
    /**
     * Encodes the body of a single message onto the host stream.
     */
    private interface Writer { void write(DataOutputStream out) throws IOException; }
    private AndroidBrowserTransport() {}

    /**
     * Only adds the id to the map; the caller still sends create, and a later host connection
     * replays create from the map.
     */
    public static int register(LegacyBrowser b) {
        start();
        int id = NEXT.getAndIncrement();
        BROWSERS.put(id, b);
        return id;
    }

    /**
     * The entry is removed before opcode 3 goes out, so a reconnect after this point will not
     * recreate the browser.
     */
    public static void unregister(int id) {
        BROWSERS.remove(id);
        send(o -> {
            o.writeByte(3);
            o.writeInt(id);
        });
    }

    /**
     * Opcode 1: id, start url, width, height, then a constant false flag.
     */
    public static void create(LegacyBrowser b) {
        send(o -> {
            o.writeByte(1);
            o.writeInt(b.getId());
            o.writeUTF(b.getUrl());
            o.writeInt(b.getWidth());
            o.writeInt(b.getHeight());
            o.writeBoolean(false);
        });
    }

    public static void navigate(int id, String url) {
        send(o -> {
            o.writeByte(4);
            o.writeInt(id);
            o.writeUTF(url);
        });
    }

    public static void resize(int id, int w, int h) {
        send(o -> {
            o.writeByte(5);
            o.writeInt(id);
            o.writeInt(w);
            o.writeInt(h);
        });
    }

    /**
     * Opcode 6. For example, 30,000 CJK characters pass the 64,000-char check but count 90,000
     * bytes and are dropped; a NUL char counts 2 bytes, matching writeUTF's encoding.
     */
    public static void js(int id, String code) {
        // writeUTF limits the encoded string to 65535 bytes, up to 3 for a char. Null scripts,
        // those over 64,000 chars and those that encode longer are skipped before reaching the
        // socket.
        if (code == null || code.length() > 64_000
            || code.chars().map(c -> c > 0 && c < 0x80 ? 1 : c < 0x800 ? 2 : 3).sum() > 65_535)
            return;
        send(o -> {
            o.writeByte(6);
            o.writeInt(id);
            o.writeUTF(code);
        });
    }

    /**
     * Opcode 7; key uses 8 and wheel 9, so the numeric order differs from the method order.
     */
    public static void mouse(int id, byte type, int x, int y, int button) {
        send(o -> {
            o.writeByte(7);
            o.writeInt(id);
            o.writeByte(type);
            o.writeInt(x);
            o.writeInt(y);
            o.writeInt(button);
        });
    }

    public static void wheel(int id, int delta) {
        send(o -> {
            o.writeByte(9);
            o.writeInt(id);
            o.writeInt(delta);
        });
    }

    public static void key(int id, byte type, int code, int modifiers, char ch) {
        send(o -> {
            o.writeByte(8);
            o.writeInt(id);
            o.writeByte(type);
            o.writeInt(code);
            o.writeInt(modifiers);
            o.writeChar(ch);
        });
    }

    /**
     * With no host connected the message is silently lost; a write failure closes the connection
     * so later sends are dropped until the next handshake.
     */
    private static void send(Writer writer) {
        synchronized (SEND_LOCK) {
            DataOutputStream out = AndroidBrowserTransport.writer;
            if (out == null) return;
            try {
                writer.write(out);
                out.flush();
            } catch (IOException e) {
                closeConnection();
            }
        }
    }

    /**
     * Synchronized so concurrent first registrations start one thread; the daemon flag keeps it
     * from holding the JVM open.
     */
    public static synchronized void start() {
        if (started) return;
        started = true;
        Thread t = new Thread(AndroidBrowserTransport::serverLoop,
            "WD-Legacy-WebView-Bridge");
        t.setDaemon(true);
        t.start();
    }

    private static void serverLoop() {
        // If binding fails, for example because the port is taken, the error is printed and the
        // thread ends; started stays true, so nothing retries.
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(
                InetAddress.getLoopbackAddress(), PORT));
            System.out.println(
                "[WD Android 1.18.2] Browser transport listening on 127.0.0.1:"
                    + PORT);
            while (true) {
                Socket client = server.accept();
                // Disables Nagle batching so small command messages leave at once.
                client.setTcpNoDelay(true);
                try (Socket s = client;
                     DataInputStream in = new DataInputStream(
                         new BufferedInputStream(s.getInputStream()));
                     DataOutputStream out = new DataOutputStream(
                         new BufferedOutputStream(s.getOutputStream()))) {
                    // The 5-second limit covers only the handshake read; it is lifted once the
                    // host is accepted so frame reads can wait indefinitely.
                    s.setSoTimeout(5000);
                    // A wrong handshake closes this socket through try-with-resources and goes
                    // back to accept.
                    if (!"WDBRIDGE/1".equals(in.readUTF())) continue;
                    // Synchronized blocks are reentrant, so the nested sends made by create can
                    // take SEND_LOCK again here.
                    synchronized (SEND_LOCK) {
                        closeConnection();
                        connectedSocket = s;
                        writer = out;
                        out.writeUTF("READY");
                        out.flush();
                        // Replays every registered browser so the host also learns of browsers
                        // registered before it connected or during an earlier connection.
                        for (LegacyBrowser b : BROWSERS.values()) create(b);
                    }
                    s.setSoTimeout(0);
                    System.out.println(
                        "[WD Android 1.18.2] DroidBridge WebView host connected");
                    while (true) {
                        int op = in.readUnsignedByte();
                        // Only frame messages (opcode 100) are expected; anything else is logged
                        // by the IOException handler and ends this connection.
                        if (op != 100) {
                            throw new IOException(
                                "Unexpected host opcode " + op);
                        }
                        int id = in.readInt();
                        int w = in.readInt();
                        int h = in.readInt();
                        int len = in.readInt();
                        // Length must equal w*h*4 exactly: 800 by 600 needs 1,920,000 bytes. Bad
                        // sizes end the connection rather than allocating.
                        if (w < 1 || h < 1 || w > 1024 || h > 768
                            || len > MAX_FRAME
                            || (long) w * h * 4L != len) {
                            throw new IOException(
                                "Invalid WebView frame dimensions");
                        }
                        byte[] rgba = new byte[len];
                        in.readFully(rgba);
                        // Frames for unknown or unregistered ids are still read in full, keeping
                        // the stream aligned, and then discarded.
                        LegacyBrowser b = BROWSERS.get(id);
                        if (b != null)
                            b.getRenderer().acceptFrame(w, h, rgba);
                    }
                } catch (EOFException | SocketException x) {
                    // DroidBridge host disconnected; keep listening.
                } catch (IOException e) {
                    System.err.println(
                        "[WD Android 1.18.2] WebView host: "
                            + e.getMessage());
                } finally {
                    // Closes only if this client is still the current connection.
                    synchronized (SEND_LOCK) {
                        if (connectedSocket == client) closeConnection();
                    }
                }
            }
        } catch (IOException e) {
            System.err.println(
                "[WD Android 1.18.2] Loopback server failed: " + e);
        }
    }

    /**
     * Every caller holds SEND_LOCK; writer is cleared so any later send returns early.
     */
    private static void closeConnection() {
        Socket s = connectedSocket;
        writer = null;
        connectedSocket = null;
        if (s != null) try { s.close(); } catch (IOException ignored) {}
    }
}

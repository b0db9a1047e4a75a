/*
 * Retries the loopback connection every 200 ms until the bridge listens, swaps handshake strings,
 * then reads commands until the stream ends: each command is an unsigned opcode byte and an int
 * browser id, then operands whose types depend on the opcode, and an unknown opcode ends the loop
 * with an IOException. Frames go back as byte 100, id, width, height, byte count, then RGBA bytes.
 */
package webviewhost;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the WebView host, an Android app that is not here. It connects to the bridge on
 * the loopback port, prints each command decoded on one line, and answers create, navigate and
 * resize with one frame filled with a colour worked out from the URL: it renders no page.
 */
public final class WebViewHost {
    private static final int PORT = 17864;
    /** Per browser id: its URL and size. */
    private static final Map<Integer, String> URLS = new HashMap<>();
    private static final Map<Integer, int[]> SIZES = new HashMap<>();

    public static void main(String[] args) throws IOException, InterruptedException {
        Socket socket = null;
        while (socket == null) {
            try {
                socket = new Socket(InetAddress.getLoopbackAddress(), PORT);
            } catch (ConnectException notYet) {
                Thread.sleep(200);
            }
        }
        try (Socket s = socket;
             DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
             DataOutputStream out = new DataOutputStream(
                 new BufferedOutputStream(s.getOutputStream()))) {
            out.writeUTF("WDBRIDGE/1");
            out.flush();
            System.out.println("handshake: " + in.readUTF());
            while (true) {
                int op = in.readUnsignedByte();
                int id = in.readInt();
                switch (op) {
                    case 1 -> {
                        URLS.put(id, in.readUTF());
                        SIZES.put(id, new int[] {in.readInt(), in.readInt()});
                        System.out.println("create " + id + " " + URLS.get(id) + " "
                            + size(id) + " transparent=" + in.readBoolean());
                        frame(out, id);
                    }
                    case 3 -> System.out.println("destroy " + id);
                    case 4 -> {
                        URLS.put(id, in.readUTF());
                        System.out.println("navigate " + id + " " + URLS.get(id));
                        frame(out, id);
                    }
                    case 5 -> {
                        SIZES.put(id, new int[] {in.readInt(), in.readInt()});
                        System.out.println("resize " + id + " " + size(id));
                        frame(out, id);
                    }
                    case 6 -> System.out.println("js " + id + " " + in.readUTF());
                    case 7 -> System.out.println("mouse " + id + " type=" + in.readByte()
                        + " x=" + in.readInt() + " y=" + in.readInt() + " button=" + in.readInt());
                    case 8 -> System.out.println("key " + id + " type=" + in.readByte()
                        + " code=" + in.readInt() + " modifiers=" + in.readInt()
                        + " char=" + in.readChar());
                    case 9 -> System.out.println("wheel " + id + " delta=" + in.readInt());
                    default -> throw new IOException("Unknown opcode " + op);
                }
            }
        } catch (EOFException closed) {
            System.out.println("bridge closed");
        }
    }

    private static String size(int id) {
        return SIZES.get(id)[0] + "x" + SIZES.get(id)[1];
    }

    /** One frame at the browser's current size, in a colour worked out from its URL. */
    private static void frame(DataOutputStream out, int id) throws IOException {
        int w = SIZES.get(id)[0];
        int h = SIZES.get(id)[1];
        int rgb = URLS.get(id).hashCode();
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < rgba.length; i += 4) {
            rgba[i] = (byte) (rgb >> 16);
            rgba[i + 1] = (byte) (rgb >> 8);
            rgba[i + 2] = (byte) rgb;
            rgba[i + 3] = (byte) 255;
        }
        out.writeByte(100);
        out.writeInt(id);
        out.writeInt(w);
        out.writeInt(h);
        out.writeInt(rgba.length);
        out.write(rgba);
        out.flush();
        System.out.println("frame " + id + " " + w + "x" + h + " (" + rgba.length + " bytes)");
    }
}

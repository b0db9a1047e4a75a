/*
 * Tests the MCEFApi helpers and Log through what they return or print. Output is captured by
 * pointing System.out and System.err at one buffer, so a check passes whichever stream a line goes
 * to.
 */
package net.meltavik.mcef.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import net.meltavik.mcef.utilities.Log;
import org.junit.jupiter.api.Test;

class MCEFApiTest {
    private final API api = MCEFApi.getAPI();

    /** What {@code action} prints to System.out and System.err. */
    private static String printed(Runnable action) {
        // The originals are restored in finally, so a failing action does not leave later tests
        // printing into the buffer.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // UTF-8 here and in toString keeps non-ASCII text intact.
        PrintStream capture = new PrintStream(buf, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            action.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    void punycodeConvertsOnlyTheHost() {
        assertEquals("https://xn--bcher-kva.de/x", api.punycode("https://bücher.de/x"));
        assertEquals("https://xn--mnchen-3ya.de/q?x=münchen",
            api.punycode("https://münchen.de/q?x=münchen"));
        // A bare host gains an https scheme; only the host is converted, so the query's münchen
        // above stays as written.
        assertEquals("https://xn--bcher-kva.de", api.punycode("bücher.de"));
        assertEquals("https://user@xn--bcher-kva.de/x", api.punycode("https://user@bücher.de/x"));
        assertEquals("https://example.com/a?b=c", api.punycode("https://example.com/a?b=c"));
        // Null and blank input both give the empty string rather than throwing.
        assertEquals("", api.punycode(null));
        assertEquals("", api.punycode("  "));
    }

    @Test
    void mimeTypeIgnoresCaseAndFallsBackToOctetStream() {
        assertEquals("text/html", api.mimeTypeFromExtension("HTML"));
        assertEquals("application/octet-stream", api.mimeTypeFromExtension(null));
        assertEquals("application/octet-stream", api.mimeTypeFromExtension("exe"));
    }

    @Test
    void registerSchemeAndOpenExampleBrowserPrintTheirLines() {
        String text = printed(() -> {
            api.registerScheme("mod", Object.class, true, false, true, false, true, false, true);
            api.openExampleBrowser("https://example.com");
        });
        assertTrue(text.contains("[WD Android 1.18.2] Registered legacy scheme: mod"), text);
        assertTrue(text.contains("[WD Android 1.18.2] Example browser requested: "
            + "https://example.com"), text);
    }

    @Test
    void logPrintsTheMessageVerbatimAndErrorExTheStackTrace() {
        String text = printed(() -> {
            // The placeholders and extra arguments are expected verbatim in the output, not
            // substituted.
            Log.error("value {} %s", 42);
            Log.errorEx("failed {}", new IllegalStateException("why"), 7);
        });
        assertTrue(text.contains("[WD Android] value {} %s"), text);
        assertTrue(text.contains("[WD Android] failed {}"), text);
        assertTrue(text.contains("java.lang.IllegalStateException: why"), text);
    }
}

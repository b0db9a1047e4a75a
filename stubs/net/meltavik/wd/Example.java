package net.meltavik.wd;

import ca.solsatra.webdisplayslegacy.ForgeCefMod;
import ca.solsatra.webdisplayslegacy.LegacyBrowser;
import ca.solsatra.webdisplayslegacy.LegacyBrowserRenderer;
import java.util.ArrayList;
import java.util.List;
import net.meltavik.mcef.api.API;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The start: plays Forge and WebDisplays around this mod. Start the WebView host stand-in first;
 * each argument is a URL to open.
 */
public final class Example {
    public static void main(String[] urls) throws InterruptedException {
        // As Forge: construct the mod, post client setup, then run its queued work on this thread.
        List<Runnable> mainThread = new ArrayList<>();
        new ForgeCefMod();
        FMLJavaModLoadingContext.get().getModEventBus()
            .post(new FMLClientSetupEvent(mainThread::add));
        mainThread.forEach(Runnable::run);

        // As WebDisplays: a browser for each URL, the size of its first frame, then close it.
        API api = WebDisplays.PROXY.getAPI();
        for (String url : urls) {
            LegacyBrowser browser = (LegacyBrowser) api.createBrowser(url);
            LegacyBrowserRenderer.Frame frame = null;
            for (int i = 0; i < 500 && frame == null; i++) {
                Thread.sleep(20);
                frame = browser.getRenderer().getFrame();
            }
            System.out.println(frame == null ? url + ": no frame from the WebView host"
                : url + ": first frame " + frame.width() + "x" + frame.height());
            browser.close();
        }
    }
}

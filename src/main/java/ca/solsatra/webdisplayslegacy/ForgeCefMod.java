/*
 * Adds a client-setup listener that reflectively finds WebDisplays' static PROXY field and calls
 * its onCefInit with a CefInitEvent wrapping MCEFApi's shared API. Any failure along the way is
 * printed and does not stop setup.
 */
package ca.solsatra.webdisplayslegacy;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.meltavik.mcef.api.CefInitEvent;
import net.meltavik.mcef.api.MCEFApi;

/** Forge mod entry point that hands the legacy browser API to WebDisplays. */
@Mod("forgecef")
public final class ForgeCefMod {
    public ForgeCefMod() {
        System.out.println(
            "[WD Android 1.18.2] ForgeCEF 1.0.0 bridge 0.1.0 active");
        FMLJavaModLoadingContext.get().getModEventBus()
            .addListener(this::clientSetup);
    }

    private void clientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the lambda on the main thread after parallel mod setup.
        event.enqueueWork(() -> {
            try {
                Class<?> webDisplays = Class.forName(
                    "net.meltavik.wd.WebDisplays");
                // get(null) reads the static field.
                Object proxy = webDisplays.getField("PROXY").get(null);
                if (proxy != null) {
                    proxy.getClass().getMethod(
                        "onCefInit", CefInitEvent.class).invoke(
                            proxy, new CefInitEvent(MCEFApi.getAPI()));
                    System.out.println(
                        "[WD Android 1.18.2] WebDisplays browser initialized");
                }
            } catch (NoSuchMethodException ignored) {
                // Proxy has no onCefInit; nothing to initialize.
            } catch (Throwable t) {
                System.err.println(
                    "[WD Android 1.18.2] Browser setup deferred: " + t);
            }
        });
    }
}

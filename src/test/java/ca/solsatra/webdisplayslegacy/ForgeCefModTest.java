/*
 * Checks that constructing ForgeCefMod and posting client setup on the mod bus only queues the API
 * handoff. WebDisplays sees no API until the queued main-thread work runs, and then sees the same
 * instance that MCEFApi.getAPI returns.
 */
package ca.solsatra.webdisplayslegacy;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import net.meltavik.mcef.api.MCEFApi;
import net.meltavik.wd.WebDisplays;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.junit.jupiter.api.Test;

class ForgeCefModTest {
    @Test
    void clientSetupHandsTheApiToWebDisplaysOnTheMainThread() {
        List<Runnable> mainThread = new ArrayList<>();
        new ForgeCefMod();
        FMLJavaModLoadingContext.get().getModEventBus()
            .post(new FMLClientSetupEvent(mainThread::add));
        assertNull(WebDisplays.PROXY.getAPI());
        mainThread.forEach(Runnable::run);
        assertSame(MCEFApi.getAPI(), WebDisplays.PROXY.getAPI());
    }
}

package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.Executor;
import net.neoforged.bus.api.Event;

/**
 * Stand-in for Forge's client setup event: the work given to enqueueWork runs on the host's main
 * thread, through the executor that the host posts the event with.
 */
public final class FMLClientSetupEvent extends Event {
    private final Executor mainThread;

    public FMLClientSetupEvent(Executor mainThread) { this.mainThread = mainThread; }

    public void enqueueWork(Runnable work) { mainThread.execute(work); }
}

package net.minecraftforge.fml.javafmlmod;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** Stand-in for Forge's FMLJavaModLoadingContext: one mod event bus from net.neoforged:bus. */
public final class FMLJavaModLoadingContext {
    static {
        // The bus logs through log4j-api, which finds no logging implementation here and says so;
        // its simple logger keeps only real errors.
        System.setProperty("log4j2.loggerContextFactory",
            "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    private final IEventBus modEventBus = BusBuilder.builder().build();

    public static FMLJavaModLoadingContext get() { return INSTANCE; }

    public IEventBus getModEventBus() { return modEventBus; }
}

// Stand-in for Forge 47's net.minecraftforge.fml.ModLoadingContext: the container being constructed, set by the stand-in game.
package net.minecraftforge.fml;

import java.util.function.Supplier;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    /**
     * Shared by all threads; Forge's is thread-local.
     */
    private static ModContainer activeContainer;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public static void setActive(ModContainer container) {
        activeContainer = container;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        activeContainer.registerExtensionPoint(point, extension);
    }
}

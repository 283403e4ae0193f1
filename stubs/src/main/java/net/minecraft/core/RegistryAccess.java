// Stand-in for Minecraft 1.20.1's net.minecraft.core.RegistryAccess: only what They Are Legion and the stand-in game call.
package net.minecraft.core;

import java.util.Map;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries;

    public RegistryAccess(Map<? extends ResourceKey<?>, ? extends Registry<?>> registries) {
        this.registries = Map.copyOf(registries);
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<T>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) {
            throw new IllegalStateException("Missing registry: " + key);
        }
        return (Registry<T>) registry;
    }
}

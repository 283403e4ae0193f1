// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry: only what They Are Legion and the stand-in game call.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new HashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();

    public Holder.Reference<T> register(ResourceKey<T> key, T value) {
        Holder.Reference<T> ref = new Holder.Reference<>(key, value, Set.of());
        // A repeated key silently replaces the earlier entry, while Minecraft's registry rejects
        // duplicates.
        byId.put(key.m_135782_(), ref);
        ids.put(value, key.m_135782_());
        return ref;
    }

    public Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        Holder.Reference<T> ref = byId.get(key.m_135782_());
        if (ref == null) {
            throw new IllegalStateException("Missing key in registry: " + key);
        }
        return ref;
    }

    public ResourceLocation m_7981_(T value) { return ids.get(value); }

    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = byId.get(id);
        return ref == null ? null : ref.value();
    }
}

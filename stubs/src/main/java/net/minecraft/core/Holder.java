// Stand-in for Minecraft 1.20.1's net.minecraft.core.Holder: only what They Are Legion and the stand-in game call.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    boolean m_203656_(TagKey<T> tag);

    record Reference<T>(ResourceKey<T> key, T value, Set<TagKey<T>> tags) implements Holder<T> {
        public boolean m_203656_(TagKey<T> tag) { return tags.contains(tag); }
    }
}

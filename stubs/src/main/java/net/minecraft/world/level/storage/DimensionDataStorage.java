// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.DimensionDataStorage: only what They Are Legion and the stand-in game call.
package net.minecraft.world.level.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

// Each SavedData lives in <dataFolder>/<name>.dat (CompoundTag's own binary format).
public class DimensionDataStorage {
    private final Path dataFolder;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return (T) cache.computeIfAbsent(name, n -> {
            Path file = dataFolder.resolve(n + ".dat");
            if (!Files.exists(file)) {
                return create.get();
            }
            // The file holds the tag itself, uncompressed; the game gzips it inside a data tag,
            // and on a read error it logs and makes a fresh value instead of throwing.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                return load.apply(CompoundTag.read(in));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) {
                return;
            }
            try {
                Files.createDirectories(dataFolder);
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(dataFolder.resolve(name + ".dat"))))) {
                    data.m_7176_(new CompoundTag()).write(out);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }
}

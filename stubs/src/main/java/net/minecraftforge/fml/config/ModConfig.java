// Stand-in for Forge 47's net.minecraftforge.fml.config.ModConfig: a spec bound to <configDir>/<modid>-<type>.toml.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Only the COMMON type exists in this stub, unlike Forge, which also has CLIENT and SERVER; load
 * here opens and reads the file itself from the folder it is given.
 */
public class ModConfig {
    public enum Type { COMMON }

    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this.spec = spec;
        this.fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public String getFileName() {
        return fileName;
    }

    public void load(Path configDir) {
        try {
            Files.createDirectories(configDir);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        Config.setInsertionOrderPreserved(true);
        CommentedFileConfig file = CommentedFileConfig.builder(configDir.resolve(fileName)).sync().build();
        file.load();
        if (spec.bind(file)) {
            file.save();
        }
    }

    public void save() {
        spec.save();
    }
}

// Stand-in for Forge's ModConfig (host class; no registry serves Forge): a registered config, its type, spec and file name,
// and its TOML file (night-config, as Forge reads it).
package net.minecraftforge.fml.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModContainer;

public class ModConfig {

    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Forge's opening of the config: its file under the folder is read when present; corrected against the spec (a
     * missing value, or one the spec refuses, gets its default; each value its comment), written back when anything was
     * corrected (a new file holds the defaults and comments), then the spec takes its values. What was done is logged.
     */
    public void load(Path folder, Consumer<String> log) {
        Path file = folder.resolve(fileName);
        boolean existed = Files.exists(file);
        CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        if (existed) data.load();
        int corrected = spec.correct(data, (action, path, incorrect, correct) -> {
            if (existed) log.accept("config " + fileName + ": incorrect key " + String.join(".", path) + " was corrected from " + incorrect + " to its default, " + correct);
        });
        if (corrected > 0) data.save();
        data.close();
        spec.acceptConfig(data);
        log.accept("config " + fileName + ": " + (!existed ? "written with its defaults" : corrected > 0 ? "read and corrected" : "read"));
    }
}

// Stand-in for Forge's FMLPaths (host class; no registry serves Forge): the game and config folders.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    /** System property alvidor.gamedir, default the working folder. */
    GAMEDIR(""),
    /** GAMEDIR/config, created when first asked for. */
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path game = Paths.get(System.getProperty("alvidor.gamedir", ".")).toAbsolutePath().normalize();
        if (relative.isEmpty()) return game;
        Path dir = game.resolve(relative);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }
}

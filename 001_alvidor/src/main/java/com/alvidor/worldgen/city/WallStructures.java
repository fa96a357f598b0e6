package com.alvidor.worldgen.city;

import com.alvidor.AlviDor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Template store for city wall-piece stubs (wall/<id>.nbt).
 * Resolution order: per-world dir (<world>/alvidor/structures/wall/) →
 * global config (config/alvidor/structures/wall/) → mod jar → empty.
 */
public final class WallStructures {

    private WallStructures() {}

    /** Global wall template dir under the config folder. */
    public static Path globalDir() {
        return FMLPaths.CONFIGDIR.get().resolve("alvidor").resolve("structures").resolve("wall");
    }

    private static Path worldDir(ServerLevel level) {
        return level.m_7654_().m_129843_(LevelResource.f_78179_).resolve("alvidor")
                .resolve("structures").resolve("wall");
    }

    /** mtime-cached file reads so repeated loads don't re-parse NBTs. */
    private record Cached(long mtime, StructureTemplate tpl) {}
    /**
     * Keyed by the file's path string. An entry is replaced whenever the file's modification time
     * changes, so an edited file is parsed again on its next load. Entries are never removed.
     */
    private static final Map<String, Cached> FILE_CACHE = new ConcurrentHashMap<>();

    /** Resolve a wall stub for this world; empty if none is found or it has zero height. */
    public static Optional<StructureTemplate> load(ServerLevel level, String id) {
        Optional<StructureTemplate> world = readFile(level, worldDir(level).resolve(id + ".nbt"));
        if (world.isPresent()) return world;
        Optional<StructureTemplate> config = readFile(level, globalDir().resolve(id + ".nbt"));
        if (config.isPresent()) return config;
        // Jar bundle fallback — wall/*.nbt shipped with the mod.
        Optional<StructureTemplate> jar = level.m_215082_()
                .m_230407_(new ResourceLocation("alvidor", "wall/" + id));
        if (jar.isPresent() && jar.get().m_163801_().m_123342_() > 0) return jar;
        return Optional.empty();
    }

    private static Optional<StructureTemplate> readFile(ServerLevel level, Path p) {
        // A missing file is not an error. The caller moves on to the next source in the resolution
        // order.
        if (!Files.exists(p)) return Optional.empty();
        String key = p.toString();
        try {
            long mtime = Files.getLastModifiedTime(p).toMillis();
            Cached c = FILE_CACHE.get(key);
            // Any change in modification time triggers a new parse, including a time older than
            // the cached one.
            if (c == null || c.mtime != mtime) {
                c = new Cached(mtime, level.m_215082_().m_230404_(NbtIo.m_128937_(p.toFile())));
                FILE_CACHE.put(key, c);
            }
            // A cached template with zero height yields empty, so the caller falls through to the
            // next source.
            return c.tpl.m_163801_().m_123342_() > 0 ? Optional.of(c.tpl) : Optional.empty();
        } catch (IOException e) {
            AlviDor.LOGGER.warn("[Wall] failed to read {}: {}", p, e.toString());
            return Optional.empty();
        }
    }

    /**
     * Copy per-world wall nbts into the global store unless the global copy
     * is at least as new. Returns files copied.
     */
    public static int syncWorldToGlobal(ServerLevel level) {
        Path src = worldDir(level);
        if (!Files.isDirectory(src)) return 0;
        int copied = 0;
        try {
            // Created first so the copy target exists on the very first sync.
            Files.createDirectories(globalDir());
            try (Stream<Path> files = Files.list(src)) {
                for (Path f : files.filter(p -> p.toString().endsWith(".nbt")).toList()) {
                    Path dst = globalDir().resolve(f.getFileName());
                    // A file is skipped when the global copy's time is equal or later. Copies keep
                    // their attributes, so a synced file matches its source and is not copied
                    // again next time.
                    if (Files.exists(dst)
                            && Files.getLastModifiedTime(dst).compareTo(Files.getLastModifiedTime(f)) >= 0) continue;
                    Files.copy(f, dst, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES);
                    copied++;
                }
            }
        } catch (IOException e) {
            // One IO failure stops the remaining files. Files copied before it still count in the
            // return value.
            AlviDor.LOGGER.warn("[Wall] sync failed: {}", e.toString());
        }
        if (copied > 0) AlviDor.LOGGER.info("[Wall] {} structures synced to the global store", copied);
        return copied;
    }
}

package com.alvidor.worldgen.city;

import com.alvidor.AlviDor;
import com.alvidor.block.KenshiBlocks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Resolves building-template ids against the storage layers:
 *
 *   1. per-world  — &lt;world&gt;/alvidor/structures/buildings/&lt;id&gt;.nbt
 *   2. global     — &lt;config&gt;/alvidor/structures/buildings/&lt;id&gt;.nbt
 *      a template saved once is available to every world
 *   3. packaged   — the mod's own buildings/&lt;id&gt; template
 */
public final class BuildingStructures {

    private BuildingStructures() {}

    /** &lt;config&gt;/alvidor/structures/buildings/ — the global store. */
    public static Path globalDir() {
        return FMLPaths.CONFIGDIR.get()
                .resolve("alvidor").resolve("structures").resolve("buildings");
    }

    /** &lt;world&gt;/alvidor/structures/buildings/ — the per-world store. */
    private static Path worldDir(ServerLevel level) {
        return level.m_7654_().m_129843_(LevelResource.f_78179_) // …/&lt;world&gt;/
                .resolve("alvidor").resolve("structures").resolve("buildings");
    }

    private record Cached(long mtime, StructureTemplate tpl) {}
    /**
     * Entries are keyed by the file's path string and reloaded when the file's mtime changes.
     * Entries are never removed.
     */
    private static final Map<String, Cached> FILE_CACHE = new ConcurrentHashMap<>();

    /**
     * Resolve a building-template id — per-world store first, then the
     * global store, then the packaged template. A template with zero height
     * is treated as absent.
     */
    public static Optional<StructureTemplate> load(ServerLevel level, String id) {
        // 1. per-world store
        Optional<StructureTemplate> world = readFile(level, worldDir(level).resolve(id + ".nbt"));
        // A per-world file shadows a global file with the same id. A zero-height or unreadable
        // file falls through to the next layer instead of ending the search.
        if (world.isPresent()) return world;

        // 2. global store
        Optional<StructureTemplate> config = readFile(level, globalDir().resolve(id + ".nbt"));
        if (config.isPresent()) return config;

        // 3. packaged default
        Optional<StructureTemplate> jar = level.m_215082_()
                .m_230407_(new ResourceLocation("alvidor", "buildings/" + id));
        // The packaged template gets the same zero-height test as the files.
        if (jar.isPresent() && jar.get().m_163801_().m_123342_() > 0) return jar;

        return Optional.empty();
    }

    /** Decode one .nbt file (mtime-cached); empty if absent, zero-height or unreadable. */
    private static Optional<StructureTemplate> readFile(ServerLevel level, Path p) {
        // A missing file returns early and leaves the cache untouched.
        if (!Files.exists(p)) return Optional.empty();
        String key = p.toString();
        try {
            long mtime = Files.getLastModifiedTime(p).toMillis();
            Cached c = FILE_CACHE.get(key);
            // Reloads on any mtime change, including a file replaced by an older one. A rewrite
            // that keeps the same millisecond mtime is not picked up.
            if (c == null || c.mtime != mtime) {
                StructureTemplate t = level.m_215082_()
                        .m_230404_(NbtIo.m_128937_(p.toFile()));
                c = new Cached(mtime, t);
                FILE_CACHE.put(key, c);
            }
            // A zero-height template stays cached, so it keeps yielding empty until the file
            // changes.
            return (c.tpl.m_163801_().m_123342_() > 0) ? Optional.of(c.tpl) : Optional.empty();
        } catch (IOException e) {
            AlviDor.LOGGER.warn("[Buildings] failed to read {}: {}", p, e.toString());
            return Optional.empty();
        }
    }

    /**
     * The side a building template's door faces, in template-local space:
     * the template edge closest to any door. A template with no doors
     * defaults to SOUTH.
     */
    // template → native front; weak keys so unused templates can be collected
    private static final Map<StructureTemplate, Direction> FRONT_CACHE
        = Collections.synchronizedMap(new WeakHashMap<>());
    public static Direction nativeFront(StructureTemplate t) {
        // A synchronized map runs computeIfAbsent under its lock, so the door scan below happens
        // at most once per template, with other callers waiting.
        return FRONT_CACHE.computeIfAbsent(t, tpl -> {
        Vec3i size = tpl.m_163801_();
        StructurePlaceSettings settings = new StructurePlaceSettings();
        // sliding and barn doors
        List<StructureTemplate.StructureBlockInfo> doors = new ArrayList<>();
        // Default settings mean no rotation or mirror, so positions are template-local.
        doors.addAll(tpl.m_74603_(BlockPos.f_121853_, settings,
                KenshiBlocks.KENSHI_DOOR.get()));
        doors.addAll(tpl.m_74603_(BlockPos.f_121853_, settings,
                KenshiBlocks.KENSHI_BARN_DOOR.get()));
        Direction best = Direction.SOUTH;
        int bestD = Integer.MAX_VALUE;
        for (StructureTemplate.StructureBlockInfo info : doors) {
            // n is the distance to the z = 0 edge, s to the far z edge, w to x = 0, e to the far x
            // edge. For example, with a size z of 17 and a door at z = 16, s is 0, which gives
            // SOUTH.
            int n = info.f_74675_().m_123343_();
            int s = size.m_123343_() - 1 - info.f_74675_().m_123343_();
            int w = info.f_74675_().m_123341_();
            int e = size.m_123341_() - 1 - info.f_74675_().m_123341_();
            int min = Math.min(Math.min(n, s), Math.min(w, e));
            // On a tie the earlier door wins. Within one door, ties resolve in the order NORTH,
            // SOUTH, WEST, EAST.
            if (min >= bestD) continue;
            bestD = min;
            best = (min == n) ? Direction.NORTH
                 : (min == s) ? Direction.SOUTH
                 : (min == w) ? Direction.WEST
                 : Direction.EAST;
        }
        return best;
        });
    }

    /**
     * Copy every &lt;id&gt;.nbt from the <b>current world's</b> store into the
     * global config store, unless the global copy is at least as new.
     * Returns the number of files copied.
     */
    public static int syncWorldToGlobal(ServerLevel level) {
        Path src = worldDir(level);
        if (!Files.isDirectory(src)) return 0;
        int copied = 0;
        try {
            Files.createDirectories(globalDir());
            try (Stream<Path> files = Files.list(src)) {
                // Files.list is not recursive, so only .nbt files directly in the folder are
                // copied. The list is collected before any copying.
                for (Path f : files.filter(p -> p.toString().endsWith(".nbt")).toList()) {
                    Path dst = globalDir().resolve(f.getFileName());
                    // COPY_ATTRIBUTES below gives the copy the source's mtime, so the next sync
                    // sees equal times and skips the file.
                    if (Files.exists(dst)
                            && Files.getLastModifiedTime(dst).compareTo(Files.getLastModifiedTime(f)) >= 0) {
                        continue; // already current
                    }
                    // REPLACE_EXISTING is needed because a global copy may exist but be older.
                    Files.copy(f, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                    copied++;
                }
            }
        } catch (IOException e) {
            AlviDor.LOGGER.warn("[Buildings] sync failed: {}", e.toString());
        }
        if (copied > 0) {
            AlviDor.LOGGER.info("[Buildings] {} structures synced to the global store", copied);
        }
        return copied;
    }

}

package com.alvidor.client.horizon;

import com.alvidor.AlviDor;
import com.alvidor.client.MapClientCache;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

/**
 * Данные текущего мира для дальнего горизонта - seed и масштаб ландшафта.
 * Клиент собирает по ним собственную KenshiTerrainDensityFunction.
 */
@OnlyIn(Dist.CLIENT)
public final class HorizonWorldInfo {

    /** true, если данные мира уже получены. */
    private static volatile boolean known;
    private static volatile long seedOffset;
    private static volatile int islandScale;
    private static volatile boolean continents;
    private static volatile KenshiTerrainDensityFunction terrain;
    /**
     * Папка этого мира: {@code <minecraft>/alvidor/horizon/<world>}.
     * null, пока мир не известен.
     */
    private static volatile Path cacheRoot;

    private HorizonWorldInfo() {}

    /** Папка кэша колонок, либо null, если мир ещё не известен. */
    public static Path cacheRoot() {
        return cacheRoot;
    }

    public static boolean known() {
        return known;
    }

    public static long seedOffset() {
        return seedOffset;
    }

    public static int islandScale() {
        return islandScale;
    }

    public static boolean continents() {
        return continents;
    }

    public static KenshiTerrainDensityFunction terrain() {
        return terrain;
    }

    /** Версия формы мира, входит в отпечаток. */
    private static final int TERRAIN_REV = 10;

    /**
     * Any change to seed, scale, continents mode, TERRAIN_REV, the block-state count or the mod
     * version gives a different value. If the mod container is not found, the version part hashes
     * an empty string.
     */
    public static long fingerprint() {
        long h = 1125899906842597L;
        h = 31 * h + seedOffset;
        h = 31 * h + islandScale;
        h = 31 * h + (continents ? 1 : 0);
        h = 31 * h + TERRAIN_REV;
        h = 31 * h + 4L;
        // число состояний блоков в реестре
        h = 31 * h + Block.f_49791_.m_13562_();
        // версия мода тоже входит в отпечаток
        h = 31 * h + ModList.get().getModContainerById("alvidor")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("").hashCode();
        return h;
    }

    /** Сохраняет данные, присланные сервером. */
    public static void accept(long seed, int scale, boolean cont) {
        // Сбрасываем данные горизонта только когда мир действительно поменялся.
        boolean changed = !known || seed != seedOffset || scale != islandScale
                || cont != continents;
        // changed must be computed before these three fields are overwritten. While known is false
        // it is always true.
        seedOffset = seed;
        islandScale = scale;
        continents = cont;
        // Клиентский биом-компьютер тоже должен знать режим континентов.
        if (cont && !KenshiBiomeComputer.isContinents()) {
            KenshiBiomeComputer.setContinents(true);
        }
        // The terrain is rebuilt on every call, even when nothing changed.
        terrain = new KenshiTerrainDensityFunction(seed, scale);
        try {
            // Any failure while resolving the folder leaves cacheRoot null, the same as an unknown
            // world.
            cacheRoot = Minecraft.m_91087_().f_91069_.toPath()
                    .resolve("alvidor").resolve("horizon").resolve(MapClientCache.worldKey());
        } catch (Exception e) {
            cacheRoot = null;
        }
        BlockTint.clear();
        // known is written last, after terrain and cacheRoot. A thread that reads known as true
        // through this volatile also sees those two values.
        known = true;
        // Repeating the same world data keeps the running horizon data and GPU meshes. Only a real
        // change stops and releases them.
        if (changed) {
            AlviDor.LOGGER.warn("[horizon] данные мира получены: seed={} scale={} continents={}",
                    seed, scale, cont);
            HorizonData.stop();
            HorizonGpu.release();
        }
    }

    /** Забыть данные - при выходе из мира. */
    public static void reset() {
        if (known) {
            AlviDor.LOGGER.warn("[horizon] данные мира забыты (выход из мира)");
        }
        // seedOffset, islandScale and continents keep their old values. Because known is false,
        // the next accept still counts as changed.
        known = false;
        terrain = null;
        cacheRoot = null;
    }
}

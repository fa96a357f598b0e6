package com.alvidor.worldgen.dev;

import com.google.gson.GsonBuilder;
import com.alvidor.worldgen.feature.OrigFeatureCatalog;
import com.alvidor.worldgen.feature.SafeGen;
import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Dev-only: runs each catalogued feature's spawn method against a capturing
 * proxy level instead of a real world and writes the placed blocks as voxel
 * samples to {@code <gameDir>/kenshi_feature_voxels.json}.
 */
public final class FeatureVoxelExport {

    private static final Logger LOG = LogUtils.getLogger();

    private static final int GROUND = 64;
    private static final int SAMPLES = 4;     // distinct seeds per feature
    private static final int MAX_VOX = 6000;  // cap per sample
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    private FeatureVoxelExport() {}

    /** A WorldGenLevel facade that records setBlock calls instead of mutating
     * a world. Unknown calls return inert defaults. */
    private static final class Capture implements InvocationHandler {
        /**
         * Keyed by the packed long form of each position. A later write to the same position
         * overwrites the earlier one.
         */
        final Map<Long, BlockState> placed = new HashMap<>();
        final RandomSource rand;
        Capture(RandomSource r) { this.rand = r; }

        @Override
        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            Class<?> rt = m.getReturnType();
            int n = (a == null) ? 0 : a.length;
            // setBlock(BlockPos,BlockState,int[,int]) → record
            if (rt == boolean.class && n >= 3 && a[0] instanceof BlockPos bp && a[1] instanceof BlockState st) {
                placed.put(bp.m_121878_(), st);
                return true;
            }
            // getBlockState(BlockPos) → what we previously placed, else
            // a flat-ground layout: below GROUND is stone, above air.
            if (rt == BlockState.class && n == 1 && a[0] instanceof BlockPos bp) {
                BlockState got = placed.get(bp.m_121878_());
                // Unwritten positions read as flat ground: stone below GROUND and air at and above
                // it.
                return got != null ? got : (bp.m_123342_() < GROUND ? STONE : AIR);
            }
            // getHeight(Heightmap.Types,x,z) → flat ground height
            if (rt == int.class && n == 3 && a[0] instanceof Heightmap.Types) return GROUND;
            // any RandomSource getter → the seeded random
            if (rt == RandomSource.class) return rand;
            // level bounds / sea level
            if (rt == int.class && n == 0) {
                String mn = m.getName();
                // Each value is matched by either name. Together they fix a world spanning y
                // -64..320 (height 384) with sea level 63.
                if (mn.equals("getMinBuildHeight") || mn.equals("m_141937_")) return -64;
                if (mn.equals("getMaxBuildHeight") || mn.equals("m_151558_")) return 320;
                if (mn.equals("getSeaLevel") || mn.equals("m_5736_")) return 63;
                if (mn.equals("getHeight") || mn.equals("m_141928_")) return 384;
            }
            // Inherited default methods call back into the proxy; run them,
            // falling back to an inert default if they throw.
            if (m.isDefault()) {
                // Default methods run against the proxy, so their inner calls come back through
                // this handler. If one throws, the type default is returned.
                try { return InvocationHandler.invokeDefault(proxy, m, a); }
                catch (Throwable ignored) { /* fall through to inert default */ }
            }
            return def(rt);
        }

        private static Object def(Class<?> t) {
            if (t == boolean.class) return false;
            if (t == int.class || t == short.class || t == byte.class) return 0;
            if (t == long.class) return 0L;
            if (t == float.class) return 0f;
            if (t == double.class) return 0d;
            if (t == char.class) return (char) 0;
            // Any unhandled object getter returns null. A spawn that depends on one may then
            // throw, and export() drops that seed.
            return null; // objects/arrays
        }
    }

    /** Capture + write the bundle. Returns the output path. */
    public static Path export() throws Exception {
        Map<String, Object> feats = new LinkedHashMap<>();
        for (var en : OrigFeatureCatalog.all().entrySet()) {
            String slug = en.getKey();
            SafeGen.SurfaceSpawn sp = en.getValue().spawn();
            List<Object> samples = new ArrayList<>();
            for (int s = 0; s < SAMPLES; s++) {
                // The seed depends on the sample index and the slug's hash, so each feature gets
                // SAMPLES distinct seeds that are the same on every run.
                Capture cap = new Capture(RandomSource.m_216335_(2654435761L * (s + 1) + slug.hashCode()));
                WorldGenLevel proxy = (WorldGenLevel) Proxy.newProxyInstance(
                        WorldGenLevel.class.getClassLoader(),
                        new Class[]{WorldGenLevel.class}, cap);
                try {
                    // Spawned at x=0, z=0 on GROUND, so x and z are already relative to the spawn
                    // point.
                    sp.spawn(proxy, cap.rand, 0, GROUND, 0);
                } catch (Throwable t) {
                    // Blocks recorded before the throw are discarded along with the seed.
                    continue; // this seed's spawn threw — try the next
                }
                List<Object> vox = new ArrayList<>();
                for (var e : cap.placed.entrySet()) {
                    BlockState bs = e.getValue();
                    // Air writes are excluded. Voxel y is stored relative to GROUND, so y=67
                    // becomes 3.
                    if (bs.m_60795_()) continue; // air filler
                    BlockPos p = BlockPos.m_122022_(e.getKey());
                    int rgb;
                    // The colour lookup runs against the proxy. If it throws, a grey value is
                    // used.
                    try { rgb = bs.m_284242_(proxy, p).f_283871_ & 0xFFFFFF; }
                    catch (Throwable t) { rgb = 0x888888; }
                    vox.add(new Object[]{p.m_123341_(), p.m_123342_() - GROUND, p.m_123343_(),
                            String.format("#%06x", rgb)});
                    // Output stops at MAX_VOX voxels. Because of HashMap order, which voxels are
                    // kept is arbitrary.
                    if (vox.size() >= MAX_VOX) break;
                }
                // A feature with no non-air voxels in any seed is left out of the bundle.
                if (!vox.isEmpty()) samples.add(vox);
            }
            if (!samples.isEmpty()) {
                Map<String, Object> fm = new LinkedHashMap<>();
                fm.put("samples", samples);
                feats.put(slug, fm);
            }
        }
        Map<String, Object> bundle = new LinkedHashMap<>();
        bundle.put("features", feats);
        Path out = FMLPaths.GAMEDIR.get().resolve("kenshi_feature_voxels.json");
        // Any earlier export at this path is overwritten.
        Files.writeString(out, new GsonBuilder().create().toJson(bundle));
        LOG.info("[KenshiVoxel] exported {} features → {}", feats.size(), out);
        return out;
    }
}

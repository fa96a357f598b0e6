/*
 * Loads blade trajectories from JSON data files on each resource reload and serves them by clip
 * name. The key is built from the resource path: the first folder is the rig and the rest is the
 * clip. Each file's "blade" rows become a float table. That table is wrapped by AttackTrace.of,
 * using the clip's reach to pick the blade stretch. Lookups prefer the humanoid rig and fall back
 * to player.
 */
package com.alvidor.combat.swing;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alvidor.AlviDor;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Json-лоадер {@code data/alvidor/attack_traces/<rig>/<clip>.json}.
 * Ключ — rig и clip вместе: {@code humanoid/<clip>} и {@code player/<clip>}.
 */
public final class AttackTraces extends SimpleJsonResourceReloadListener {
    private static final String DIR = "attack_traces";
    public static final AttackTraces INSTANCE = new AttackTraces();

    /**
     * Filled only by apply and read by get; each reload rebuilds it from scratch.
     */
    private final java.util.Map<String, AttackTrace> traces = new HashMap<>();

    private AttackTraces() { super(new Gson(), DIR); }

    private static String key(String rig, String clip) { return rig + "/" + clip; }

    /** Траектория под клип: сначала humanoid, потом player. */
    public @Nullable AttackTrace get(String clip) {
        // A clip present under both rigs always resolves to the humanoid trace.
        AttackTrace t = traces.get(key("humanoid", clip));
        return t != null ? t : traces.get(key("player", clip));
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager rm, ProfilerFiller profiler) {
        // Cleared first so clips dropped from the data no longer resolve after a reload.
        traces.clear();
        for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
            ResourceLocation rl = e.getKey();
            if (!"alvidor".equals(rl.m_135827_())) continue;
            String path = rl.m_135815_();
            int slash = path.indexOf('/');
            // For example, "humanoid/x" gives rig "humanoid" and clip "x", and a clip may itself
            // contain slashes; paths with no slash or an empty rig are skipped.
            if (slash <= 0) continue;
            String rig = path.substring(0, slash), clip = path.substring(slash + 1);
            try {
                JsonObject o = e.getValue().getAsJsonObject();
                JsonArray rows = o.getAsJsonArray("blade");
                // Column count comes from the first row, or 6 if there are no rows. Shorter later
                // rows leave trailing zeros and longer ones are cut.
                int cols = rows.size() == 0 ? 6 : rows.get(0).getAsJsonArray().size();
                float[][] blade = new float[rows.size()][cols];
                for (int i = 0; i < rows.size(); i++) {
                    JsonArray r = rows.get(i).getAsJsonArray();
                    for (int j = 0; j < cols && j < r.size(); j++) {
                        blade[i][j] = r.get(j).getAsFloat();
                    }
                }
                // bladeScale по досягаемости клипа (см. AttackTrace.of).
                double reach = reachFor(clip);
                traces.put(key(rig, clip), AttackTrace.of(blade, reach));
            } catch (Exception ex) {
                // A malformed file is logged and skipped without stopping the others.
                AlviDor.LOGGER.warn("[swing] не прочитана траектория {}: {}", rl, ex.toString());
            }
        }
        AlviDor.LOGGER.info("[swing] загружено траекторий клинка: {}", traces.size());
    }

    /** Досягаемость клипа ({@link AttackMove#reach}) из серии меча; для прочих клипов — 3.0. */
    private static double reachFor(String clip) {
        // Only SWORD_CHAIN clips are matched, so two-handed clip names get 3.0.
        for (AttackMove m : AttackMoves.SWORD_CHAIN) {
            if (m.clip.equals(clip)) return m.reach;
        }
        return 3.0;
    }
}

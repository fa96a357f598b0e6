/*
 * Loads blade traces from JSON files under attack_traces during resource reload and serves them by
 * clip name through the shared INSTANCE. On each reload the game calls m_5787_, which hands the
 * parsed files to apply. apply empties the map, then stores each file as an AttackTrace under its
 * "rig/clip" path. get reads that map, preferring the humanoid rig and falling back to player.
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
 * JSON-слой трейсов клинка: {@code attack_traces/&lt;rig&gt;/&lt;clip&gt;.json}.
 * Lookup — сначала {@code humanoid/<clip>}, {@code player/<clip>} как запасной.
 */
public final class AttackTraces extends SimpleJsonResourceReloadListener {

    private static final String DIR = "attack_traces";
    public static final AttackTraces INSTANCE = new AttackTraces();

    /**
     * Keyed "rig/clip", for example humanoid/slash, and rebuilt in full on each reload.
     */
    private final Map<String, AttackTrace> traces = new HashMap<>();

    private AttackTraces() {
        super(new Gson(), DIR);
    }

    private static String key(String rig, String clip) {
        return rig + "/" + clip;
    }

    /** Трейс клипа (с запасным на {@code player}); {@code null} — нет трейса. */
    @Nullable
    public AttackTrace get(String clip) {
        AttackTrace t = traces.get(key("humanoid", clip));
        // Example: get("slash") returns humanoid/slash if it was loaded, else player/slash, else
        // null.
        return t != null ? t : traces.get(key("player", clip));
    }

    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resources, ProfilerFiller profiler) {
        // Clearing first drops traces whose files no longer exist since the previous reload.
        traces.clear();
        for (Map.Entry<ResourceLocation, JsonElement> entry : files.entrySet()) {
            ResourceLocation id = entry.getKey();
            // Only files in the alvidor namespace are read.
            if (!"alvidor".equals(id.m_135827_())) continue;
            String path = id.m_135815_(); // <rig>/<clip>
            int slash = path.indexOf('/');
            // A path with no rig folder (no slash, or a leading one) is skipped, since the key
            // needs both parts.
            if (slash <= 0) continue;
            String rig = path.substring(0, slash);
            String clip = path.substring(slash + 1);
            try {
                JsonObject root = entry.getValue().getAsJsonObject();
                JsonArray bladeArr = root.getAsJsonArray("blade");
                // 6 колонок (позиции) либо 9 (+ нормаль плоскости взмаха).
                int cols = bladeArr.size() == 0 ? 6 : bladeArr.get(0).getAsJsonArray().size();
                // The column count comes from the first row: later shorter rows keep zeros in
                // missing columns, and longer rows are cut. An empty blade array yields a trace
                // with no rows.
                float[][] blade = new float[bladeArr.size()][cols];
                for (int i = 0; i < bladeArr.size(); i++) {
                    JsonArray a = bladeArr.get(i).getAsJsonArray();
                    for (int j = 0; j < cols && j < a.size(); j++) blade[i][j] = a.get(j).getAsFloat();
                }
                // Only the key's presence counts, so "limb": false still marks a limb trace.
                boolean limb = root.has("limb");
                traces.put(key(rig, clip), AttackTrace.of(blade, limb));
            } catch (Exception e) {
                // A malformed file is logged and skipped, and the remaining files still load.
                AlviDor.LOGGER.warn("[swing] не прочитана траектория {}: {}", id, e.toString());
            }
        }
        AlviDor.LOGGER.info("[swing] загружено траекторий клинка: {}", traces.size());
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager resources, ProfilerFiller profiler) {
        apply(files, resources, profiler);
    }
}

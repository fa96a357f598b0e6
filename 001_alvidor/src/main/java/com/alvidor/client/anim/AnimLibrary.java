/*
 * Keeps one shared map of AnimClip instances keyed "rig/name", which m_6213_ clears and refills
 * from every .json under animations/ in the alvidor namespace. The first folder below animations/
 * is the rig and the rest of the path without .json is the name. get falls back to the other rig
 * when its own has no clip, and has uses get. names lists only the rig's own entries. Files that
 * fail to read or parse are logged and skipped.
 */
package com.alvidor.client.anim;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvidor.AlviDor;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Библиотека клипов: JSON в resource-пакете
 * assets/alvidor/animations/&lt;rig&gt;/&lt;name&gt;.json. Перечитывается на reload ресурсов.
 */
public final class AnimLibrary implements ResourceManagerReloadListener {

    public static final AnimLibrary INSTANCE = new AnimLibrary();

    public static final String RIG_PLAYER = "player";
    public static final String RIG_HUMANOID = "humanoid";

    private static final String DIR = "animations";

    private final Map<String, AnimClip> clips = new HashMap<>();   // ключ: "rig/name"

    private AnimLibrary() { }

    private static String key(String rig, String name) { return rig + "/" + name; }

    @Nullable
    public AnimClip get(String rig, String name) {
        AnimClip own = clips.get(key(rig, name));
        return own != null ? own : clips.get(key(other(rig), name)); // фолбэк на второй риг
    }

    /** Второй риг для фолбэка: player → humanoid, всё прочее → player. */
    private static String other(String rig) { return RIG_PLAYER.equals(rig) ? RIG_HUMANOID : RIG_PLAYER; }

    /**
     * Because of get's fallback, this is true for a clip found only under the other rig, unlike
     * names.
     */
    public boolean has(String rig, String name) { return get(rig, name) != null; }

    /** Все имена клипов ЭТОГО рига: "rig/name" → сортированный список "name". */
    public List<String> names(String rig) {
        String pref = rig + "/";
        List<String> out = new ArrayList<>();
        for (String k : clips.keySet()) if (k.startsWith(pref)) out.add(k.substring(pref.length()));
        Collections.sort(out);
        return out;
    }

    public int size() { return clips.size(); }

    public void m_6213_(ResourceManager manager) {
        // Clearing first means clips whose files vanished, or now fail to parse, are gone after
        // the reload.
        clips.clear();
        // Все .json под animations/ (рекурсивно).
        var found = manager.m_214159_(DIR, loc -> loc.m_135815_().endsWith(".json"));
        for (var e : found.entrySet()) {
            ResourceLocation rl = e.getKey();
            if (!"alvidor".equals(rl.m_135827_())) continue;
            // Here "animations/player/walk.json" becomes "player/walk.json".
            String path = rl.m_135815_().substring(DIR.length() + 1);   // "<риг>/<имя>.json"
            int slash = path.indexOf('/');
            // Files lying directly under animations/ with no rig folder are skipped.
            if (slash <= 0) continue;
            String rig = path.substring(0, slash);
            // The name keeps deeper folders, so "player/combat/slash.json" gives rig player and
            // name "combat/slash".
            String name = path.substring(slash + 1, path.length() - ".json".length());
            // Any exception, from reading, JSON syntax, a non-object root or a wrong value type
            // inside parse, is caught below and skips only this file, with the reader closed.
            try (BufferedReader in = e.getValue().m_215508_()) {
                JsonObject o = JsonParser.parseReader(in).getAsJsonObject();
                AnimClip clip = AnimClip.parse(o);
                if (clip != null) clips.put(key(rig, name), clip);
            } catch (Exception ex) {
                AlviDor.LOGGER.warn("[anim] не прочитан {}: {}", rl, ex.toString());
            }
        }
        AlviDor.LOGGER.info("[anim] загружено анимаций: {}", clips.size());
    }
}

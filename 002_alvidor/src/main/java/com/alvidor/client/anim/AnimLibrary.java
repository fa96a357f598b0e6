/*
 * Keeps one shared map of parsed AnimClip objects keyed by rig directory and clip name, and
 * rebuilds it whenever the resource manager calls the overridden reload method. That reload clears
 * the map, scans JSON files under the animations directory, keeps only the alvidor namespace, and
 * splits each path into rig and name before storing the parsed clip. Lookups try the requested rig
 * first, then fall back to the other rig.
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
 * Загрузчик каталога {@code assets/alvidor/animations/<rig>/*.json} → наборы {@link AnimClip}.
 *
 * <p>Каталоги ригов: {@code player} и {@code humanoid}. Если клипа нет в запрошенном каталоге,
 * берётся одноимённый из другого.
 */
public final class AnimLibrary implements ResourceManagerReloadListener {

    public static final AnimLibrary INSTANCE = new AnimLibrary();

    /** Имена каталогов ригов. */
    public static final String RIG_PLAYER = "player";
    public static final String RIG_HUMANOID = "humanoid";

    private static final String DIR = "animations";

    /** Ключ = rig + "/" + имя клипа. */
    private final Map<String, AnimClip> clips = new HashMap<>();

    private AnimLibrary() {
    }

    private static String key(String rig, String name) {
        return rig + "/" + name;
    }

    /** Клип из каталога rig, иначе одноимённый из другого каталога. */
    @Nullable
    public AnimClip get(String rig, String name) {
        AnimClip c = clips.get(key(rig, name));
        // Any rig other than "player", including an unknown name, falls back to "player".
        return c != null ? c : clips.get(key(other(rig), name));
    }

    private static String other(String rig) {
        return RIG_PLAYER.equals(rig) ? RIG_HUMANOID : RIG_PLAYER;
    }

    public boolean has(String rig, String name) {
        return get(rig, name) != null;
    }

    /** Все клипы каталога в порядке имён. */
    public List<String> names(String rig) {
        String pref = rig + "/";
        List<String> out = new ArrayList<>();
        for (String k : clips.keySet()) {
            if (k.startsWith(pref)) out.add(k.substring(pref.length()));
        }
        // HashMap iteration order is unspecified, so sorting keeps the listing stable between
        // calls.
        Collections.sort(out);
        return out;
    }

    public int size() {
        return clips.size();
    }

    @Override
    public void m_6213_(ResourceManager rm) {
        // Clearing first means a clip deleted from resources, or one that now fails to parse,
        // leaves no stale entry after reload.
        clips.clear();
        Map<ResourceLocation, Resource> found = rm.m_214159_(DIR, rl -> rl.m_135815_().endsWith(".json"));
        for (Map.Entry<ResourceLocation, Resource> e : found.entrySet()) {
            ResourceLocation rl = e.getKey();
            if (!"alvidor".equals(rl.m_135827_())) continue;
            // путь вида animations/<rig>/<name>.json → "<rig>/<name>"
            String path = rl.m_135815_().substring(DIR.length() + 1); // убрать "animations/"
            int slash = path.indexOf('/');
            // A file lying directly under animations has no slash (-1), and a leading slash gives
            // an empty rig; both are skipped.
            if (slash <= 0) continue;
            String rig = path.substring(0, slash);
            // Continuing the example: rig "player", name "walk".
            String name = path.substring(slash + 1, path.length() - ".json".length());
            try (BufferedReader in = e.getValue().m_215508_()) {
                // A file that is not a JSON object throws here; the catch logs it and the
                // remaining files still load.
                JsonObject o = JsonParser.parseReader(in).getAsJsonObject();
                AnimClip clip = AnimClip.parse(o);
                // parse returns null when "bones" is missing or no bone track matched, so such
                // files are dropped without a warning.
                if (clip != null) {
                    clips.put(key(rig, name), clip);
                }
            } catch (Exception ex) {
                AlviDor.LOGGER.warn("[anim] не прочитан {}: {}", rl, ex.toString());
            }
        }
        AlviDor.LOGGER.info("[anim] загружено анимаций: {}", clips.size());
    }
}

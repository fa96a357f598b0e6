/*
 * Reads armor definitions from JSON resources when the class loads and registers one item per id
 * listed in index.json, in that order, with each item built lazily by the registry. While reading,
 * it records which set each id belongs to. The lookups then answer by JSON id: the item once
 * registered, its set, the sorted set names, a set's items and whether an id is faction-only.
 * Calling init() only forces the class to load so the static block runs.
 */
package com.alvidor.item.armor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvidor.AlviDor;
import com.alvidor.combat.kenshi.ArmourStats;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.item.KenshiItems;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.RegistryObject;

/** Наша броня из JSON в {@code assets/alvidor/kenshi_armor/}: index.json
 *  перечисляет предметы, каждый файл — предмет (статы, зоны покрытия, сет). */
public final class KenshiArmors {
    private KenshiArmors() {}

    /**
     * Insertion order follows index.json, so all() and ofSet() return items in that order.
     */
    public static final Map<String, RegistryObject<KenshiArmorItem>> ALL = new LinkedHashMap<>();
    /**
     * Holds only ids whose file has a "set" key.
     */
    private static final Map<String, String> SET_OF = new HashMap<>();

    static {
        // порядок регистрации — из index.json
        JsonObject index = read("index");
        if (index != null) for (JsonElement e : index.getAsJsonArray("items")) {
            String id = e.getAsString();
            JsonObject o = read(id);
            // Ids whose file is missing, fails to parse or lacks "item" are skipped and the rest
            // still register.
            if (o == null || !o.has("item")) continue;
            JsonObject it = o.getAsJsonObject("item");
            // Any slot string other than head, chest or legs becomes boots.
            ArmorItem.Type type = switch (it.get("slot").getAsString()) {
                case "head" -> ArmorItem.Type.HELMET;
                case "chest" -> ArmorItem.Type.CHESTPLATE;
                case "legs" -> ArmorItem.Type.LEGGINGS;
                default -> ArmorItem.Type.BOOTS;
            };
            // Weight and material are indices into their enum's values, so an out-of-range number
            // throws during class initialisation.
            var spec = new ArmourStats.Spec(
                    ArmourStats.Weight.values()[it.get("weight").getAsInt()],
                    ArmourStats.Material.values()[it.get("material").getAsInt()],
                    it.get("level_bonus").getAsInt(),
                    it.get("cut_bonus").getAsFloat(),
                    it.get("blunt_bonus").getAsFloat(),
                    it.get("pierce_mult").getAsFloat(),
                    it.get("cut_into_stun").getAsFloat());
            Map<LimbType, Float> cov = new EnumMap<>(LimbType.class);
            for (Map.Entry<String, JsonElement> c : it.getAsJsonObject("coverage").entrySet())
                cov.put(LimbType.valueOf(c.getKey()), c.getValue().getAsFloat());
            // The set is recorded at load time, before the item itself exists in the registry.
            if (o.has("set")) SET_OF.put(id, o.get("set").getAsString());
            var mods = GearMods.of(it.has("mods") ? it.getAsJsonObject("mods") : null);
            boolean lockable = it.has("lockable") && it.get("lockable").getAsBoolean();
            Set<String> bodies = null;
            if (it.has("bodies")) {
                bodies = new HashSet<>();
                for (JsonElement b : it.getAsJsonArray("bodies")) bodies.add(b.getAsString());
            }
            // An effectively final copy is needed so the supplier lambda can capture it.
            final Set<String> bodyFilter = bodies;
            boolean wings = it.has("wings") && it.get("wings").getAsBoolean();
            // The supplier runs later inside the registry, so item() returns null until then.
            ALL.put(id, KenshiItems.ITEMS.register(id,
                    () -> new KenshiArmorItem(type, spec, cov, mods, lockable, bodyFilter, wings, new Item.Properties())));
        }
    }

    private static JsonObject read(String name) {
        InputStream in = KenshiArmors.class.getResourceAsStream(
                "/assets/alvidor/kenshi_armor/" + name + ".json");
        if (in == null) return null;
        // The reader is closed on every path, and a parse error or a root that is not an object is
        // logged and returns null.
        try (var r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (Exception e) {
            AlviDor.LOGGER.error("[armor] битый файл брони {}: {}", name, e.toString());
            return null;
        }
    }

    /**
     * Empty on purpose: calling it loads the class, which runs the static registration block.
     */
    public static void init() { }

    public static List<RegistryObject<KenshiArmorItem>> all() {
        // Returns an unmodifiable snapshot of the current registrations.
        return List.copyOf(ALL.values());
    }

    /** Предмет по JSON-id, если он уже зарегистрирован. */
    @Nullable public static KenshiArmorItem item(String id) {
        var r = ALL.get(id);
        // Null for an unknown id or while the registry entry is not yet filled.
        return r != null && r.isPresent() ? r.get() : null;
    }

    /** ID сета предмета. */
    public static String setOf(String id) {
        // Null when the id's file had no "set" key.
        return SET_OF.get(id);
    }

    /** Только для фракций: запираемые предметы и фракционные сеты. */
    public static boolean factionOnly(String id) {
        String set = SET_OF.get(id);
        var it = item(id);
        // The lockable check needs the registered item; before that, only the listed set names
        // make an id faction-only.
        return (it != null && it.lockable) || "holy_nation".equals(set)
                || "samurai".equals(set) || "samurai_heavy".equals(set)
                || "police".equals(set) || "valkyrie".equals(set);
    }

    /** Все сеты, по алфавиту. */
    public static Set<String> sets() {
        // The TreeSet both removes duplicate set names and sorts them.
        return new TreeSet<>(SET_OF.values());
    }

    /** Предметы сета. */
    public static List<RegistryObject<KenshiArmorItem>> ofSet(String set) {
        // Scans every registered id, keeping index order, and returns an empty list for an unknown
        // set.
        return ALL.entrySet().stream()
                .filter(e -> set.equals(SET_OF.get(e.getKey())))
                .map(Map.Entry::getValue)
                .toList();
    }
}

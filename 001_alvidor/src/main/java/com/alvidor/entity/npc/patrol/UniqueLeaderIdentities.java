/*
 * Looks up the named display identity (name plus race spec) of a city or faction leader from a
 * string key, either a "city:" name or a key built by PatrolSim.factionLeaderKey. Callers go
 * through of, which first checks whether the Steel Ring has awakened in the given level and
 * applies two Cat-Lon overrides in that case; every other lookup falls through to the fixed BY_KEY
 * table. The table is built once at class initialization with Map.ofEntries, which throws on
 * duplicate keys, so a new entry whose key is already present, including a faction key that
 * collides with a city key, makes the class fail to load. Several leaders deliberately appear
 * twice, under their city key and their faction key, with equal Identity values.
 */
package com.alvidor.entity.npc.patrol;

import com.alvidor.steelring.SteelRing;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/** Benannte Kenshi-Identitaeten einzelner Stadt- und Fraktionsleiter.
 *  Schluessel ohne Eintrag liefern {@code null}. Nach dem Erwachen des
 *  Steel Rings wird Cat-Lon zum Imperator, und seine Exil-Stadt hat
 *  keinen benannten Leiter mehr. */
public final class UniqueLeaderIdentities {

    /**
     * The class has no instance state; the private constructor keeps it a static-only holder.
     */
    private UniqueLeaderIdentities() {}

    /** NPC-Identitaet: Anzeigename + Race-Spec. */
    public record Identity(String name, String raceSpec) {}

    /** Identitaet eines Stadt-/Fraktions-Leiters zum Lagersystem-Key,
     *  oder {@code null}, wenn keine benannte Identitaet hinterlegt ist. */
    @Nullable
    public static Identity of(ServerLevel level, String key) {
        // The awakened state is read from the level on every call and is not cached, so the same
        // key can yield a different identity before and after awakening. If awakened and key is
        // null, key.equals throws a NullPointerException here.
        if (SteelRing.awakened(level)) {
            // Steel Ring erwacht: der Fraktionsleiter wird zum Imperator,
            // die Exil-Stadt verliert ihren benannten Leiter.
            if (key.equals(PatrolSim.factionLeaderKey(WorldFaction.CAT_LON)))
                return new Identity("EMPEROR CAT-LON", "smk");
            // BY_KEY still holds a "Mad Cat-Lon" entry for the exile city, so this early null
            // return is what hides it after awakening; without it the fallthrough would return the
            // pre-awakening leader. Likewise, the faction key resolves to a fresh
            // Identity("EMPEROR CAT-LON", "smk") when awakened, and to the table's ("Mad Cat-Lon",
            // "p4") otherwise.
            if (key.equals("city:Cat-Lon's Exile")) return null;
        }
        // Keys absent from the table return null, as promised by @Nullable. The map from
        // Map.ofEntries is immutable and throws a NullPointerException from get on a null key, so
        // a null key fails here even when the ring is not awakened.
        return BY_KEY.get(key);
    }

    /** Kenshi-lore-Identitaeten: Key → (name, race-spec). */
    public static final Map<String, Identity> BY_KEY = Map.ofEntries(
        Map.entry(PatrolSim.factionLeaderKey(WorldFaction.HOLY_NATION), new Identity("Lord Phoenix", "human")),
        Map.entry("city:Blister Hill", new Identity("Lord Phoenix", "human")),
        Map.entry("city:Stack", new Identity("High Inquisitor Seta", "human")),
        Map.entry("city:Okran's Shield", new Identity("High Inquisitor Valtena", "human")),
        Map.entry(PatrolSim.factionLeaderKey(WorldFaction.SHEK_KINGDOM), new Identity("Esata the Stone Golem", "shek_female")),
        Map.entry("city:Admag", new Identity("Esata the Stone Golem", "shek_female")),
        Map.entry(PatrolSim.factionLeaderKey(WorldFaction.UNITED_CITIES), new Identity("Emperor Tengu", "human")),
        Map.entry("city:Heft", new Identity("Lord Ohta", "human")),
        Map.entry("city:Bark", new Identity("Lady Sanda", "human")),
        Map.entry("city:Heng", new Identity("Lord Yoshinaga", "human")),
        Map.entry("city:Fort Mirage", new Identity("Lord Mirage", "human")),
        Map.entry("city:Spring", new Identity("Tinfist", "smk")),
        Map.entry("city:Flotsam Village", new Identity("Moll", "human")),
        Map.entry(PatrolSim.factionLeaderKey(WorldFaction.CAT_LON), new Identity("Mad Cat-Lon", "p4")),
        Map.entry("city:Cat-Lon's Exile", new Identity("Mad Cat-Lon", "p4")),
        Map.entry("city:New Kralia", new Identity("Flying Bull", "shek_male")),
        Map.entry("city:Crab Town", new Identity("Crab Queen", "human")),
        Map.entry("city:Island Lab", new Identity("King Gurgler", "fishman")),
        Map.entry("city:Cannibal Capital", new Identity("Cannibal Grand Wizard", "cannibal")),
        Map.entry("city:First Village", new Identity("Meat Lord", "cannibal")),
        Map.entry("city:Mongrel", new Identity("Arc", "human")),
        Map.entry("city:World's End", new Identity("Finch", "hive_prince")),
        Map.entry("city:Port North", new Identity("Lady Kana", "human")),
        Map.entry("city:Eyesocket", new Identity("Slave Master Grande", "human")),
        Map.entry("city:Port South", new Identity("Slave Master Wada", "human")),
        Map.entry("city:Slave Farm South", new Identity("Slave Mistress Grace", "human")),
        Map.entry("city:Slave Markets", new Identity("Slave Market Master", "human")),
        Map.entry("city:South Stone Camp", new Identity("Slave Master Ruben", "human")),
        Map.entry("city:Throne of the Bugmaster", new Identity("Bugmaster", "human")),
        Map.entry(PatrolSim.factionLeaderKey(WorldFaction.SPIDERS), new Identity("Bugmaster", "human")),
        Map.entry("city:Dust King Tower", new Identity("Dust Boss", "human")),
        Map.entry("city:Ark", new Identity("Valamon", "shek_male")),
        Map.entry("city:Ashland Dome I", new Identity("Head of Agriculture", "p4")),
        Map.entry("city:Ashland Dome II", new Identity("Rhinobot", "p4")),
        Map.entry("city:Ashland Dome III", new Identity("General Jang", "p4")),
        Map.entry("city:Ashland Dome IV", new Identity("General Hat-12", "p4")),
        Map.entry("city:Skinhouse HQ", new Identity("Savant", "human")),
        Map.entry(PatrolSim.factionLeaderKey(WorldFaction.SKIN_BANDITS), new Identity("Savant", "human")),
        Map.entry("city:The Bastion", new Identity("Cannibal Hunter Robun", "human")),
        Map.entry(PatrolSim.factionLeaderKey(WorldFaction.CANNIBAL_HUNTERS), new Identity("Cannibal Hunter Robun", "human")),
        Map.entry("city:Berserker Village", new Identity("Suchon", "shek_male")),
        Map.entry(PatrolSim.factionLeaderKey(WorldFaction.BERSERKERS), new Identity("Suchon", "shek_male")),
        Map.entry(PatrolSim.factionLeaderKey(WorldFaction.SKELETON_BANDITS), new Identity("Elder", "p4")),
        Map.entry("city:Brink", new Identity("Lady Tsugi", "human")),
        Map.entry("city:Cactus Den", new Identity("Sand Ninja Oni", "human")),
        Map.entry("city:Cult Village", new Identity("The Preacher", "hive_prince")),
        Map.entry("city:Drifter's Last", new Identity("Lady Merin", "human")),
        Map.entry("city:Drowned Ruins", new Identity("Armour King", "sk")),
        Map.entry("city:Fort Simion", new Identity("Boss Simion", "human")),
        Map.entry("city:Fort Yabuta", new Identity("Yabuta Chief", "human")),
        Map.entry("city:Grayflayer Village", new Identity("Big Gray", "human")),
        Map.entry("city:Iron HQ", new Identity("Elder", "p4")),
        Map.entry("city:Old Control Tower", new Identity("Gutterhead", "human")),
        Map.entry("city:Red Sabre Hideout", new Identity("Red Sabre Boss", "human")),
        Map.entry("city:Scout Post", new Identity("Mani", "human")),
        Map.entry("city:Settled Nomad Village", new Identity("Goat Man", "human")),
        Map.entry("city:Shark", new Identity("Big Grim", "human")),
        Map.entry("city:Sho-Battai", new Identity("Lord Nagata", "human")),
        Map.entry("city:Spider Factory", new Identity("Spider Foreman", "screamer")),
        Map.entry("city:Stoat", new Identity("Lord Inaba", "shek_male")),
        Map.entry("city:Stone Rat Village", new Identity("Big Al", "shek_male")),
        Map.entry("city:Swamp Ninja Base", new Identity("Shade", "human")),
        Map.entry("city:The Forgotten Throne", new Identity("Immortal King", "human")),
        Map.entry("city:The Old Prison", new Identity("Gorrillo", "human")),
        Map.entry("city:Tower Of Ninjas", new Identity("Dimak", "shek_male")),
        Map.entry("city:Tower of Abuse", new Identity("Screamer the False", "screamer")),
        Map.entry("city:Trader's Edge", new Identity("Longen", "human")),
        Map.entry("city:Western Hive", new Identity("The Queen", "hive_prince")),
        Map.entry(PatrolSim.factionLeaderKey(WorldFaction.RED_SABRES), new Identity("Red Sabre Boss", "human")),
        Map.entry(PatrolSim.factionLeaderKey(WorldFaction.HOUNDS), new Identity("Big Grim", "human")),
        Map.entry(PatrolSim.factionLeaderKey(WorldFaction.BLACK_DRAGON_NINJAS), new Identity("Dimak", "shek_male")),
        Map.entry(PatrolSim.factionLeaderKey(WorldFaction.WESTERN_HIVE), new Identity("The Queen", "hive_prince")),
        Map.entry(PatrolSim.factionLeaderKey(WorldFaction.SLAVE_TRADERS), new Identity("Lady Kana", "human"))
    );
}

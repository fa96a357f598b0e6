/*
 * Keeps one saved record of which meitou blades have been issued, so each weapon id in the leader
 * table goes to at most one mob. grant turns a leader name into a weapon id and item, and equips a
 * MEITOU-grade blade only when that id is newly added to the issued set. get loads the record from
 * the server's overworld data storage, and m_7176_ writes the ids back as the Issued list.
 */
package com.alvidor.item;

import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.entity.KenshiMobBase;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Unique (meitou) weapons: each listed leader is equipped with a meitou-grade blade
 * of their weapon type. The record is world-wide, so each blade is issued at most once.
 */
public final class Meitou extends SavedData {

    /**
     * Key for the record in the world's saved data; renaming it makes existing worlds start again
     * with an empty record.
     */
    private static final String DATA_NAME = "alvidor_meitou";

    /** Leader name → weapon id of the blade they carry. */
    static final Map<String, String> HOLDERS = Map.<String, String>ofEntries(
        Map.entry("Lord Phoenix",         "paladins_cross"),
        Map.entry("Emperor Tengu",        "katana"),
        Map.entry("Longen",               "longsword"),
        Map.entry("Valamon",              "longsword"),
        Map.entry("Esata the Stone Golem","fragment_axe"),
        Map.entry("Immortal King",        "heavy_jitte"),
        Map.entry("General Hat-12",       "heavy_jitte"),
        Map.entry("Lady Kana",            "wakizashi"),
        Map.entry("Slave Mistress Grace", "wakizashi"),
        Map.entry("Mad Cat-Lon",          "falling_sun"),
        Map.entry("Savant",               "nodachi"),
        Map.entry("The Preacher",         "moon_cleaver"),
        Map.entry("Dimak",                "ninja_blade"),
        Map.entry("Red Sabre Boss",       "saber"),
        Map.entry("King Gurgler",         "cleaver"),
        Map.entry("Bugmaster",            "foreign_sabre"),
        Map.entry("Elder",                "ringed_sabre"),
        Map.entry("Crab Queen",           "naginata"),
        Map.entry("Spider Foreman",       "staff"),
        Map.entry("Gorrillo",             "exile_plank"),
        Map.entry("Screamer the False",   "heavy_polearm"),
        Map.entry("Head of Agriculture",  "short_cleaver"),
        Map.entry("Rhinobot",             "topper"),
        Map.entry("General Jang",         "guardless_katana")
    );

    private final Set<String> issued = new HashSet<>();

    /** Equips the mob with the leader's meitou if that blade has not been issued yet. */
    public static void grant(ServerLevel level, KenshiMobBase mob, String leaderName) {
        String id = HOLDERS.get(leaderName);
        if (id == null) return;
        Item item = KenshiItems.kenshiWeapon(id);
        // An id with no registered weapon returns before the record is read, so the blade is never
        // marked as used.
        if (item == null) return;
        Meitou data = get(level);
        // The set holds weapon ids, not leader names, so leaders who share one compete for it. For
        // example, Longen and Valamon both carry longsword: whichever is granted first gets the
        // blade, and the other keeps its current gear.
        if (!data.issued.add(id)) return; // already issued in this world
        // Marking the record dirty here includes the new id in the next save.
        data.m_77762_();
        ItemStack blade = new ItemStack(item);
        WeaponQuality.set(blade, WeaponQuality.Grade.MEITOU);
        mob.m_8061_(EquipmentSlot.MAINHAND, blade);
        // A mob whose move set locks the off hand has that slot emptied, so nothing is held beside
        // the blade.
        if (AttackMoves.offhandLocked(mob))
            mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
    }

    public static Meitou get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
            Meitou::load, Meitou::new, DATA_NAME);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (String id : issued) list.add(StringTag.m_129297_(id));
        tag.m_128365_("Issued", list);
        return tag;
    }

    public static Meitou load(CompoundTag tag) {
        Meitou data = new Meitou();
        // Type 8 selects string entries; a missing key reads as an empty list.
        ListTag list = tag.m_128437_("Issued", 8);
        for (int i = 0; i < list.size(); i++) data.issued.add(list.m_128778_(i));
        return data;
    }
}

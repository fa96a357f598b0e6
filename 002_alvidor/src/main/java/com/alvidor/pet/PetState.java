/*
 * Stores each player's per-kind pet settings and gear in a compound under the player's persisted
 * data, with one child tag per pet kind id. Reads use root(sp, false), create nothing, and fall
 * back to defaults when data is absent. Writes use root(sp, true) to attach the tags, change the
 * kind's tag and put it back. Names pass through cleanName on both read and write, and mode is
 * clamped on read.
 */
package com.alvidor.pet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Сохранённое состояние питомцев: имя, включённость, режим, снаряжение. Лежит под
 * {@code PlayerPersisted/alvidor_pets}, поэтому переживает смерть игрока и отзыв питомца.
 */
public final class PetState {

    private PetState() {}

    /** Режимы питомца. */
    public static final int AUTO = 0;
    public static final int NEAR = 1;
    public static final int HEAD = 2;
    /**
     * The number of modes, used as the clamp bound when reading, so valid modes run from 0 to
     * MODES - 1.
     */
    public static final int MODES = 3;

    /** Максимальная длина имени. */
    public static final int NAME_MAX = 16;

    private static final String KEY = "alvidor_pets";

    public record Entry(String name, boolean enabled, int mode) {
        public static Entry fresh(PetKind k) {
            return new Entry(k.defaultName, true, AUTO);
        }
    }

    private static CompoundTag root(ServerPlayer sp, boolean write) {
        CompoundTag persisted = sp.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag root = persisted.m_128469_(KEY);
        if (write) {
            // getCompound на отсутствующий ключ возвращает НОВЫЙ пустой тег — без
            // обратной записи все правки молча пропадут.
            persisted.m_128365_(KEY, root);
            sp.getPersistentData().m_128365_("PlayerPersisted", persisted);
        }
        return root;
    }

    public static Entry get(ServerPlayer sp, PetKind k) {
        CompoundTag t = root(sp, false).m_128469_(k.id);
        // An absent or empty kind tag means nothing was saved yet, so the defaults apply: default
        // name, enabled and AUTO.
        if (t.m_128456_()) return Entry.fresh(k);
        // A missing "on" key reads as enabled, so only an explicit false disables the pet. A
        // stored mode of 5 is clamped to 2, and -1 is clamped to 0.
        return new Entry(
                cleanName(t.m_128461_("name"), k),
                !t.m_128441_("on") || t.m_128471_("on"),
                Math.max(0, Math.min(MODES - 1, t.m_128451_("mode"))));
    }

    public static void set(ServerPlayer sp, PetKind k, Entry e) {
        CompoundTag root = root(sp, true);
        CompoundTag t = root.m_128469_(k.id);
        t.m_128359_("name", cleanName(e.name(), k));
        t.m_128379_("on", e.enabled());
        t.m_128405_("mode", e.mode());
        // The kind tag must be put back, because a missing child comes back as a new detached tag.
        root.m_128365_(k.id, t);
    }

    // ---- снаряжение ----

    private static final EquipmentSlot[] SLOTS = EquipmentSlot.values();

    /** Выдавали ли уже стартовый комплект. */
    public static boolean kitGiven(ServerPlayer sp, PetKind k) {
        // A missing kind tag or key reads as false, so the kit counts as not yet given.
        return root(sp, false).m_128469_(k.id).m_128471_("kit");
    }

    public static void markKitGiven(ServerPlayer sp, PetKind k) {
        CompoundTag root = root(sp, true);
        CompoundTag t = root.m_128469_(k.id);
        t.m_128379_("kit", true);
        root.m_128365_(k.id, t);
    }

    public static void saveGear(ServerPlayer sp, PetKind k, LivingEntity pet, SimpleContainer inv) {
        CompoundTag root = root(sp, true);
        CompoundTag t = root.m_128469_(k.id);
        CompoundTag gear = new CompoundTag();
        // Every slot is written under its slot name, empty slots included, and the bag is stored
        // as the container's tag list.
        for (EquipmentSlot slot : SLOTS) gear.m_128365_(slot.m_20751_(), pet.m_6844_(slot).m_41739_(new CompoundTag()));
        t.m_128365_("gear", gear);
        t.m_128365_("bag", inv.m_7927_());
        root.m_128365_(k.id, t);
    }

    /** @return было ли сохранённое снаряжение. */
    public static boolean loadGear(ServerPlayer sp, PetKind k, LivingEntity pet, SimpleContainer inv) {
        CompoundTag t = root(sp, false).m_128469_(k.id);
        if (!t.m_128441_("gear")) return false;
        CompoundTag gear = t.m_128469_("gear");
        // Slots missing from the saved gear are left as the pet already has them.
        for (EquipmentSlot s : SLOTS) {
            if (gear.m_128441_(s.m_20751_())) pet.m_8061_(s, ItemStack.m_41712_(gear.m_128469_(s.m_20751_())));
        }
        // 10 — тип элементов списка: CompoundTag.
        inv.m_7797_(t.m_128437_("bag", 10));
        return true;
    }

    /** Убирает управляющие символы и «§», обрезает до {@link #NAME_MAX}; пустое — имя по умолчанию. */
    public static String cleanName(String raw, PetKind k) {
        StringBuilder out = new StringBuilder();
        if (raw != null) {
            for (char c : raw.toCharArray()) {
                // Characters below 32, DEL and § are dropped, and the 16-character cap is counted
                // before trimming. For example "§aRex\n" becomes "aRex", while "   " trims to
                // empty and falls back to the default name.
                if (c >= 32 && c != 127 && c != '§' && out.length() < NAME_MAX) out.append(c);
            }
        }
        String s = out.toString().trim();
        return s.isEmpty() ? k.defaultName : s;
    }
}

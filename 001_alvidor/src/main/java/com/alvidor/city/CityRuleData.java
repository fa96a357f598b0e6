/*
 * Stores the governance state of each city under its city key as saved world data. get always
 * reads from the overworld's data storage, so every dimension shares one instance. Setters mark
 * the data dirty. Code that changes a Rec field directly must call markDirty itself, or the change
 * may never be written. load and save mirror each other through one compound per city in a
 * "cities" list.
 */
package com.alvidor.city;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Правление городов (налог, казна, руина, запасы, пул найма) по ключу города — SavedData.
 */
public final class CityRuleData extends SavedData {
    private static final String SAVE_KEY = "kenshi_city_rule";

    public static final class Rec {
        /** Налог; по умолчанию MODERATE. */
        public Rule.Tax tax = Rule.Tax.MODERATE;
        /** Казна. */
        public int treasury;
        /** Выплачено ли жалованье. */
        public boolean wagesPaid = true;
        /** Последний обработанный день; -1 — ещё не было. */
        public long lastDay = -1;
        /** Уровень руины. */
        public int ruin;
        /** Запас города. */
        public int stock;
        /** Пул бойцов для найма. */
        public int recruits;
    }

    private final Map<String, Rec> cities = new HashMap<>();

    /**
     * Loads the data from the named save entry, or creates it empty when the entry is missing.
     */
    public static CityRuleData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(CityRuleData::load, CityRuleData::new, SAVE_KEY);
    }

    public Rec of(String cityKey) {
        // новая запись помечает данные изменёнными
        return cities.computeIfAbsent(cityKey, k -> { m_77762_(); return new Rec(); });
    }

    /** Забрать всю казну; возвращает сколько было. */
    public int withdraw(String cityKey) { Rec rec = of(cityKey); int had = rec.treasury; rec.treasury = 0; m_77762_(); return had; }

    public void setTax(String cityKey, Rule.Tax tax) {
        of(cityKey).tax = tax;
        m_77762_();
    }

    public void addRuin(String cityKey, int amount) {
        Rec rec = of(cityKey); rec.ruin = Ruin.afterEvent(rec.ruin, amount); m_77762_();
    }

    public void markDirty() { m_77762_(); }

    /**
     * Tag type 10 selects compound entries in the list. If two entries share the same "k", the
     * later one wins.
     */
    public static CityRuleData load(CompoundTag tag) {
        CityRuleData d = new CityRuleData();
        ListTag list = tag.m_128437_("cities", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            Rec r = new Rec();
            // An unknown or empty tax name falls back to MODERATE rather than failing the whole
            // load.
            try { r.tax = Rule.Tax.valueOf(t.m_128461_("tax")); } catch (IllegalArgumentException ignored) { r.tax = Rule.Tax.MODERATE; }
            r.treasury = t.m_128451_("treasury");
            // When the key is absent, wagesPaid reads as true, matching the Rec default.
            r.wagesPaid = !t.m_128441_("wagesPaid") || t.m_128471_("wagesPaid");
            r.lastDay = t.m_128454_("lastDay");   // нет ключа → 0
            r.ruin = t.m_128451_("ruin");
            r.stock = t.m_128451_("stock");
            r.recruits = t.m_128451_("recruits");   // нет ключа → 0
            d.cities.put(t.m_128461_("k"), r);
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Every record is written, including ones that still hold only default values.
        for (Map.Entry<String, Rec> e : cities.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("k", e.getKey());
            t.m_128359_("tax", e.getValue().tax.name());
            t.m_128405_("treasury", e.getValue().treasury);
            t.m_128379_("wagesPaid", e.getValue().wagesPaid);
            t.m_128356_("lastDay", e.getValue().lastDay);
            t.m_128405_("ruin", e.getValue().ruin);
            t.m_128405_("stock", e.getValue().stock);
            t.m_128405_("recruits", e.getValue().recruits);
            list.add(t);
        }
        tag.m_128365_("cities", list);
        return tag;
    }
}

/*
 * Keeps one mutable record per city key in saved world data and converts the records to and from
 * NBT. Records are created lazily by of, which marks the data dirty. The methods that change
 * fields also mark it dirty, and callers that edit a Rec directly must call markDirty so their
 * change gets saved.
 */
package com.alvidor.city;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Сохраняемое состояние городов: казна, разруха, волнения, запасы и рекруты.
 */
public final class CityRuleData extends SavedData {
    private static final String SAVE_KEY = "kenshi_city_rule";

    public static final class Rec {

        /** Налог; по умолчанию MODERATE. */
        public Rule.Tax tax = Rule.Tax.MODERATE;

        /**
         * Coins held by the city; withdraw empties it, and totalTreasury sums it over all cities
         * in a long.
         */
        public int treasury;

        /** Последний обработанный день; -1 — ещё не обрабатывался. */
        public long lastDay = -1L;

        public boolean wagesPaid = true;

        public int ruin;

        /**
         * Decaying pressures: addRuin raises raidHeat, addCrime raises crimeHeat, and the daily
         * tick multiplies both down.
         */
        public double raidHeat;
        public double crimeHeat;

        public double unrest;
        public int recruits;

        /**
         * Seeding generation: the NPC treasury step seeds a record again while this is below 2.
         */
        public int seedGen;

        public int stock;
    }

    private final Map<String, Rec> cities = new HashMap<>();

    /** Сумма казн всех городов. */
    public long totalTreasury() {
        long t = 0;
        for (Rec r : cities.values()) t += r.treasury;
        return t;
    }

    public int cityCount() { return cities.size(); }

    public static CityRuleData get(ServerLevel level) {
        // The data is always taken from the server's main level storage, so a call from any level
        // gets the same instance.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                CityRuleData::load, CityRuleData::new, SAVE_KEY);
    }

    public Rec of(String cityKey) {
        // Creating a record counts as a change even before any field is set, so the new record
        // gets saved.
        return cities.computeIfAbsent(cityKey, k -> { m_77762_(); return new Rec(); });
    }

    public int ruinOf(String cityKey) {
        Rec r = cities.get(cityKey);
        return r == null ? 0 : r.ruin;
    }

    public void addRuin(String cityKey, int amount) {
        Rec r = of(cityKey);
        r.ruin = Ruin.afterEvent(r.ruin, amount);
        // тяжёлый урон поднимает жар набегов
        if (amount >= 6) r.raidHeat = Unrest.raidHeat(r.raidHeat);
        m_77762_();
    }

    public void addCrime(String cityKey) {
        Rec r = cities.get(cityKey);
        if (r == null) return;   // только для уже известных городов
        r.crimeHeat = Unrest.crimeHeat(r.crimeHeat);
        m_77762_();
    }

    public double unrestOf(String cityKey) {
        Rec r = cities.get(cityKey);
        return r == null ? 0 : r.unrest;
    }

    /** Забирает всю казну города, оставляя 0; возвращает снятую сумму. */
    public int withdraw(String cityKey) {
        Rec r = of(cityKey);
        int had = r.treasury;
        r.treasury = 0;
        m_77762_();
        return had;
    }

    /** Пометить данные изменёнными после прямой правки Rec. */
    public void markDirty() { m_77762_(); }

    public static CityRuleData load(CompoundTag tag) {
        CityRuleData d = new CityRuleData();
        ListTag list = tag.m_128437_("cities", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            Rec r = new Rec();
            r.treasury = t.m_128451_("treasury");
            // без сохранённого ключа считается true
            r.wagesPaid = !t.m_128441_("wagesPaid") || t.m_128471_("wagesPaid");
            r.lastDay = t.m_128454_("lastDay");
            r.ruin = t.m_128451_("ruin");
            r.unrest = t.m_128459_("unrest");
            r.raidHeat = t.m_128459_("raidHeat");
            r.crimeHeat = t.m_128459_("crimeHeat");
            r.stock = t.m_128451_("stock");
            r.recruits = t.m_128451_("recruits");
            r.seedGen = t.m_128451_("seedGen");
            // If a key appears twice in the list, the last record read wins.
            d.cities.put(t.m_128461_("k"), r);
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<String, Rec> e : cities.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("k", e.getKey());
            t.m_128405_("treasury", e.getValue().treasury);
            t.m_128379_("wagesPaid", e.getValue().wagesPaid);
            t.m_128356_("lastDay", e.getValue().lastDay);
            t.m_128405_("ruin", e.getValue().ruin);
            t.m_128347_("unrest", e.getValue().unrest);
            t.m_128347_("raidHeat", e.getValue().raidHeat);
            t.m_128347_("crimeHeat", e.getValue().crimeHeat);
            t.m_128405_("seedGen", e.getValue().seedGen);
            t.m_128405_("stock", e.getValue().stock);
            t.m_128405_("recruits", e.getValue().recruits);
            list.add(t);
        }
        tag.m_128365_("cities", list);
        return tag;
    }
}

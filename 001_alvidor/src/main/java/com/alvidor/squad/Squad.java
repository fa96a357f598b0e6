/*
 * Holds one squad: its id and name, the member UUID list, one shared SquadOrder, a folded flag
 * with the stored member tags, the last combat tick, and a category and city role. It also
 * converts all of these to and from a tag. save writes every field. load reads them back, keeping
 * the SORTIE/GUARD defaults when a stored enum name is missing or unknown.
 */
package com.alvidor.squad;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Kenshi-style squad — named group of KenshiMobBase entities sharing one SquadOrder.
 * Used for both SORTIE and CITY squads.
 */
public final class Squad {

    /** Squad type. */
    public enum Category {
        SORTIE, CITY;
        /**
         * Builds a translation key from the lower-cased constant name, e.g. SORTIE gives
         * alvidor.squad_category.sortie.
         */
        public String displayKey() { return "alvidor.squad_category." + name().toLowerCase(); }
    }

    /** What a city-bound member does. */
    public enum CityRole {
        WORK, GUARD, DAILY;
        public String displayKey() { return "alvidor.city_role." + name().toLowerCase(); }
    }

    /**
     * Fixed for the squad's lifetime; PlayerSquadData.findSquad looks squads up by this id.
     */
    private final UUID id;
    private String name;
    /**
     * Member UUIDs; no duplicate check is made here, so callers check contains before adding, as
     * arriveHome does.
     */
    private final List<UUID> memberUUIDs = new ArrayList<>();
    private SquadOrder order = new SquadOrder();
    private boolean folded = false;
    /**
     * Member tags kept while the squad is folded; save writes them out and load rebuilds them from
     * the foldedData list.
     */
    private final List<net.minecraft.nbt.CompoundTag> foldedMemberData = new ArrayList<>();
    /** Момент последнего боевого события. 0 = никогда. */
    private long lastCombatTick = 0L;
    private Category category = Category.SORTIE;
    private CityRole cityRole = CityRole.GUARD;

    public Squad(UUID id, String name) { this.id = id; this.name = name; }

    public UUID getId() { return id; }
    public String getName() { return name; }
    public void setName(String n) { this.name = n; }
    /**
     * Returns the live list, so SquadEnlist and PrisonerData edit membership directly through it.
     */
    public List<UUID> getMembers() { return memberUUIDs; }
    public SquadOrder getOrder() { return order; }
    public boolean isFolded() { return folded; }
    public List<net.minecraft.nbt.CompoundTag> getFoldedData() { return foldedMemberData; }
    public long getLastCombatTick() { return lastCombatTick; }
    public Category getCategory() { return category; }
    public CityRole getCityRole() { return cityRole; }

    public void setLastCombatTick(long t) { this.lastCombatTick = t; }
    public void setFolded(boolean f) { this.folded = f; }
    /**
     * A null argument is ignored, so the category never becomes null and save can always call
     * name() on it.
     */
    public void setCategory(Category c) { if (c != null) this.category = c; }
    public void setCityRole(CityRole r) { if (r != null) this.cityRole = r; }

    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.m_128362_("id", id);
        tag.m_128359_("name", com.alvidor.util.KenshiNbt.text(name));
        tag.m_128379_("folded", folded);
        tag.m_128356_("lastCombatTick", lastCombatTick);
        tag.m_128359_("category", category.name());
        tag.m_128359_("cityRole", cityRole.name());
        // The order is nested as its own tag and rebuilt by SquadOrder.load.
        tag.m_128365_("order", order.save());

        net.minecraft.nbt.ListTag members = new net.minecraft.nbt.ListTag();
        for (UUID u : memberUUIDs) {
            net.minecraft.nbt.CompoundTag m = new net.minecraft.nbt.CompoundTag();
            m.m_128362_("uuid", u);
            members.add(m);
        }
        tag.m_128365_("members", members);

        net.minecraft.nbt.ListTag foldedList = new net.minecraft.nbt.ListTag();
        for (net.minecraft.nbt.CompoundTag d : foldedMemberData) {
            foldedList.add(d);
        }
        tag.m_128365_("foldedData", foldedList);

        return tag;
    }

    public static Squad load(net.minecraft.nbt.CompoundTag tag) {
        UUID id = tag.m_128342_("id");
        String name = tag.m_128461_("name");
        Squad squad = new Squad(id, name);
        // Missing keys read as false and 0, so a tag without them gives an unfolded squad that has
        // never fought.
        squad.folded = tag.m_128471_("folded");
        squad.lastCombatTick = tag.m_128454_("lastCombatTick");
        squad.order = SquadOrder.load(tag.m_128469_("order"));
        // backward-compat: старые save'ы без category/cityRole остаются SORTIE/GUARD
        try { squad.category = Category.valueOf(tag.m_128461_("category")); } catch (Exception ignored) {}
        try { squad.cityRole = CityRole.valueOf(tag.m_128461_("cityRole")); } catch (Exception ignored) {}

        net.minecraft.nbt.ListTag members = tag.m_128437_("members", 10);
        for (net.minecraft.nbt.Tag t : members) {
            squad.memberUUIDs.add(((net.minecraft.nbt.CompoundTag) t).m_128342_("uuid"));
        }

        net.minecraft.nbt.ListTag foldedList = tag.m_128437_("foldedData", 10);
        for (net.minecraft.nbt.Tag t : foldedList) {
            // Each folded member tag passes through m_6426_ before it is stored in the list.
            squad.foldedMemberData.add((net.minecraft.nbt.CompoundTag) t.m_6426_());
        }

        return squad;
    }
}

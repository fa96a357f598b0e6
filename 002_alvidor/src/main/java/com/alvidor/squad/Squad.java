package com.alvidor.squad;

import com.alvidor.util.KenshiNbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * A named group of mobs under one player's command.
 */
public final class Squad {

    /**
     * A squad is either out adventuring (SORTIE) or garrisoning / working a city (CITY), and can
     * {@linkplain #setCategory switch} between them.
     */
    public enum Category {
        /**
         * Saved by name. An unknown or renamed name loads as the SORTIE default.
         */
        SORTIE, CITY;

        /** Translation key for the category name shown in the UI. */
        public String displayKey() { return "alvidor.squad_category." + name().toLowerCase(Locale.ROOT); }
    }

    /**
     * What a CITY squad does in the settlement. Only {@link #GUARD} squads hunt enemies; the
     * other roles do not attack on their own (see {@link #attackMode}).
     */
    public enum CityRole {
        /**
         * Saved by name. An unknown or renamed name loads as the GUARD default.
         */
        WORK, GUARD, DAILY;

        /** Translation key for the role name shown in the UI. */
        public String displayKey() { return "alvidor.city_role." + name().toLowerCase(Locale.ROOT); }
    }

    private final UUID id;
    private String name;
    private final List<UUID> memberUUIDs = new ArrayList<>();
    private SquadOrder order = new SquadOrder();
    private boolean folded = false;
    private final List<CompoundTag> foldedMemberData = new ArrayList<>();
    private long lastCombatTick = 0L;
    private Category category = Category.SORTIE;
    private CityRole cityRole = CityRole.GUARD;
    /** Flags the implicit, auto-filled squads. */
    private boolean system;
    /** Soldiers counted toward SORTIE duty while not in {@link #memberUUIDs}. */
    private int awaySortie;
    /** Soldiers counted toward CITY duty while not in {@link #memberUUIDs}. */
    private int awayCity;

    /** The campaign these soldiers are abroad on, or null if none. */
    @Nullable private UUID campaign;

    public Squad(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }
    public void setName(String n) { this.name = n; }
    public List<UUID> getMembers() { return memberUUIDs; }
    public SquadOrder getOrder() { return order; }
    public boolean isFolded() { return folded; }
    public List<CompoundTag> getFoldedData() { return foldedMemberData; }
    public long getLastCombatTick() { return lastCombatTick; }
    public Category getCategory() { return category; }

    public CityRole getCityRole() { return cityRole; }
    public void setLastCombatTick(long t) { this.lastCombatTick = t; }
    public void setFolded(boolean f) { this.folded = f; }
    /**
     * A null argument is ignored, and the current value stays.
     */
    public void setCategory(Category c) { if (c != null) this.category = c; }
    /**
     * A null argument is ignored, and the current value stays.
     */
    public void setCityRole(CityRole r) { if (r != null) this.cityRole = r; }

    /**
     * Every soldier this squad accounts for: loaded members, folded members, and those counted
     * away on either duty.
     */
    public int headcount() { return memberUUIDs.size() + foldedMemberData.size() + awaySortie + awayCity; }

    /** The campaign these soldiers answer to, or null if none. */
    @Nullable public UUID campaign() { return campaign; }
    public void campaign(@Nullable UUID id) { this.campaign = id; }
    /** True while a campaign is set on this squad. */
    public boolean onCampaign() { return campaign != null; }

    /** True for the implicit, auto-filled squads. */
    public boolean isSystem() { return system; }
    public void setSystem(boolean v) { this.system = v; }

    /** Soldiers counted toward the given category: own members if the squad is in that category,
     *  plus those counted away on that duty. */
    public int headcountIn(Category c) {
        // For example, a CITY squad with 3 members, 1 folded, awaySortie 2 and awayCity 1 gives 5
        // for CITY and 2 for SORTIE.
        int own = category == c ? memberUUIDs.size() + foldedMemberData.size() : 0;
        return own + (c == Category.SORTIE ? awaySortie : c == Category.CITY ? awayCity : 0);
    }

    /**
     * The attack mode that applies. CITY squads ignore their order: guards attack enemies, other
     * roles attack nothing.
     */
    public SquadOrder.AttackMode attackMode() {
        // CITY squads ignore the order's attack mode completely.
        if (category == Category.CITY)
            return cityRole == CityRole.GUARD ? SquadOrder.AttackMode.ENEMIES : SquadOrder.AttackMode.NONE;
        return order.getAttackMode();
    }

    /** CITY squads always may fight; others unless ordered to NONE or RETREAT. */
    public boolean mayFight() {
        // True even for WORK and DAILY roles, whose attackMode is NONE.
        if (category == Category.CITY) return true;
        SquadOrder.AttackMode m = order.getAttackMode();
        return m != SquadOrder.AttackMode.NONE && m != SquadOrder.AttackMode.RETREAT;
    }

    /** Whether this squad seeks out targets on its own (ENEMIES or ALL). */
    public boolean hunts() { SquadOrder.AttackMode m = attackMode(); return m == SquadOrder.AttackMode.ENEMIES || m == SquadOrder.AttackMode.ALL; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", id);
        tag.m_128359_("name", KenshiNbt.text(name));
        tag.m_128379_("folded", folded);
        tag.m_128356_("lastCombatTick", lastCombatTick);
        tag.m_128359_("category", category.name());
        tag.m_128359_("cityRole", cityRole.name());

        tag.m_128365_("order", order.save());

        ListTag members = new ListTag();
        // Each member is wrapped in a compound under "uuid", which load reads back.
        for (UUID u : memberUUIDs) { CompoundTag m = new CompoundTag(); m.m_128362_("uuid", u); members.add(m); }
        tag.m_128365_("members", members);

        ListTag foldedList = new ListTag();
        for (CompoundTag d : foldedMemberData) foldedList.add(d);
        tag.m_128365_("foldedData", foldedList);

        if (campaign != null) tag.m_128362_("campaign", campaign);
        // Away counts are written only for system squads. Others load 0 because getInt defaults to
        // 0.
        if (system) { tag.m_128379_("system", true); tag.m_128405_("awayS", awaySortie); tag.m_128405_("awayC", awayCity); }
        return tag;
    }

    public static Squad load(CompoundTag tag) {
        UUID id = tag.m_128342_("id");
        String name = tag.m_128461_("name");
        Squad s = new Squad(id, name);
        s.folded = tag.m_128471_("folded");
        s.lastCombatTick = tag.m_128454_("lastCombatTick");
        s.order = SquadOrder.load(tag.m_128469_("order"));
        // valueOf throws on a missing or unknown name, which leaves the default in place.
        try { s.category = Category.valueOf(tag.m_128461_("category")); } catch (Exception ignored) {}
        try { s.cityRole = CityRole.valueOf(tag.m_128461_("cityRole")); } catch (Exception ignored) {}

        // 10 is the compound tag type, so entries of any other type are skipped.
        ListTag members = tag.m_128437_("members", 10);
        for (Tag t : members) s.memberUUIDs.add(((CompoundTag) t).m_128342_("uuid"));

        ListTag foldedList = tag.m_128437_("foldedData", 10);
        // Copied so the squad does not share tag objects with the tag being loaded.
        for (Tag t : foldedList) s.foldedMemberData.add((CompoundTag) t.m_6426_());

        s.campaign = tag.m_128403_("campaign") ? tag.m_128342_("campaign") : null;
        s.system        = tag.m_128471_("system");
        s.awaySortie    = tag.m_128451_("awayS");
        s.awayCity      = tag.m_128451_("awayC");
        return s;
    }
}

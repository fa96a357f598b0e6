/*
 * Keeps one server-wide record per living captive, keyed by UUID, along with a map from sentenced
 * captives to their judge and per-city lists of long values for pens. Records are created through
 * open() and removed through close(), and both mark the data dirty. Code that edits a Rec or a
 * pens list directly must call touch() so the change is saved. Only the fields written by
 * Rec.save() survive a restart; transient fields start again from their initial values after load.
 * get() reaches the data through the server's overworld storage under the name kenshi_captives, so
 * every dimension sees the same book.
 */
package com.alvidor.captivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Книга всех захваченных (живых) и место каждого — в руках, в клетке, в лагере. Книга держится в
 * SavedData ОВЕРВОРЛДА (через сервер), а не текущего измерения.
 */
public final class CaptiveBook extends SavedData {

    /**
     * Saved as its ordinal in one byte, so reordering or inserting constants changes how stored
     * records load.
     */
    public enum Where { CARRIED, CAGED, CAMP }

    /** Запись одного пленного. */
    public static final class Rec {

        // --- Личность ---
        public UUID id;
        /** Имя пленного. */
        public String name = "";
        /** Это игрок? */
        public boolean player;
        /** Store-key стороны пленного. */
        public String side = "none";
        /** Store-key нынешней власти. */
        public String holder = "none";

        // --- Где он ---
        public Where where = Where.CARRIED;
        /** Кто несёт (если CARRIED). */
        @Nullable public UUID carrier;
        public String carrierName = "";
        /** Где стоит клетка (если CAGED). */
        @Nullable public ResourceLocation dim;
        @Nullable public BlockPos cage;
        public long since;

        // --- Цена и режим ---
        public int ransom;
        public boolean enslaved;
        public boolean freeOrder;
        public String prevRole = "";
        @Nullable public UUID work;

        // --- Состояние в рантайме (не сохраняется) ---
        transient long unseenSince = -1;
        transient long nightSince = -1;
        transient long lastWhip;
        transient long whipSeen;
        transient int idle;
        transient boolean bolting;
        transient boolean manual;
        transient float suspicion;
        transient boolean caught;
        transient int sentWatch = -1;
        transient int watchLevel;
        transient long lastPick;
        @Nullable transient UUID preacher;
        transient long prayAt = -1;
        transient long preachSince;
        transient long nextTalk;
        @Nullable transient UUID keeper;
        @Nullable transient ItemStack keeperHeld;
        transient long careSince;
        transient long giveAt = -1;
        transient long needSince = -1;
        transient long careNext;
        @Nullable transient BlockPos workAt;
        transient long workSince;
        transient long sentAuto = -1;
        transient double bestDist = Double.MAX_VALUE;
        transient Vec3 lastPos = Vec3.f_82478_;

        /**
         * The optional fields carrier, dim, cage and work are written only when non-null, and
         * prevRole only when non-empty; load() checks for these keys before reading them.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", id);
            t.m_128359_("name", name);
            t.m_128379_("player", player);
            t.m_128359_("side", side);
            t.m_128359_("holder", holder);
            t.m_128344_("where", (byte) where.ordinal());
            if (carrier != null) t.m_128362_("carrier", carrier);
            t.m_128359_("carrierName", carrierName);
            if (dim != null) t.m_128359_("dim", dim.toString());
            // The position is packed into one long, which load() unpacks through BlockPos.
            if (cage != null) t.m_128356_("cage", cage.m_121878_());
            t.m_128356_("since", since);
            t.m_128405_("ransom", ransom);
            t.m_128379_("enslaved", enslaved);
            t.m_128379_("freeOrder", freeOrder);
            if (!prevRole.isEmpty()) t.m_128359_("prevRole", prevRole);
            if (work != null) t.m_128362_("work", work);
            return t;
        }

        static Rec load(CompoundTag t) {
            Rec r = new Rec();
            r.id = t.m_128342_("id");
            r.name = t.m_128461_("name");
            r.player = t.m_128471_("player");
            r.side = t.m_128461_("side");
            r.holder = t.m_128461_("holder");
            int w = t.m_128445_("where");
            // A byte outside the enum range, for example one left by a removed constant, falls
            // back to CAGED instead of failing the record.
            r.where = w >= 0 && w < Where.values().length ? Where.values()[w] : Where.CAGED;
            r.carrier = t.m_128403_("carrier") ? t.m_128342_("carrier") : null;
            r.carrierName = t.m_128461_("carrierName");
            r.dim = t.m_128441_("dim") ? ResourceLocation.m_135820_(t.m_128461_("dim")) : null;
            r.cage = t.m_128441_("cage") ? BlockPos.m_122022_(t.m_128454_("cage")) : null;
            r.since = t.m_128454_("since");
            r.ransom = t.m_128451_("ransom");
            r.enslaved = t.m_128471_("enslaved");
            r.freeOrder = t.m_128471_("freeOrder");
            r.prevRole = t.m_128461_("prevRole");
            r.work = t.m_128403_("work") ? t.m_128342_("work") : null;
            return r;
        }
    }

    /**
     * Every Rec is stored under its own id, because open() sets rec.id to the key it creates.
     */
    private final Map<UUID, Rec> byId = new HashMap<>();
    /** Приговорённые: id → судья. */
    private final Map<UUID, String> sentenced = new HashMap<>();
    /** Загоны по городам: ключ города → список значений long. */
    private final Map<String, List<Long>> pens = new HashMap<>();

    /**
     * Returns the live list and creates an empty one on first use. Adding to it does not mark the
     * book dirty, so callers must call touch(). Empty lists are not saved and are gone after a
     * reload.
     */
    public List<Long> pens(String city) { return pens.computeIfAbsent(city, k -> new ArrayList<>()); }

    /**
     * The storage lookup creates a fresh empty book when none has been saved yet.
     */
    public static CaptiveBook get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(CaptiveBook::load, CaptiveBook::new, "kenshi_captives");
    }

    @Nullable public Rec of(UUID id) { return byId.get(id); }
    public Collection<Rec> all() { return byId.values(); }

    Rec open(UUID id) {
        // An existing record is returned unchanged when the id is already present; the book is
        // marked dirty in both cases.
        Rec r = byId.computeIfAbsent(id, k -> { Rec n = new Rec(); n.id = k; return n; });
        m_77762_();
        return r;
    }

    @Nullable Rec close(UUID id) {
        Rec r = byId.remove(id);
        // A missing id leaves the book clean and returns null.
        if (r != null) m_77762_();
        return r;
    }

    /**
     * A second sentence for the same id replaces the judge.
     */
    void sentence(UUID id, String judge) { sentenced.put(id, judge); m_77762_(); }

    /**
     * Removes the sentence while reading it, so each sentence can be taken at most once.
     */
    @Nullable String takeSentence(UUID id) {
        String s = sentenced.remove(id);
        if (s != null) m_77762_();
        return s;
    }

    /** Пометить книгу грязной после правки recs вне open()/close(). */
    public void touch() { m_77762_(); }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Rec r : byId.values()) list.add(r.save());
        tag.m_128365_("recs", list);
        CompoundTag s = new CompoundTag();
        sentenced.forEach((k, v) -> s.m_128359_(k.toString(), v));
        tag.m_128365_("sentenced", s);
        CompoundTag p = new CompoundTag();
        // Empty pen lists are skipped, so a city whose list was emptied loses its key on the next
        // save.
        pens.forEach((k, v) -> { if (!v.isEmpty()) p.m_128388_(k, v.stream().mapToLong(Long::longValue).toArray()); });
        tag.m_128365_("pens", p);
        return tag;
    }

    static CaptiveBook load(CompoundTag tag) {
        CaptiveBook b = new CaptiveBook();
        // Type 10 requests compound entries, which the cast inside the loop relies on.
        for (Tag t : tag.m_128437_("recs", 10)) {
            try {
                Rec r = Rec.load((CompoundTag) t);
                // A later record with the same id overwrites an earlier one.
                b.byId.put(r.id, r);
            } catch (RuntimeException ignored) {
                // Битая запись пропадает, на соседей не влияет.
            }
        }
        CompoundTag s = tag.m_128469_("sentenced");
        for (String k : s.m_128431_()) {
            // Keys that are not valid UUID strings are dropped without affecting the other
            // entries.
            try { b.sentenced.put(UUID.fromString(k), s.m_128461_(k)); }
            catch (IllegalArgumentException ignored) {}
        }
        CompoundTag p = tag.m_128469_("pens");
        for (String k : p.m_128431_()) {
            List<Long> l = new ArrayList<>();
            for (long v : p.m_128467_(k)) l.add(v);
            b.pens.put(k, l);
        }
        return b;
    }
}

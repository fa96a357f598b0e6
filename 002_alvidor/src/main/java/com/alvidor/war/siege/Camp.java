/*
 * Holds the state of one siege camp and converts it to and from a CompoundTag. Progress through
 * the build plan is a single counter, done, compared against the plan list. save and load must
 * agree on key names, list element types and the order of values packed in each int array, because
 * load reads them back by position.
 */
package com.alvidor.war.siege;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * A siege camp: its position, facing, city entry, build plan of placed parts, crew posts and cover,
 * and the machines and turrets it fields. Saved to and loaded from NBT.
 */
public final class Camp {
    /**
     * Kind of part a plan place builds.
     */
    public enum Part {PLATFORM, SHIELD, MACHINE, TURRET, FIRE}

    public record Place(int x, int y, int z, Part part, String item, int facing) {
        public BlockPos pos() {
            return new BlockPos(x, y, z);
        }
    }

    public final int x;
    public final int y;
    public final int z;

    public final double fx;
    public final double fz;
    public final CityAnalysis.Entry entry;
    public final List<Place> plan = new ArrayList<>();

    /**
     * Crew post positions.
     */
    public final List<BlockPos> posts = new ArrayList<>();

    /**
     * Cover positions.
     */
    public final List<BlockPos> cover = new ArrayList<>();

    /**
     * Number of plan places built so far.
     */
    public int done;

    public boolean blind;

    /**
     * Positions of fielded machines.
     */
    public final List<BlockPos> machines = new ArrayList<>();

    public int[] paperFired = new int[0];

    /**
     * Positions of fielded turrets.
     */
    public final List<BlockPos> turrets = new ArrayList<>();

    public Camp(int x, int y, int z, double fx, double fz, CityAnalysis.Entry entry) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.fx = fx;
        this.fz = fz;
        this.entry = entry;
    }

    public BlockPos center() {
        return new BlockPos(x, y, z);
    }

    /**
     * Whether every plan place has been built.
     */
    public boolean built() {
        // With an empty plan this is true from the start, since 0 >= 0; done is not capped on
        // load, so a larger stored count also reads as built.
        return done >= plan.size();
    }

    public CompoundTag save() {
        var t = new CompoundTag();
        t.m_128405_("x", x);
        t.m_128405_("y", y);
        t.m_128405_("z", z);
        t.m_128347_("fx", fx);
        t.m_128347_("fz", fz);
        // The entry is packed as five ints in the order x, z, gate flag (1 or 0), wallX, wallZ,
        // and load reads the same indices back, so the order must stay matched.
        t.m_128385_("entry", new int[]{entry.x(), entry.z(), entry.gate() ? 1 : 0, entry.wallX(), entry.wallZ()});
        var pl = new ListTag();
        for (var p : plan) {
            var e = new CompoundTag();
            // The part is stored by its enum ordinal, so reordering or inserting Part constants
            // changes what saved camps load as, and an ordinal past the end throws on load.
            e.m_128385_("p", new int[]{p.x(), p.y(), p.z(), p.part().ordinal(), p.facing()});
            e.m_128359_("i", p.item());
            pl.add(e);
        }
        t.m_128365_("plan", pl);
        t.m_128405_("done", done);
        t.m_128365_("posts", list(posts));
        t.m_128365_("cover", list(cover));
        t.m_128365_("machines", list(machines));
        t.m_128365_("turrets", list(turrets));
        t.m_128385_("paperFired", paperFired);
        // The flag is only written when set; on load a missing key reads as false, so both cases
        // round-trip.
        if (blind) {
            t.m_128379_("blind", true);
        }
        return t;
    }

    public static Camp load(CompoundTag t) {
        int[] e = t.m_128465_("entry");
        var c = new Camp(t.m_128451_("x"), t.m_128451_("y"), t.m_128451_("z"), t.m_128459_("fx"), t.m_128459_("fz"),
                new CityAnalysis.Entry(e[0], e[1], e[2] == 1, e[3], e[4]));
        // Type 10 selects compound entries; a plan list saved with another element type loads as
        // empty.
        for (Tag raw : t.m_128437_("plan", 10)) {
            var p = (CompoundTag) raw;
            int[] a = p.m_128465_("p");
            c.plan.add(new Place(a[0], a[1], a[2], Part.values()[a[3]], p.m_128461_("i"), a[4]));
        }
        c.done = t.m_128451_("done");
        // Type 11 selects int-array entries, matching what list writes.
        read(t.m_128437_("posts", 11), c.posts);
        read(t.m_128437_("cover", 11), c.cover);
        read(t.m_128437_("machines", 11), c.machines);
        read(t.m_128437_("turrets", 11), c.turrets);
        // A tag without this key yields an empty array.
        c.paperFired = t.m_128465_("paperFired");
        c.blind = t.m_128471_("blind");
        return c;
    }

    private static ListTag list(List<BlockPos> ps) {
        var l = new ListTag();
        for (var p : ps) {
            l.add(new IntArrayTag(new int[]{p.m_123341_(), p.m_123342_(), p.m_123343_()}));
        }
        return l;
    }

    private static void read(ListTag l, List<BlockPos> out) {
        for (Tag raw : l) {
            int[] a = ((IntArrayTag) raw).m_128648_();
            // Entries that are not exactly three ints are skipped rather than failing the load.
            if (a.length == 3) {
                out.add(new BlockPos(a[0], a[1], a[2]));
            }
        }
    }
}

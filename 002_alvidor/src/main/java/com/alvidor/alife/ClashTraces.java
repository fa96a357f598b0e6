package com.alvidor.alife;

import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.agent.Member;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.util.LoadedChunks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Battlefields left by simulated clashes: the fallen and the goods dropped there.
 * A site is laid out as bodies, wounded and loose items once a player comes near
 * and its chunk is loaded; it is cleared when its time runs out.
 */
final class ClashTraces {
    /** How long a battlefield lingers, in ticks. */
    static final long LIFE = 6_000L;
    /** Distance in blocks within which a player makes a site lay out. */
    private static final double ARRIVE = 64.0;
    private static final int MAX_CORPSES = 4;
    /**
     * How many of the last fallen are left wounded instead of dead.
     */
    private static final int MAX_WOUNDED = 2;
    private static final int MAX_STACKS = 6;
    /**
     * Cap on stored sites; adding past it drops the oldest.
     */
    private static final int MAX_SITES = 32;
    /** Each cargo stack drops one part in this many onto the ground. */
    private static final int DROP_DIVISOR = 4;
    /** Shock applied to the wounded survivors. */
    private static final int WOUNDED_KO_SEC = 240;

    private ClashTraces() {}

    record Fallen(Agent agent, Member member) {}

    static final class Site {
        final double x;
        final double z;
        final long until;
        final List<Fallen> fallen;
        final List<ItemStack> dropped = new ArrayList<>();
        final List<UUID> wounded = new ArrayList<>();
        boolean laid;

        Site(double x, double z, long until, List<Fallen> fallen) {
            this.x = x;
            this.z = z;
            this.until = until;
            this.fallen = fallen;
        }
    }

    /** The roster members at the given indices, skipping invalid ones, at most six. */
    static List<Fallen> fallen(Agent a, List<Integer> deadIdx) {
        List<Fallen> out = new ArrayList<>();
        for (int i : deadIdx) {
            // Duplicate indices give duplicate entries, and each one still counts toward the six.
            if (out.size() >= 6) {
                break;
            }
            if (i >= 0 && i < a.roster.size()) {
                out.add(new Fallen(a, a.roster.get(i)));
            }
        }
        return out;
    }

    /** Stage a battlefield with its fallen and, if given, part of an agent's cargo. */
    static void add(WorldSim sim, double x, double z, long now, List<Fallen> fallen, @Nullable Agent cargoOf) {
        Site s = new Site(x, z, now + LIFE, fallen);
        if (cargoOf != null) {
            drop(cargoOf, s);
        }
        // Nothing is stored when there are no fallen and nothing dropped; in that case nothing was
        // taken from the cargo either.
        if (fallen.isEmpty() && s.dropped.isEmpty()) {
            return;
        }
        if (sim.clashSites.size() >= MAX_SITES) {
            // Sites are only appended, so index 0 is always the oldest.
            sim.clashSites.remove(0); // drop the oldest
        }
        sim.clashSites.add(s);
    }

    /** Move a share of the agent's cargo onto the site, capped to MAX_STACKS stacks.
     *  An item id missing from the registry is skipped rather than crashing. */
    private static void drop(Agent a, Site s) {
        // Iterates over a copy because cargo.take changes the cargo inside the loop.
        for (Map.Entry<String, Integer> e : new ArrayList<>(a.cargo.view().entrySet())) {
            if (s.dropped.size() >= MAX_STACKS) {
                break;
            }
            Item it = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(e.getKey()));
            if (it == null) {
                continue;
            }
            // At most a quarter of each stack moves, also capped by the item's m_41459_ value. For
            // example, 10 units drop 2, and 3 units drop 0 and are skipped.
            int n = Math.min(it.m_41459_(), e.getValue() / DROP_DIVISOR);
            if (n <= 0) {
                continue;
            }
            a.cargo.take(e.getKey(), n);
            s.dropped.add(new ItemStack(it, n));
        }
    }

    /** Expire old sites and lay out any site a player has come within ARRIVE of. */
    static void tick(ServerLevel level, WorldSim sim, long now) {
        if (sim.clashSites.isEmpty()) {
            return;
        }
        Iterator<Site> it = sim.clashSites.iterator();
        while (it.hasNext()) {
            Site s = it.next();
            // Expiry is checked before the lay check, so a site that was never laid is still
            // removed once its time is up.
            if (now >= s.until) {
                clear(level, s);
                it.remove();
                continue;
            }
            if (s.laid || !playerNear(level, s)
                    || !LoadedChunks.chunk(level, (int) Math.floor(s.x) >> 4, (int) Math.floor(s.z) >> 4)) {
                continue;
            }
            lay(level, s, now);
        }
    }

    private static boolean playerNear(ServerLevel level, Site s) {
        for (ServerPlayer p : level.m_6907_()) {
            double dx = p.m_20185_() - s.x;
            double dz = p.m_20189_() - s.z;
            // Only horizontal distance is compared; height is ignored.
            if (dx * dx + dz * dz <= ARRIVE * ARRIVE) {
                return true;
            }
        }
        return false;
    }

    private static void lay(ServerLevel level, Site s, long now) {
        // Marked laid before the surface check, so a site with no surface is not retried every
        // tick; it stays stored, empty, until it expires.
        s.laid = true;
        int centreY = LoadedChunks.surfaceOr(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(s.x), (int) Math.floor(s.z), Integer.MIN_VALUE);
        if (centreY == Integer.MIN_VALUE) {
            return; // no surface found
        }
        Random rng = new Random(Double.doubleToLongBits(s.x) ^ Double.doubleToLongBits(s.z) ^ now);
        // Seeding from the site's coordinates and the lay tick makes the scatter repeatable for
        // the same site laid at the same tick.
        int woundedFrom = Math.max(0, s.fallen.size() - MAX_WOUNDED);
        for (int i = 0; i < s.fallen.size(); i++) {
            Fallen f = s.fallen.get(i);
            double x = s.x + (rng.nextDouble() - 0.5) * 12.0;
            double z = s.z + (rng.nextDouble() - 0.5) * 12.0;
            // Bodies scatter within a 12-block square, each on its own column's surface, or at the
            // centre height if that column has none.
            int y = LoadedChunks.surfaceOr(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z), centreY);
            KenshiMobBase mob = Bodies.body(level, f.agent(), f.member(), 1 + i);
            // A body that cannot be made is skipped, but its index still counts, so it can use up
            // a wounded slot.
            if (mob == null) {
                continue;
            }
            mob.m_7678_(x, y, z, rng.nextFloat() * 360.0F, 0.0F);
            mob.setSimEphemeral(true);
            level.m_7967_(mob);
            TripKind kind = TripKind.of(f.agent());
            if (kind.dress != null) { // dress the body like the rest of its trip
                kind.dress.dress(level, f.agent(), f.member(), 1 + i, mob);
            }
            if (i >= woundedFrom) {
                mob.getLimbs().triggerShock(WOUNDED_KO_SEC); // the last few lie wounded
                s.wounded.add(mob.m_20148_());
            } else {
                mob.m_6074_();
            }
        }
        for (ItemStack st : s.dropped) {
            // Items scatter within a 6-block square, half a block above the centre surface.
            double x = s.x + (rng.nextDouble() - 0.5) * 6.0;
            double z = s.z + (rng.nextDouble() - 0.5) * 6.0;
            level.m_7967_(new ItemEntity(level, x, centreY + 0.5, z, st));
        }
    }

    /** Remove the site's wounded that are still alive, unowned and not being carried. */
    private static void clear(ServerLevel level, Site s) {
        for (UUID id : s.wounded) {
            // Wounded that have an owner or a carrier are left in the world.
            if (level.m_8791_(id) instanceof KenshiMobBase m && m.getOwnerUUID().isEmpty()
                    && m.getCarrierId() < 0 && !m.m_21224_()) {
                m.m_146870_();
            }
        }
    }
}

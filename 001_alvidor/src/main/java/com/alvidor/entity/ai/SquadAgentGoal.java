package com.alvidor.entity.ai;

import com.alvidor.crime.CrimeData;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadOrder;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Lost-squadmember recovery.
 *
 * <p>Applies to members of a sortie squad under the FOLLOW order. Once the
 * owner has been absent or beyond LOST_RADIUS for LOST_GRACE checks, the mob
 * decides to walk home: {@code mob.squadLost = true} + a BlockPos in the nearest
 * town where the owner has no jail time, and locomotion is driven there one hop
 * per fixed interval. When it's within REUNITE_RADIUS of the owner the goal
 * clears state.
 */
public final class SquadAgentGoal extends Goal {

    /** Distance from the owner beyond which a FOLLOW agent counts toward being lost. */
    private static final double LOST_RADIUS = 150.0;
    /** Far-away checks before a FOLLOW agent concludes it's lost. */
    private static final int LOST_GRACE = 200;
    /** Distance to the owner that ends the lost state. */
    private static final double REUNITE_RADIUS = 100.0;

    private final KenshiMobBase mob;

    /** Cached "walk-home" destination when {@code mob.squadLost} is true. */
    private BlockPos townTarget;
    private int repath = 0;

    public SquadAgentGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        Optional<UUID> ownerOpt = mob.getOwnerUUID();
        if (ownerOpt.isEmpty()) return false;
        Optional<UUID> sq = mob.getSquadId();
        if (sq.isEmpty()) return false;
        Squad squad = PlayerSquadData.get(sl).findSquad(ownerOpt.get(), sq.get());
        if (squad == null || squad.isFolded()) return false;
        if (squad.getCategory() == Squad.Category.SORTIE) {
            // Only the FOLLOW order drives this branch.
            if (squad.getOrder().getMovementMode() != SquadOrder.MovementMode.FOLLOW) return false;
            // The owner is looked up in this level only, so one who is offline or in another
            // dimension counts as far away.
            Player p = sl.m_46003_(ownerOpt.get());
            boolean farAway = p == null || !p.m_6084_() || mob.m_20280_(p) > LOST_RADIUS * LOST_RADIUS;
            if (!mob.squadLost) {
                if (!farAway) {
                    mob.squadLostFarTicks = 0;
                    return false;
                }
                // Counts checks, not ticks, and only consecutive far ones, since a single near
                // check resets it. The mob turns lost on the 200th.
                mob.squadLostFarTicks++;
                if (mob.squadLostFarTicks < LOST_GRACE) return false;
                CitySites.City town = nearestFriendlyTown(sl, mob, ownerOpt.get());
                // No eligible town: the counter stays at or above the grace, so every later far
                // check retries the search.
                if (town == null) return false;
                // The walk target is the surface at the town centre.
                townTarget = new BlockPos(town.cx(), sl.m_6924_(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, town.cx(), town.cz()), town.cz());
                mob.squadLost = true;
                if (p instanceof ServerPlayer sp) {
                    sp.m_5661_(Component.m_237110_(
                            "alvidor.msg.squad.lost", town.name()), false);
                }
                return true;
            }
            // Reunion needs the owner within 100, but being lost needs over 150. An owner between
            // the two leaves the lost state unchanged.
            if (p != null && p.m_6084_() && mob.m_20280_(p) < REUNITE_RADIUS * REUNITE_RADIUS) {
                mob.squadLost = false;
                mob.squadLostFarTicks = 0;
                return false;
            }
            // Runs only while this goal holds a destination.
            return townTarget != null;
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        // Re-runs the whole check, so reunion, a folded squad or a changed order stops the walk
        // home.
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        // Zero makes the first tick send a request at once.
        repath = 0;
    }

    @Override
    public void m_8037_() {
        if (townTarget == null) return;
        // Horizontal distance only, at the mob's own height. Within 5 blocks it stops requesting,
        // but the goal keeps running until reunion.
        if (mob.m_20275_(townTarget.m_123341_() + 0.5, mob.m_20186_(),
                townTarget.m_123343_() + 0.5) < 5.0 * 5.0) return;  // arrived
        // Post-decrement from 40 skips 40 ticks, so a request goes out every 41 ticks.
        if (repath-- > 0) return;
        repath = 40;
        mob.locomotion.request(new MoveIntent(
                new Vec3(townTarget.m_123341_() + 0.5, townTarget.m_123342_(),
                         townTarget.m_123343_() + 0.5),
                Urgency.PATROL, 1.0).withSteering(false));
    }

    private static CitySites.City nearestFriendlyTown(ServerLevel sl, KenshiMobBase mob, UUID owner) {
        var bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return null;
        var terr = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        CrimeData crime = CrimeData.get(sl);
        CitySites.City best = null;
        double bd = Double.MAX_VALUE;
        for (var c : CitySites.named(sl.m_7328_(), terr)) {
            if (!c.town()) continue;
            // Any jail time the owner has with that city's authority rules the town out.
            if (crime.totalJailTicks(owner, LawAuthority.atCity(sl, c)) > 0) continue;
            // Squared horizontal distance to the town centre.
            double d = mob.m_20275_(c.cx(), mob.m_20186_(), c.cz());
            if (d < bd) { bd = d; best = c; }
        }
        return best;
    }
}

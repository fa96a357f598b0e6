package com.alvidor.entity.ai;

import com.alvidor.crime.CrimeData;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadOrder;
import com.alvidor.util.WorldNames;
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
 * Squad autonomy for following sortie squadmates: once a unit has been far from its
 * owner for long enough, it decides it is lost, tells the owner, and walks to the
 * owner's nearest friendly town until the owner is back within range.
 */
public final class SquadAgentGoal extends Goal {

    /** Past this from the owner the squadmate counts as far away (blocks). */
    private static final double LOST_RADIUS = 150.0;
    /** ...and has stayed far this long before it starts walking to a town (ticks). */
    private static final int LOST_GRACE = 200;
    /** Within this of the owner it has found the squad again (blocks). */
    private static final double REUNITE_RADIUS = 100.0;

    private final KenshiMobBase mob;
    /**
     * Set when the unit becomes lost. It is held only in this goal, while the lost flag and
     * counter live on the mob.
     */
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
        Optional<UUID> squadOpt = mob.getSquadId();
        if (squadOpt.isEmpty()) return false;
        Squad squad = PlayerSquadData.get(sl).findSquad(ownerOpt.get(), squadOpt.get());
        if (squad == null || squad.isFolded()) return false;
        // Only sortie squadmates seek a town.
        if (squad.getCategory() != Squad.Category.SORTIE) return false;
        // Only seek a town when following — other movement modes stay put.
        if (squad.getOrder().getMovementMode() != SquadOrder.MovementMode.FOLLOW) return false;

        // The owner is looked up in this level only, so an owner elsewhere counts as absent.
        Player p = sl.m_46003_(ownerOpt.get());
        // An absent or dead owner counts as far away.
        boolean far = p == null || !p.m_6084_()
                || mob.m_20280_(p) > LOST_RADIUS * LOST_RADIUS;
        // Lost past 150 blocks and found again within 100. Between the two, the unit keeps
        // walking.
        if (!mob.squadLost) {
            if (!far) { mob.squadLostFarTicks = 0; return false; }
            // Far for long enough — walk to the owner's nearest town.
            if (++mob.squadLostFarTicks < LOST_GRACE) return false;
            CitySites.City city = nearestFriendlyTown(sl, mob, ownerOpt.get());
            // The counter stays at or past the grace, so every later check retries the search.
            if (city == null) return false; // no suitable town — keep waiting
            // Y is the top motion-blocking surface at the town centre, ignoring leaves.
            townTarget = new BlockPos(city.cx(),
                    sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, city.cx(), city.cz()),
                    city.cz());
            mob.squadLost = true;
            // The owner is told once, on becoming lost, and only if online as a server player.
            if (p instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237110_("alvidor.msg.squad.lost",
                        WorldNames.of(city.name())), false);
            }
            return true;
        }
        // Already walking to the town. Stop once the owner is back in range.
        if (p != null && p.m_6084_() && mob.m_20280_(p) < REUNITE_RADIUS * REUNITE_RADIUS) {
            mob.squadLost = false;
            mob.squadLostFarTicks = 0;
            return false;
        }
        return townTarget != null;
    }

    @Override
    public boolean m_8045_() { return m_8036_(); }

    @Override
    public void m_8056_() { repath = 0; }

    @Override
    public void m_8037_() {
        if (townTarget == null) return;
        double dSq = mob.m_20275_(townTarget.m_123341_() + 0.5, mob.m_20186_(), townTarget.m_123343_() + 0.5);
        // Squared horizontal distance: within 5 blocks the unit stops requesting moves, but the
        // goal stays active.
        if (dSq < 25.0) return; // arrived at the town
        if (repath-- <= 0) {
            repath = 40;
            mob.locomotion.request(new MoveIntent(
                    new Vec3(townTarget.m_123341_() + 0.5, townTarget.m_123342_(), townTarget.m_123343_() + 0.5),
                    Urgency.PATROL, 1.0).withSteering(false));
        }
    }

    /**
     * The nearest named town, by horizontal distance, where the owner has no jail time
     * pending (a squad must not walk its units into a cell).
     */
    private static CitySites.City nearestFriendlyTown(ServerLevel level, KenshiMobBase mob, UUID owner) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // Without an active biome source there is no town list, and the caller keeps waiting.
        if (bs == null) return null;
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        CrimeData crime = CrimeData.get(level);
        CitySites.City best = null;
        double bd = Double.MAX_VALUE;
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            if (!c.town()) continue;
            if (crime.totalJailTicks(owner, LawAuthority.atCity(level, c)) > 0) continue;
            // This is horizontal distance, because the mob's own Y stands in for the town's.
            double d = mob.m_20275_(c.cx(), mob.m_20186_(), c.cz());
            if (d < bd) { bd = d; best = c; }
        }
        return best;
    }
}

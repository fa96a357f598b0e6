package com.alvidor.entity.siege;

import com.alvidor.entity.KenshiMobBase;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Entry points for player raid convoys: outbound and return marches, recall,
 * and lookups of the active march or squad.
 */
public final class RaidMarchSim {
    private RaidMarchSim() {}

    /**
     * Launch a raid convoy: spawn the march entity for the outbound leg of
     * {@code origin -> cityCenter}, without capture intent.
     */
    public static RaidMarchEntity startOutbound(ServerLevel level, UUID owner, String cityName,
                                                List<KenshiMobBase> troops, BlockPos origin,
                                                BlockPos cityCenter, int cityRadius,
                                                List<CatapultTier> tiers, int turretCount,
                                                UUID squadId) {
        // This overload always launches without capture intent.
        return startOutbound(level, owner, cityName, troops, origin, cityCenter,
                cityRadius, tiers, turretCount, squadId, false);
    }

    /**
     * Launch a raid convoy with an explicit capture intent, which is stored on
     * the spawned march.
     */
    public static RaidMarchEntity startOutbound(ServerLevel level, UUID owner, String cityName,
                                                List<KenshiMobBase> troops, BlockPos origin,
                                                BlockPos cityCenter, int cityRadius,
                                                List<CatapultTier> tiers, int turretCount,
                                                UUID squadId, boolean capture) {
        RaidMarchEntity march = RaidMarchEntity.spawnOutbound(level, owner, cityName, troops,
                origin, cityCenter, cityRadius, tiers, turretCount, squadId);
        // Set after the march has spawned, so spawning itself never sees the capture flag.
        march.captureIntent = capture;
        return march;
    }

    /** Launch the returning march carrying the survivors back to the origin. */
    public static RaidMarchEntity startReturn(ServerLevel level, UUID owner, String cityName,
                                              BlockPos from, BlockPos originPos,
                                              List<KenshiMobBase> survivors, boolean slow,
                                              @Nullable UUID squadId) {
        return RaidMarchEntity.spawnReturning(level, owner, cityName, survivors, from, originPos,
                slow, squadId);
    }

    /**
     * Recall a player's raid: an OUTBOUND march is turned back home; otherwise
     * falls through to SiegeRetreat's recall of a raid at an operation.
     */
    public static boolean recall(ServerLevel level, UUID owner) {
        RaidMarchEntity marching = findMarch(level, owner);
        // Only an OUTBOUND march is turned back; a march in any other phase falls through to
        // SiegeRetreat's recall.
        if (marching != null && marching.phase == RaidMarchEntity.Phase.OUTBOUND) {
            marching.redirectHome(level);
            return true;
        }
        return SiegeRetreat.recallPlayerRaid(level, owner);
    }

    /** Find the live march of an owner. */
    public static RaidMarchEntity findMarch(ServerLevel level, UUID owner) {
        return RaidMarchEntity.byOwner(owner);
    }

    /**
     * A target is busy if a march is heading to within 32 blocks of it, or an
     * operation is already established there.
     */
    public static boolean isTargetBusy(ServerLevel level, BlockPos target) {
        // Any march heading within 32 blocks of the target counts, whoever owns it.
        if (RaidMarchEntity.anyMarchingTo(target, 32d)) return true;
        return SiegeDirector.operationAt(level, target) != null;
    }

    /**
     * The squad id of an owner's raid in flight: from the active march first,
     * else from an operation's raid squad. Null when nothing is in flight.
     */
    @Nullable
    public static java.util.UUID activeRaidSquadId(ServerLevel level, UUID owner) {
        RaidMarchEntity march = findMarch(level, owner);
        // When a march exists its squadId is returned even if null, and the operation is not
        // consulted.
        if (march != null) return march.squadId;
        SiegeDirector.Operation op = SiegeDirector.operationOf(level, owner);
        return op != null ? op.raidSquadId : null;
    }
}

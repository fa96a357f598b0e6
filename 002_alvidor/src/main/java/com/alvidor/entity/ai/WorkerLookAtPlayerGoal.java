package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;

/**
 * Variant of vanilla {@link LookAtPlayerGoal} that does not turn to face players while the mob
 * belongs to a CITY squad with the WORK role, or while the nearest player is sneaking and the mob
 * has no target. Otherwise it behaves like the vanilla goal.
 */
public class WorkerLookAtPlayerGoal extends LookAtPlayerGoal {

    private final KenshiMobBase mob;

    public WorkerLookAtPlayerGoal(KenshiMobBase mob, float lookDistance) {
        super(mob, Player.class, lookDistance);
        this.mob = mob;
    }

    @Override
    public boolean m_8036_() {
        // Checked on start and continue alike, so an ongoing look breaks off once the mob becomes
        // a busy worker or the player sneaks.
        return super.m_8036_() && !isBusyWorker() && !sneakingUnseen();
    }

    @Override
    public boolean m_8045_() {
        return super.m_8045_() && !isBusyWorker() && !sneakingUnseen();
    }

    private boolean isBusyWorker() {
        // Squad data is only read on the server; elsewhere the mob never counts as busy.
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        UUID owner = mob.getOwnerUUID().orElse(null);
        UUID squadId = mob.getSquadId().orElse(null);
        // A mob with no owner or squad is never a busy worker.
        if (owner == null || squadId == null) return false;
        // The squad may no longer exist for this id, which counts as not busy.
        Squad squad = PlayerSquadData.get(sl).findSquad(owner, squadId);
        return squad != null
                && squad.getCategory() == Squad.Category.CITY
                && squad.getCityRole() == Squad.CityRole.WORK;
    }

    /**
     * True when the mob has no target and the nearest player within 16 blocks is sneaking.
     * A mob with a target never counts as unseeing; combat state owns the look direction.
     */
    private boolean sneakingUnseen() {
        if (mob.m_5448_() != null) return false;
        // Only the single nearest player counts: if a non-sneaking player is nearer, the look is
        // allowed even with a sneaking one farther off.
        Player player = mob.m_9236_().m_45930_(mob, 16.0D);
        return player != null && player.m_6144_();
    }
}

package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;

/**
 * Look-at-player that is disabled for a busy {@code CITY}/{@code WORK} worker, so
 * its head does not stay turned on a player while it works. Other mobs keep the
 * vanilla look-at-player behaviour.
 *
 * Also yields while the nearest player within 16 blocks is sneaking, as long as
 * the mob has no target.
 */
public class WorkerLookAtPlayerGoal extends LookAtPlayerGoal {

    private final KenshiMobBase mob;

    public WorkerLookAtPlayerGoal(KenshiMobBase mob, float lookDistance) {
        super(mob, Player.class, lookDistance);
        this.mob = mob;
    }

    /** True if this goal may run: a vanilla look-at, never on a WORK worker. */
    @Override
    public boolean m_8036_() {
        // Both checks run after the vanilla test and again in m_8045_, so a look already under way
        // stops once the worker becomes busy or a nearby player starts sneaking.
        return super.m_8036_() && !isBusyWorker() && !sneakingUnseen();
    }

    /** Keeps running only while the super keeps it and it remains allowed. */
    @Override
    public boolean m_8045_() {
        return super.m_8045_() && !isBusyWorker() && !sneakingUnseen();
    }

    /**
     * Is this mob in an owned squad of category {@code CITY} with city role
     * {@code WORK}?
     */
    private boolean isBusyWorker() {
        // Off a server level no squad data is read, and the mob counts as not busy.
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        UUID owner = mob.getOwnerUUID().orElse(null);
        UUID squadId = mob.getSquadId().orElse(null);
        // A mob missing either its owner or its squad id is never a busy worker.
        if (owner == null || squadId == null) return false;
        Squad s = PlayerSquadData.get(sl)
                .findSquad(owner, squadId);
        return s != null && s.getCategory() == Squad.Category.CITY
                && s.getCityRole() == Squad.CityRole.WORK;
    }

    /**
     * Is the nearest player within 16 blocks sneaking while this mob has no target?
     * Never applies while the mob is fighting.
     */
    private boolean sneakingUnseen() {
        if (mob.m_5448_() != null) return false;
        // The 16-block radius is fixed and does not depend on lookDistance.
        Player p = mob.m_9236_().m_45930_(mob, 16.0);
        return p != null && p.m_6144_();
    }
}

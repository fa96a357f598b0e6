/*
 * On the server, when a CombatMobEntity that is also a Mob leaves the level, this removes it from
 * its team in KenshiTeamRegistry. That way the registry does not keep members that are gone.
 */
package com.alvidor.combat.blood;

import com.alvidor.AlviDor;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiTeamRegistry;

import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CombatBloodHandler {

    private CombatBloodHandler() {}

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof CombatMobEntity cme)) return;
        if (!(event.getEntity() instanceof Mob mob)) return;

        int teamId = cme.getTeamId();
        // Team id 0 is skipped, with no registry lookup and no log.
        if (teamId == 0) return;

        AlviDor.LOGGER.debug("[CombatBlood] {} left level — removing from team {}",
                mob.m_7755_().getString(), teamId);

        KenshiTeamRegistry teamReg = KenshiTeamRegistry.get(mob.m_9236_());
        teamReg.remove(teamId, mob);
    }
}

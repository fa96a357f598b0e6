package com.alvidor.combat.blood;

import com.alvidor.AlviDor;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiTeamRegistry;

import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Combat cleanup hooks: removes combat mobs from their team registry when they
 * leave the level.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CombatBloodHandler {

    private CombatBloodHandler() {}

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Team registry changes happen only on the server; client leave events are ignored.
        if (event.getLevel().m_5776_()) return;
        // Only combat mobs join teams, so only they need removing.
        if (event.getEntity() instanceof CombatMobEntity cme
                && event.getEntity() instanceof Mob mob) {
            int teamId = cme.getTeamId();
            // A team id of 0 is skipped, so no removal is attempted.
            if (teamId != 0) {
                AlviDor.LOGGER.debug("[CombatBlood] {} left level — removing from team {}",
                        mob.m_7755_().getString(), teamId);
                // The registry is looked up through the mob's own level.
                KenshiTeamRegistry.get(mob.m_9236_()).remove(teamId, mob);
            }
        }
    }

}

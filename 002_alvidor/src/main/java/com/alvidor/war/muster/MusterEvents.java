package com.alvidor.war.muster;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.war.Meet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Возврат груза набора: то, что осталось в слотах багажа окна сбора, при выходе
 * или смерти игрока возвращается в его инвентарь. Закрытие окна
 * ({@link MusterMenu#m_6877_}) тоже зовёт {@code returnCargo}. Повторный возврат
 * безвреден (слоты уже пусты).
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MusterEvents {

    /**
     * Holds only static event handlers.
     */
    private MusterEvents() {
    }

    /** Выход игрока: вернуть груз из незакрытого окна сбора. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out with the window still open skips the normal close, so the baggage is
        // returned here.
        if (event.getEntity() instanceof ServerPlayer sp
                && sp.f_36096_ instanceof MusterMenu menu) {
            menu.returnCargo(sp);
        }
    }

    /**
     * Смерть игрока с открытым окном сбора возвращает груз; смерть моба
     * передаётся в {@link Meet}.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp
                && sp.f_36096_ instanceof MusterMenu menu) {
            menu.returnCargo(sp);
        }
        // This runs independently of the player check above. Only mobs on a server level are
        // passed to Meet.
        if (event.getEntity() instanceof KenshiMobBase mob
                && mob.m_9236_() instanceof ServerLevel sl) {
            Meet.died(sl.m_7654_().m_129783_(), mob);
        }
    }
}

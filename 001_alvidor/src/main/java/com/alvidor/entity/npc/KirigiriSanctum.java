package com.alvidor.entity.npc;

import com.alvidor.entity.KenshiMobBase;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Святилище Киригири.
 *
 * <p>Пока Киригири жив, игрок, сломавший или поставивший блок в 22 блоках
 * от него, становится его целью.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KirigiriSanctum {
    private KirigiriSanctum() {}

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Only server-side breaks by a real player provoke him.
        if (!(event.getPlayer() instanceof ServerPlayer sp)) return;
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        provoke(sl, sp, event.getPos());
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        provoke(sl, sp, event.getPos());
    }

    /** Если Киригири жив и блок тронут в пределах SANCTUM от него, он нападает на нарушителя. */
    private static void provoke(ServerLevel level, ServerPlayer culprit, BlockPos pos) {
        Kirigiri.KirigiriData data = Kirigiri.KirigiriData.get(level);
        // Nothing happens once he is dead or was never spawned.
        if (data.mobId == null || data.dead) return;   // некому защищать

        if (!(level.m_8791_(data.mobId) instanceof KenshiMobBase him) || !him.m_6084_()) return;
        // Только вблизи Киригири.
        if (him.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)
                > (long) Kirigiri.SANCTUM * Kirigiri.SANCTUM) return;

        // Уже преследует этого игрока.
        if (him.m_5448_() == culprit) return;
        // The block event is never cancelled, so the change still happens.
        him.m_6710_(culprit);
        him.say(Component.m_237115_("alvidor.speech.kirigiri.dont_touch"));
    }
}

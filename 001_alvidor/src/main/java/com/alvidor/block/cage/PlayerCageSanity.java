package com.alvidor.block.cage;

import com.alvidor.AlviDor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Страховка от ложных меток пленника. Раз в 2 секунды проверяем, есть ли рядом
 * клетка с этим игроком, и если клетки нет — снимаем метку и пишем в лог имя игрока.
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class PlayerCageSanity {

    /** Проверяем раз в 2 секунды. */
    private static final int CHECK_TICKS = 40;

    private PlayerCageSanity() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        // Only the END phase on the server is handled, so a client never clears the mark.
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.player instanceof ServerPlayer sp)) return;
        // не каждый тик: смещение по id разносит проверки игроков по разным тикам
        if (((sp.f_19797_ + sp.m_19879_()) % CHECK_TICKS) != 0) return;
        // Only marked players go on to the block scan below.
        if (!CageBlockEntity.isImprisoned(sp)) return;
        if (!inRealCage(sp)) {
            AlviDor.LOGGER.warn("[клетка] игрок {} числился пленником, но клетки рядом нет — снимаем метку",
                    sp.m_36316_().getName());
            CageBlockEntity.clearImprisoned(sp);
        }
    }

    /** Есть ли в кубе 3×3×3 вокруг игрока клетка, где он числится пленником? */
    public static boolean inRealCage(ServerPlayer sp) {
        // The scan covers 27 positions centred on the player. A cage holding this player more than
        // one block away counts as absent, and the mark is cleared.
        var me = sp.m_20183_();
        for (BlockPos p : BlockPos.m_121940_(
                me.m_7918_(-1, -1, -1), me.m_7918_(1, 1, 1))) {
            BlockEntity be = sp.m_284548_().m_7702_(p);
            if (be instanceof CageBlockEntity cage
                    && sp.m_20148_().equals(cage.prisonerUuid())) {
                return true;
            }
        }
        return false;
    }

    /** Для команды отладки: принудительно снять метку, если клеток рядом нет. */
    public static boolean fixNow(ServerPlayer sp) {
        // Returns false both when there is no mark and when a matching cage is nearby. It returns
        // true only after the mark was actually cleared.
        if (!CageBlockEntity.isImprisoned(sp)) return false;
        if (inRealCage(sp)) return false;
        AlviDor.LOGGER.warn("[клетка] {}: ложная метка плена снята командой",
                sp.m_36316_().getName());
        CageBlockEntity.clearImprisoned(sp);
        return true;
    }
}

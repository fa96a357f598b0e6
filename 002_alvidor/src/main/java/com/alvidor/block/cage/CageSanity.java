package com.alvidor.block.cage;

import com.alvidor.AlviDor;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiMobBase;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;

/**
 * Страховка от ложной метки пленника: снимает метку, если рядом нет клетки,
 * которая держит это существо, и выводит игроков из чужих клеток.
 */
public final class CageSanity {
    /**
     * Check period in ticks. Each player gets its own phase, so the work is spread across ticks
     * rather than all players being checked on the same tick.
     */
    public static final int CHECK_TICKS = 40;

    private CageSanity() {}

    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Adding the entity id offsets the phase. For example, tick count 37 with id 3 gives 40 %
        // 40 = 0, so this player is checked now and again every 40 ticks.
        if ((player.f_19797_ + player.m_19879_()) % CHECK_TICKS != 0) {
            return;
        }
        ejectFromForeignCage(player);
        // Ejecting runs first. The mark is cleared only when no adjacent cage names this player as
        // its prisoner.
        if (CageBlockEntity.isImprisoned(player) && !inRealCage(player)) {
            AlviDor.LOGGER.warn(
                    "[клетка] игрок {} числился пленником, но клетки рядом нет — снимаем метку",
                    player.m_36316_().getName());
            CageBlockEntity.clearImprisoned(player);
        }
    }

    /**
     * Игрок стоит в стенной клетке (или прямо над ней), которая держит не его, —
     * выводим наружу.
     */
    static void ejectFromForeignCage(ServerPlayer player) {
        // креатив и наблюдатель ходят где хотят
        if (player.m_7500_() || player.m_5833_()) {
            return;
        }
        BlockPos feet = player.m_20183_();
        for (BlockPos at : new BlockPos[]{feet, feet.m_7495_()}) {
            // The feet block is tried first, then the block below. Non-walled cages are skipped.
            if (!(player.m_284548_().m_8055_(at).m_60734_() instanceof CageBlock cage) || !cage.kind.walled()) {
                continue;
            }
            if (player.m_284548_().m_7702_(at) instanceof CageBlockEntity self
                    && !player.m_20148_().equals(self.prisonerUuid())) {
                AlviDor.LOGGER.warn("[клетка] {} стоял в клетке {}, которая его не держит - вывели наружу",
                        player.m_36316_().getName(), at.m_123344_());
                self.ejectStranger(player);
            }
            // The first walled cage found ends the search, even when it holds this player, so the
            // block below is not checked.
            return;
        }
    }

    /** Есть ли вплотную клетка, которая держит это существо. На клиенте не проверяем. */
    public static boolean inRealCage(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            // On the client the answer is always true, so a client-side check never treats a mark
            // as false.
            return true;
        }
        BlockPos centre = entity.m_20183_();
        // A 3×3×3 cube, 27 positions including the entity's own block.
        for (BlockPos p : BlockPos.m_121940_(centre.m_7918_(-1, -1, -1), centre.m_7918_(1, 1, 1))) {
            if (level.m_7702_(p) instanceof CageBlockEntity cage && entity.m_20148_().equals(cage.prisonerUuid())) {
                return true;
            }
        }
        return false;
    }

    /** Сводка по ложной метке пленника — в лог, с именем и точкой, чтобы ловить источник. */
    private static void logFalseCaptive(KenshiMobBase mob) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        BlockPos centre = mob.m_20183_();
        String nearest = "нет в 6 бл.";
        double best = Double.MAX_VALUE;
        // A 13×7×13 box. d is compared squared, and the square root is taken only for the log
        // text.
        for (BlockPos p : BlockPos.m_121940_(centre.m_7918_(-6, -3, -6), centre.m_7918_(6, 3, 6))) {
            if (level.m_7702_(p) instanceof CageBlockEntity cage) {
                double d = p.m_123331_(centre);
                if (d < best) {
                    best = d;
                    UUID owner = cage.prisonerUuid();
                    nearest = String.format(Locale.ROOT, "%d,%d,%d в %.1f бл., держит %s",
                            p.m_123341_(), p.m_123342_(), p.m_123343_(), Math.sqrt(d),
                            owner == null ? "никого" : owner.equals(mob.m_20148_()) ? "ЕГО" : owner.toString().substring(0, 8));
                }
            }
        }
        AlviDor.LOGGER.warn(
                "[клетка] {} числился пленником, но клетки рядом нет — отпускаем (у {} {} {}; ближняя клетка {}; несут {}; верхом {}; хозяин {}; фракция {})",
                mob.m_7755_().getString(), centre.m_123341_(), centre.m_123342_(), centre.m_123343_(),
                nearest, mob.getCarrierId() >= 0, mob.m_20202_() != null,
                mob.getOwnerUUID().isPresent(), mob.getFactionId());
    }

    /**
     * Немедленная проверка игрока. Возвращает, была ли снята ложная метка плена.
     */
    public static boolean fixNow(ServerPlayer player) {
        if (CageBlockEntity.isImprisoned(player) && !inRealCage(player)) {
            AlviDor.LOGGER.warn("[клетка] {}: ложная метка плена снята командой", player.m_36316_().getName());
            CageBlockEntity.clearImprisoned(player);
            return true;
        }
        return false;
    }

    /**
     * Ложный пленник: снимаем метку плена и возвращаем AI, приостановленный клеткой.
     */
    public static void releaseFalseCaptive(KenshiMobBase mob) {
        logFalseCaptive(mob); // до сброса — точка и фракция нужны в логе
        mob.setImprisoned(false);
        // -1 is written together with clearing the mark and resuming the AI.
        mob.captive.since = -1L;
        mob.resumeAi(AiSuspension.Reason.CAGED);
    }
}

package com.alvidor.entity.npc.trader;

import com.alvidor.block.door.SlidingDoor;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.siege.SiegeRole;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Якорь «торговец стоит на своём прилавке».
 *
 * Механика: раз в {@value #SNAP_INTERVAL} тиков ставим торговца на его {@code guardPost}
 * (центр блока) и гасим накопленную скорость. Переопределения якоря:
 *  - ударили → {@link #disturb}: отпускает на {@link #DISTURBED_TICKS} тиков, потом вернётся;
 *  - держит живую цель → не трогаем;
 *  - есть роль осады → не трогаем;
 *  - оглушён/лежит/несут/на медкойке → не трогаем.
 *
 * Двери: раз в {@value #DOOR_CHECK_INTERVAL} тиков торговец отпирает
 * свою {@code traderDoor} и открывает её.
 */
public final class TraderAnchor {

    /** Сколько тиков после удара торговец не возвращается к прилавку. */
    private static final int DISTURBED_TICKS = 20 * 60;
    /** Как часто проверяем/открываем свою дверь. */
    private static final int DOOR_CHECK_INTERVAL = 40;
    /** Дальше стольких блоков² от прилавка — ставим якорь обратно. */
    private static final double SNAP_DIST_SQ = 0.35 * 0.35;
    /** Интервал, с которым ставим/подправляем позицию (тик). */
    private static final int SNAP_INTERVAL = 100;
    /** Дальше стольких блоков² от торговца цель сбрасывается. */
    private static final double FAR_TARGET_SQ = 16.0 * 16.0;

    private TraderAnchor() {}

    /** Удар по торговцу: отпускает его с прилавка на {@link #DISTURBED_TICKS} тиков. */
    public static void disturb(KenshiMobBase trader) {
        if (trader.brain().role() != BehaviorRole.TRADER) return;
        // Absolute deadline in the trader's tick counter: 20 * 60 = 1200 ticks, one minute at 20
        // ticks per second. A new hit restarts the window from the current tick and does not add
        // to what is left.
        trader.traderDisturbedUntil = trader.f_19797_ + DISTURBED_TICKS;
    }

    /** Тик из {@code aiStep}: держим торговца на посту, пока не разбужен. */
    public static void tick(KenshiMobBase trader) {
        if (trader.brain().role() != BehaviorRole.TRADER) return;
        if (!(trader.m_9236_() instanceof ServerLevel level)) return;
        long guard = trader.brain().guardPost();
        // A post of 0 means "no post". describe() reads 0 the same way.
        if (guard == 0L) return; // без точки стоять не на чем

        // Дальнюю цель после окончания «разбуженности» сбрасываем — за ней с прилавка не уходим.
        LivingEntity tgt = trader.m_5448_();
        // The target is dropped only once the disturbed window is over and it is more than 16
        // blocks away. Squared distances are compared, so the limit is 256.
        if (tgt != null && tgt.m_6084_() && trader.m_20280_(tgt) > FAR_TARGET_SQ
                && trader.f_19797_ >= trader.traderDisturbedUntil) {
            trader.m_6710_(null);
        }

        // Разбужен или держит живую цель — якорь не держит.
        if (trader.f_19797_ < trader.traderDisturbedUntil
                || (trader.m_5448_() != null && trader.m_5448_().m_6084_())) return;
        // В осадной роли якорь не держит.
        if (trader.siege().role() != SiegeRole.NONE) return;
        // These states override the anchor, the same as a live target or a siege role. describe()
        // checks them in the same order.
        if (trader.isDown() || trader.m_20159_() || trader.medRestBed != null) return; // лежит/несут/медкоечка
        // Snap happens every 100 ticks (5 s). tickDoor repeats the % 40 test, so the call in this
        // branch only acts on multiples of 200. The else branch covers the other multiples of 40,
        // so the door is still handled every 40 ticks while anchored.
        if ((trader.f_19797_ % SNAP_INTERVAL) == 0) {
            BlockPos create = BlockPos.m_122022_(guard);
            // Target is the centre of the post block horizontally and the block's bottom face
            // vertically.
            double tx = create.m_123341_() + 0.5, ty = create.m_123342_(), tz = create.m_123343_() + 0.5;
            // Within 0.35 blocks (0.1225 squared) the position is left alone, so a trader already
            // at the counter is not re-placed every cycle.
            if (trader.m_20275_(tx, ty, tz) > SNAP_DIST_SQ) {
                trader.m_6021_(tx, ty, tz);
                trader.m_20256_(Vec3.f_82478_); // снимаем накопленную инерцию, чтобы не отъехал обратно
            }
            tickDoor(trader, level);
        } else if ((trader.f_19797_ % DOOR_CHECK_INTERVAL) == 0) {
            tickDoor(trader, level);
        }
    }

    /**
     * Отладочное описание: где прилавок и почему торговец на нём или нет.
     * Null, если это не TRADER.
     */
    @Nullable
    public static String describe(KenshiMobBase trader) {
        if (trader.brain().role() != BehaviorRole.TRADER) return null;
        long guard = trader.brain().guardPost();
        String post;
        if (guard == 0L) {
            post = "прилавка нет";
        } else {
            BlockPos p = BlockPos.m_122022_(guard);
            double dist = Math.sqrt(trader.m_20238_(Vec3.m_82539_(p)));
            post = p.m_123344_() + String.format(Locale.ROOT, " (%.1f бл.)", dist);
        }
        LivingEntity tgt = trader.m_5448_();
        String state;
        if (guard == 0L) {
            state = "нет точки - якорь не держит (бродячий/караванный)";
        } else if (trader.f_19797_ < trader.traderDisturbedUntil) {
            // Integer division rounds down, e.g. 1199 ticks left shows as 59 s.
            state = "разбужен ударом ещё " + ((trader.traderDisturbedUntil - trader.f_19797_) / 20) + " с";
        } else if (tgt != null && tgt.m_6084_()) {
            state = "держит цель " + tgt.m_7755_().getString();
        } else if (trader.siege().role() != SiegeRole.NONE) {
            state = "роль осады " + trader.siege().role();
        } else if (trader.isDown() || trader.m_20159_() || trader.medRestBed != null) {
            state = "лежит/несут/лечится";
        } else {
            state = "якорь вернёт на точку (раз в 5 с)";
        }
        // Считает ли PatrolSim этого торговца владельцем его слота.
        boolean canon = trader.m_9236_() instanceof ServerLevel sl
                && trader.m_20148_().equals(PatrolSim.get(sl).slotOwner(trader.brain().guardHome(), trader.brain().guardSlot()));
        return "торговец: дом " + (trader.brain().guardHome().isEmpty() ? "нет" : trader.brain().guardHome())
                + ", место " + trader.brain().guardSlot() + (canon ? "" : " (город считает хозяином места ДРУГОГО)")
                + ", прилавок " + post + ", обоз "
                + (trader.brain().followsAgent() ? "да" : "нет") + "; " + state;
    }

    private static void tickDoor(KenshiMobBase trader, ServerLevel level) {
        if ((trader.f_19797_ % DOOR_CHECK_INTERVAL) != 0 || trader.traderDoor == null) return;
        if (level.m_8055_(trader.traderDoor).m_60734_() instanceof SlidingDoor door) {
            // Unlock comes before the toggle so that the door is unlocked when mobToggle opens it.
            door.npcSetLocked(level, trader.traderDoor, false); // своя дверь — отпирает всегда
            door.mobToggle(level, trader.traderDoor, true); // и открывает
        }
    }
}

package com.alvidor.entity.projectile;

import com.alvidor.AlviDor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Уборщица болтов. Два правила:
 *  1) «протухший» болт при загрузке мира просто не пускаем
 *     в мир (EntityJoinLevel отменяем);
 *  2) периодически дочищаем протухшие болты, уже находящиеся в мире.
 * Плюс clearAll — удаление всех болтов.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BoltJanitor {

    public static final int SWEEP_INTERVAL = 1200; // ~60 с

    private BoltJanitor() {}

    /**
     * Static, so it is shared across all levels and reset only when sweep logs.
     */
    private static int rejectedOnLoad = 0;

    // --- (1) не даём протухшему болту появиться на загрузке ------------------

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client-side joins pass untouched; rejection happens only on the server.
        if (event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof BallistaBoltEntity bolt && bolt.expired()) {
            // A cancelled bolt never enters the level, so sweep never sees it.
            event.setCanceled(true);
            rejectedOnLoad++;
        }
    }

    // --- (2) периодическая чистка -------------------------------------------

    public static void sweep(ServerLevel level) {
        int removed = discardWhere(level, true);                 // только expired
        // A nonzero rejectedOnLoad alone also triggers the log, credited to whichever level sweeps
        // first.
        if (removed > 0 || rejectedOnLoad > 0) {
            AlviDor.LOGGER.info("[BoltJanitor] {}: убрано истёкших болтов {}, "
                            + "не пущено при загрузке {}",
                    level.m_46472_().m_135782_(), removed, rejectedOnLoad);
            rejectedOnLoad = 0;
        }
    }

    /** Удалить все болты в мире (включая ещё летящие). */
    public static int clearAll(ServerLevel level) {
        return discardWhere(level, false);
    }

    private static int discardWhere(ServerLevel level, boolean onlyExpired) {
        // Bolts are collected first and discarded afterwards, so the entity iteration is not
        // modified while it runs.
        List<BallistaBoltEntity> doomed = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            // Bolts already removed are skipped so they are not counted again.
            if (e instanceof BallistaBoltEntity b && !b.m_213877_()
                    && (!onlyExpired || b.expired())) {
                doomed.add(b);
            }
        }
        for (BallistaBoltEntity b : doomed) b.m_146870_();
        return doomed.size();
    }
}

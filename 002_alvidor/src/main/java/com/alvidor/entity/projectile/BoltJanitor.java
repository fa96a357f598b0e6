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
 * Уборщик истёкших болтов-гарпунов: не пускает их в мир при загрузке
 * и периодически удаляет из уровня.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BoltJanitor {
    private BoltJanitor() {}

    /** Интервал периодической чистки, тиков. */
    public static final int SWEEP_INTERVAL = 1200;

    /** Сколько истёкших болтов не пущено в мир при загрузке с прошлой записи в лог. */
    private static int rejectedOnLoad;

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only the server side filters and counts.
        if (event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof HarpoonEntity proj && proj.expired()) {
            // A cancelled join never enters the level, so nothing about this bolt is sent to
            // clients.
            event.setCanceled(true); // не пускаем в мир — клиенты о нём не узнают
            rejectedOnLoad++;
        }
    }

    /** Свод чистки тихий штатно; лог только если было что убирать. */
    public static void sweep(ServerLevel level) {
        int swept = discardWhere(level, true);
        if (swept > 0 || rejectedOnLoad > 0) {
            AlviDor.LOGGER.info("[BoltJanitor] {}: убрано истёкших болтов {}, не пущено при загрузке {}",
                    level.m_46472_().m_135782_(), swept, rejectedOnLoad);
            // The counter is static and shared by all levels. The number logged under one level's
            // name can include rejections made while other levels loaded. After a log line it
            // starts again from zero.
            rejectedOnLoad = 0;
        }
    }

    /** Убирает все болты в уровне, истёкшие или нет. */
    public static int clearAll(ServerLevel level) {
        return discardWhere(level, false);
    }

    /** @param onlyExpired true — только истёкшие; false — все болты уровня. */
    private static int discardWhere(ServerLevel level, boolean onlyExpired) {
        // Собираем список до удалений, чтобы не менять коллекцию во время обхода.
        List<HarpoonEntity> doomed = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            // Bolts already marked removed are skipped, so they are neither discarded twice nor
            // counted.
            if (e instanceof HarpoonEntity h && !h.m_213877_()
                    && (!onlyExpired || h.expired())) {
                doomed.add(h);
            }
        }
        for (HarpoonEntity h : doomed) {
            h.m_146870_();
        }
        return doomed.size();
    }
}

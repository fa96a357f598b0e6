package com.alvidor.entity.ai.path;

@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "alvidor")
public final class JumpCacheEvents { private JumpCacheEvents() {}

    // Каталоги прыжков строим заранее, при старте сервера.
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onStarted(net.minecraftforge.event.server.ServerStartedEvent e) { JumpCatalogue.prewarm(); }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onBreak(net.minecraftforge.event.level.BlockEvent.BreakEvent e) {
        // The edit is passed on only when m_5776_() is false. The cache state is static, so one
        // call covers every catalogue.
        if (!e.getLevel().m_5776_()) JumpCache.invalidate(e.getPos().m_123341_(), e.getPos().m_123342_(), e.getPos().m_123343_()); }

    /** Поставленный блок тоже меняет, куда можно прыгнуть. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onPlace(net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent e) {
        if (!e.getLevel().m_5776_()) JumpCache.invalidate(e.getPos().m_123341_(), e.getPos().m_123342_(), e.getPos().m_123343_()); }

    /** Взрыв: одна инвалидация на каждый задетый блок. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onExplode(net.minecraftforge.event.level.ExplosionEvent.Detonate e) {
        if (e.getLevel().m_5776_()) return;
        java.util.HashSet<Long> seen = new java.util.HashSet<>();
        for (var p : e.getAffectedBlocks()) {
            // Each distinct block makes one invalidation centred on itself, so chunks near any
            // destroyed block are marked, not only those near the first block seen in a cube.
            long k = net.minecraft.core.BlockPos.m_121882_(p.m_123341_(), p.m_123342_(), p.m_123343_());
            if (seen.add(k)) JumpCache.invalidate(p.m_123341_(), p.m_123342_(), p.m_123343_());
        }
    }
}

package com.alvidor.block;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Al romper un tronco, un tick después se recorre la copa de hojas conectada (BFS acotado
 * a |d|≤10 y a 600 hojas). Si ninguna hoja toca un sólido ajeno al árbol, las hojas
 * persistentes pasan a no persistentes con distancia 7 y se les programa un tick para que
 * decaigan. Si se sale del límite, de chunks cargados o hay un sólido que la sostenga, no
 * se toca nada.
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class ChoppedCrownDecay {

    /**
     * Crowns with more than 600 leaves are left alone.
     */
    private static final int MAX_LEAVES = 600;
    /**
     * Maximum per-axis distance from the broken log; a leaf beyond it aborts the whole release.
     */
    private static final int MAX_R = 10;

    private ChoppedCrownDecay() {}

    /** BreakEvent = antes de borrar: getState() es el log que ya no va a estar. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!event.getState().m_204336_(BlockTags.f_13106_)) return;
        // Immutable copy, because the position is captured by a task that runs a tick later.
        BlockPos origin = event.getPos().m_7949_();
        // Runs on the next server tick, after the break has actually removed the log.
        level.m_7654_().m_6937_(new TickTask(
                level.m_7654_().m_129921_() + 1, () -> release(level, origin)));
    }

    /** Evalúa la copa DESPUÉS de que el tronco se haya roto. */
    public static void release(ServerLevel level, BlockPos origin) {
        if (level.m_8055_(origin).m_204336_(BlockTags.f_13106_)) return; // sigue habiendo un log
        List<BlockPos> crown = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // The search starts from the six neighbours of the removed log.
        for (Direction d : Direction.values()) queue.add(origin.m_121945_(d));
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            if (!seen.add(p)) continue;
            // Any leaf out of range aborts without changes. The crown is only modified after the
            // whole search succeeds.
            if (Math.abs(p.m_123341_() - origin.m_123341_()) > MAX_R
                    || Math.abs(p.m_123342_() - origin.m_123342_()) > MAX_R
                    || Math.abs(p.m_123343_() - origin.m_123343_()) > MAX_R) return;
            if (!level.m_46749_(p)) return; // copa fuera de chunks cargados: no tocar
            BlockState st = level.m_8055_(p);
            if (!st.m_204336_(BlockTags.f_13035_)) continue;
            if (!(st.m_60734_() instanceof LeavesBlock)) continue;
            crown.add(p);
            // Checked after adding, so the 601st leaf aborts.
            if (crown.size() > MAX_LEAVES) return;
            for (Direction d : Direction.values()) {
                BlockPos n = p.m_121945_(d);
                BlockState ns = level.m_8055_(n);
                // The removed log, air, leaves and any log (even another tree's) do not hold the
                // crown. Only leaves are queued. Non-solid other blocks are ignored.
                if (n.equals(origin) || ns.m_60795_()
                        || ns.m_204336_(BlockTags.f_13035_) || ns.m_204336_(BlockTags.f_13106_)) {
                    if (ns.m_204336_(BlockTags.f_13035_)) queue.add(n);
                } else if (ns.m_280555_()) return; // un sólido cualquiera sostiene las hojas
            }
        }
        // Reached only if no abort happened, so a crown is either fully released or left
        // untouched.
        for (BlockPos p : crown) {
            BlockState st = level.m_8055_(p);
            // Leaves without the persistent property, or already non-persistent, are skipped.
            if (!st.m_61138_(LeavesBlock.f_54419_)) continue;
            if (!st.m_61143_(LeavesBlock.f_54419_)) continue;
            // Persistent=false + distancia máxima, y un tick programado para que decaiga.
            level.m_7731_(p, st.m_61124_(LeavesBlock.f_54419_, false)
                    .m_61124_(LeavesBlock.f_54418_, 7), 2);
            // A random delay of 1 to 20 ticks (0–19 plus 1) spreads the updates out instead of
            // landing them all on one tick.
            level.m_186460_(p, st.m_60734_(), 1 + level.f_46441_.m_188503_(20));
        }
    }
}

package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.SquadAiConfig;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/**
 * Unified work-mind: chooses which {@link WorkCategory} a mob works on.
 *
 * <p>Each category's goal exposes a {@code peekDistSq} that reports the squared distance
 * to its nearest job, for example:
 * <ul>
 *   <li>{@link FurnaceWorkGoal#peekDistSq}</li>
 *   <li>{@link WorkbenchWorkGoal#peekDistSq}</li>
 *   <li>{@link FarmWorkGoal#peekDistSq}</li>
 * </ul>
 *
 * <p>{@link #categoryFor(KenshiMobBase)} returns the nearest allowed category for the mob,
 * keeping the current one while it still has work.
 *
 * <p>This class keeps the cache + recompute orchestration: the pick is cached on the mob
 * and only recomputed every {@value #RECALC_TICKS} ticks.
 */
public final class WorkMind {

    /** Recompute cadence in ticks. */
    private static final int RECALC_TICKS = 100;

    private WorkMind() {}

    /**
     * Returns the category the mob should work on right now, or {@code null} if nothing is
     * actionable. Caches across {@value #RECALC_TICKS}-tick windows.
     */
    @Nullable
    public static WorkCategory categoryFor(KenshiMobBase m) {
        recalc(m);
        return m.workCategory;
    }

    private static void recalc(KenshiMobBase m) {
        // The stamp is set before the level check, so even a non-server call waits a full window.
        // A pick made at tick 200 holds until tick 300.
        if (m.f_19797_ - m.workCategoryAt < RECALC_TICKS) return;
        m.workCategoryAt = m.f_19797_;
        // On a non-server level nothing is recomputed and the cached category stays as it was.
        if (!(m.m_9236_() instanceof ServerLevel sl)) return;

        // Current pick still actual? Keep it so we don't yank mid-quest.
        if (m.workCategory != null && allowed(m.workCategory, m, sl)
                && peek(m.workCategory, m, sl) < Double.MAX_VALUE) {
            return;
        }

        // Pick best by flat distance — farming included, no priority/personality layer.
        WorkCategory best = null;
        double bestD = Double.MAX_VALUE;
        for (WorkCategory c : WorkCategory.values()) {
            if (!allowed(c, m, sl)) continue;
            double d = peek(c, m, sl);
            // The strict < keeps the earlier category on a tie. A category reporting
            // Double.MAX_VALUE is never picked, so best stays null when none has work.
            if (d < bestD) {
                bestD = d;
                best = c;
            }
        }
        // May store null, which clears a stale pick. categoryFor then returns null until the next
        // window.
        m.workCategory = best;
    }

    /** Whether the mob's garrison config permits this category. */
    private static boolean allowed(WorkCategory c, KenshiMobBase m, ServerLevel sl) {
        return SquadAiConfig.isWorkGarrison(m, sl, c.toggle);
    }

    // Squared distance to the nearest job of this category; Double.MAX_VALUE means none.
    private static double peek(WorkCategory c, KenshiMobBase m, ServerLevel sl) {
        return switch (c) {
            case FARMING -> FarmWorkGoal.peekDistSq(m, sl);
            case MINING -> MachineWorkGoal.peekDistSq(m, sl);
            case REPAIR -> GarrisonRepairGoal.peekDistSq(m, sl);
            case SMELTING -> FurnaceWorkGoal.peekDistSq(m, sl);
            case CRAFTING -> WorkbenchWorkGoal.peekDistSq(m, sl);
            case TIDYING -> WorkTidyGoal.peekDistSq(m, sl);
            case SORTING -> SortWorkGoal.peekDistSq(m, sl);
            case BREEDING -> BreedAnimalsGoal.peekDistSq(m, sl);
        };
    }
}

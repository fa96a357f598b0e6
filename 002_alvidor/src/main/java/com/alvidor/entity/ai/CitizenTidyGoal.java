/*
 * Makes a citizen mob that carries more than two filled personal slots walk to a nearby container
 * with an empty slot and unload into it until only two are left. The start check runs its real
 * test once every 101 calls, and combat, being down, dialog or a pending retry time block it. The
 * tick pins a container through findChest, walks toward it, then moves one stack per tick. Finding
 * no container for 100 ticks, or failing to get closer for 100 ticks, sets retryAt 200 ticks
 * ahead. The continue check honours retryAt too, so the goal then stops and rests.
 */
package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class CitizenTidyGoal extends Goal {

    private static final int    NORMAL_SLOTS = 2;   // сколько своих предметов носить "как надо"
    private static final double REACH_SQ     = 6.25; // дистанция до сундука (~2.5 м)
    /**
     * Horizontal search half-width: 10 blocks each way gives a 21-block side, with a fixed ±3
     * vertical range.
     */
    private static final int    CHEST_R      = 10;
    /**
     * Also reused as the stall limit while walking: 100 ticks without getting closer to the pinned
     * container ends the trip.
     */
    private static final int NO_CHEST_GIVEUP   = 100;   // ~5 c простоя
    private static final long NO_CHEST_COOLDOWN = 200L;  // ~10 c паузы

    private final KenshiMobBase mob;
    /**
     * Container chosen for the current trip. Null means a new search on the next tick; it is
     * cleared on stop, on a stall, when the block is no longer a container, or when an unload pass
     * ends.
     */
    private @Nullable BlockPos chestPos;
    /**
     * Start checks left before the next real test; starting at 100 delays the first test by 100
     * calls.
     */
    private int cooldown  = 100;
    private int repath;
    private int noChestTicks = 0;  // тики подряд без сундука
    /** Closest squared distance to the pinned container so far on this trip. */
    private double bestDistance;
    /** Consecutive walking ticks without getting closer to the pinned container. */
    private int stuckTicks;
    /**
     * Game time before which neither check lets the goal run; 0 means no pause.
     */
    private long retryAt     = 0L;

    public CitizenTidyGoal(KenshiMobBase mob) {
        this.mob = mob;
        // Claims movement and looking, so other goals using these flags cannot run alongside.
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** Занято больше NORMAL_SLOTS слотов — есть лишнее, что стоит убрать в сундук. */
    private boolean hasExcess() { return hasExcess(mob); }

    /**
     * Counts the non-empty personal slots. For example, three filled stacks give 3 > 2, so true,
     * while two stacks or an empty inventory give false.
     */
    public static boolean hasExcess(com.alvidor.entity.KenshiMobBase mob) {
        net.minecraft.world.SimpleContainer inv = mob.getPersonalInventory();
        int filled = 0;
        for (int i = 0; i < inv.m_6643_(); i++)
            if (!inv.m_8020_(i).m_41619_()) filled++;
        return filled > NORMAL_SLOTS;
    }

    @Override
    public boolean m_8036_() {
        // Counts down to zero, then on the next call resets to 100 and evaluates, so the real test
        // runs on every 101st call.
        if (cooldown > 0) { cooldown--; return false; }
        cooldown = 100;
        if (!mob.isCitizen() || mob.isDown() || mob.isInDialog()) return false;
        if (mob.m_5448_() != null) return false;  // не убирается в бою
        // Only a server level is checked here; its game time is compared with retryAt.
        if (!(mob.m_9236_() instanceof ServerLevel sl) || sl.m_46467_() < retryAt) return false;
        return hasExcess();
    }

    @Override
    public boolean m_8045_() {
        // Same conditions as the start check, minus the cooldown and server-level cast, so a
        // running goal ends as soon as the excess is gone or a retry pause is set.
        return mob.isCitizen() && !mob.isDown() && !mob.isInDialog()
                && mob.m_5448_() == null && hasExcess()
                && mob.m_9236_().m_46467_() >= retryAt;
    }

    @Override
    public void m_8056_() { repath = 0; chestPos = null; noChestTicks = 0; }

    @Override
    public void m_8041_() {
        // Stops walking and uncrouches, since the mob crouches only while standing at the
        // container.
        mob.locomotion.hold();
        mob.m_20260_(false);
        chestPos = null;
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8037_() {
        if (chestPos == null) {
            chestPos = findChest();
            if (chestPos == null) {
                // рядом нет сундука — считаем простой и ~10 c не пытаемся снова
                if (++noChestTicks >= NO_CHEST_GIVEUP) {
                    // For example, at game time 5000 this sets retryAt to 5200, and both checks
                    // refuse until then, which ends the goal.
                    retryAt = mob.m_9236_().m_46467_() + NO_CHEST_COOLDOWN;
                    noChestTicks = 0;
                }
                return;
            }
            noChestTicks = 0;
            // Starts a fresh stall measure for this container, so the first measured distance
            // always counts as progress.
            bestDistance = Double.MAX_VALUE;
            stuckTicks = 0;
        }
        // Squared distance to the block centre on x and z and to the block's bottom on y.
        double d = mob.m_20275_(chestPos.m_123341_() + 0.5, chestPos.m_123342_(), chestPos.m_123343_() + 0.5);
        if (d > REACH_SQ) {
            mob.m_20260_(false);
            // Gives up on this container once the mob has not got any closer for NO_CHEST_GIVEUP ticks.
            if (d < bestDistance) {
                bestDistance = d;
                stuckTicks = 0;
            } else if (++stuckTicks >= NO_CHEST_GIVEUP) {
                retryAt = mob.m_9236_().m_46467_() + NO_CHEST_COOLDOWN;
                chestPos = null;
                return;
            }
            // repath is 0 at start, so the first walking tick requests a move at once, then every
            // 10 ticks.
            if (--repath <= 0) {
                repath = 10;
                mob.locomotion.request(new MoveIntent(new Vec3(chestPos.m_123341_() + 0.5, chestPos.m_123342_(),
                                chestPos.m_123343_() + 0.5), Urgency.WORK, 1.0)
                        .withSteering(false));
            }
            return;
        }
        mob.locomotion.hold();
        mob.m_20260_(true);
        // Looked up again each tick because the block may have changed; if it is no longer a
        // container the trip ends and the next tick searches anew.
        net.minecraft.world.Container cont = com.alvidor.util.Containers.loaded(mob.m_9236_(), chestPos);
        if (cont == null) { chestPos = null; return; }
        // перекладываем по одному занятому слоту за тик, пока занято больше NORMAL_SLOTS
        net.minecraft.world.SimpleContainer inv = mob.getPersonalInventory();
        int filled = 0;
        for (int i = 0; i < inv.m_6643_(); i++) if (!inv.m_8020_(i).m_41619_()) filled++;
        // With five filled slots this branch runs on three ticks, moving one whole stack each
        // time; then the continue check sees two slots and ends the goal.
        if (filled > NORMAL_SLOTS) {
            // берём первый заполненный слот и кладём в первый свободный слот сундука
            for (int i = 0; i < inv.m_6643_(); i++) {
                net.minecraft.world.item.ItemStack s = inv.m_8020_(i);
                if (s.m_41619_()) continue;
                for (int j = 0; j < cont.m_6643_(); j++) {
                    if (cont.m_8020_(j).m_41619_()) {
                        // Takes the stack out of the mob's slot and puts it into the empty
                        // container slot; partial stacks are not merged.
                        cont.m_6836_(j, inv.m_8016_(i));
                        mob.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND); // анимация
                        return;
                    }
                }
                // Only the first filled slot is tried; if the container has no empty slot the loop
                // stops and the container is dropped.
                break;   // в сундуке нет свободного слота
            }
        }
        // Reached when nothing was moved: the container is unpinned and the next tick searches
        // again, skipping containers with no empty slot.
        chestPos = null;
    }

    /**
     * On the server thread, walks only the block entities of chunks that overlap the search box
     * and keeps the candidate with the lowest scan order. For example, mob x = 5 gives chunk
     * columns (5-10)>>4 = -1 to (5+10)>>4 = 0. Off that thread it falls back to the block-by-block
     * scan. With the check flag on, it also runs the scan and logs a warning when the two results
     * differ.
     */
    private @Nullable BlockPos findChest() {
        if (mob.m_9236_() instanceof ServerLevel sl && sl.m_7654_().m_18695_()) {
            BlockPos at = mob.m_20183_();
            final int side = 2 * CHEST_R + 1;                    // сторона куба поиска
            int best = Integer.MAX_VALUE;
            BlockPos found = null;
            for (int cx = (at.m_123341_() - CHEST_R) >> 4; cx <= (at.m_123341_() + CHEST_R) >> 4; cx++) {
                for (int cz = (at.m_123343_() - CHEST_R) >> 4; cz <= (at.m_123343_() + CHEST_R) >> 4; cz++) {
                    net.minecraft.world.level.chunk.LevelChunk ch = sl.m_7726_().m_7131_(cx, cz);
                    if (ch == null) continue;
                    for (net.minecraft.world.level.block.entity.BlockEntity be : ch.m_62954_().values()) {
                        BlockPos p = be.m_58899_();
                        int dx = p.m_123341_() - at.m_123341_(), dy = p.m_123342_() - at.m_123342_(),
                            dz = p.m_123343_() - at.m_123343_();
                        // Keeps the same box the scan walks: dx and dz within ±10, dy within ±3.
                        if (dx < -CHEST_R || dx > CHEST_R || dy < -3 || dy > 3
                                || dz < -CHEST_R || dz > CHEST_R) continue;
                        // порядок как у перебора findChestScan, чтобы результаты совпадали
                        int order = ((dx + CHEST_R) * (2 * 3 + 1) + (dy + 3)) * side + (dz + CHEST_R);
                        // order packs dx, dy and dz shifted to 0..20, 0..6 and 0..20, with dz
                        // fastest, matching the scan's loop nesting. The corner (-10,-3,-10) gives
                        // 0 and (10,3,10) gives (20·7+6)·21+20 = 3086.
                        if (order >= best) continue; // раньше по порядку уже что-то найдено
                        if (!sl.m_46739_(p)) continue;
                        net.minecraft.world.Container cont = com.alvidor.util.Containers.at(sl, p);
                        if (cont == null || isFull(cont)) continue;
                        // Stores an immutable copy of the position.
                        best = order; found = p.m_7949_();
                    }
                }
            }
            if (com.alvidor.mob.BlockCollide.CHECK) {
                BlockPos ref = findChestScan();
                if (!java.util.Objects.equals(ref, found))
                    com.alvidor.AlviDor.LOGGER.warn(
                            "[tidy-check] {}: перебор {}, блок-сущности {}", mob, ref, found);
            }
            return found;
        }
        return findChestScan();
    }

    /** Перебор 21×7×21 блоков до первого не заполненного контейнера — эталон для проверки. */
    private BlockPos findChestScan() {
        // Visits up to 21·7·21 = 3087 positions, dx outermost and dz innermost, and returns the
        // first loaded container with an empty slot, or null.
        BlockPos at = mob.m_20183_();
        for (int dx = -CHEST_R; dx <= CHEST_R; dx++)
            for (int dy = -3; dy <= 3; dy++)
                for (int dz = -CHEST_R; dz <= CHEST_R; dz++) {
                    BlockPos p = at.m_7918_(dx, dy, dz);
                    net.minecraft.world.Container cont =
                            com.alvidor.util.Containers.loaded(mob.m_9236_(), p);
                    if (cont != null && !isFull(cont)) return p;
                }
        return null;
    }

    /**
     * A container with zero slots counts as full, since the loop never finds an empty slot.
     */
    private static boolean isFull(net.minecraft.world.Container c) {
        for (int i = 0; i < c.m_6643_(); i++) if (c.m_8020_(i).m_41619_()) return false;
        return true;
    }
}

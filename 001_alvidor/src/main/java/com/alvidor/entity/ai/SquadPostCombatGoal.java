package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.NpcDisposition;
import com.alvidor.item.KenshiItems;
import com.alvidor.squad.SquadAiConfig;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;

/**
 * Обыск поверженных после стычки. Боец отряда подходит к ближайшему нокаутированному чужому,
 * какое-то время возится над ним и забирает из его личного инвентаря добычу
 * (по тогглам {@link SquadAiConfig.Toggle#LOOT_ENEMIES} / {@link SquadAiConfig.Toggle#LOOT_FOOD}),
 * а по тогглу {@link SquadAiConfig.Toggle#DISARM_ENEMIES} снимает оружие с рук.
 * Добыча уходит в склад через {@link KenshiMobBase#stashLoot}.
 */
public final class SquadPostCombatGoal extends Goal {

    private static final String TAG_LOOTED = "alvidor_squad_looted";
    private static final double SEARCH_R = 12.0;
    /**
     * Compared with squared distances, so the reach is 2.4 blocks (2.4 × 2.4 = 5.76).
     */
    private static final double REACH_SQ = 5.76;
    /** Тактов «возни» над телом до применения лута. */
    private static final int WORK_TICKS = 25;

    private final KenshiMobBase mob;
    @Nullable private KenshiMobBase victim;
    /**
     * Starts at 60, so a freshly created goal waits 60 checks before its first search.
     */
    private int cooldown = 60;
    private int workTicks;
    private int repath;

    public SquadPostCombatGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (cooldown > 0) { cooldown--; return false; }
        // Reset before the remaining checks, so even a failed search costs the full wait.
        cooldown = 60; // искать кандидата не чаще раза в 3 сек

        if (!(mob.m_9236_() instanceof ServerLevel)) return false;
        if (mob.isDown() || mob.isInDialog() || mob.m_5448_() != null) return false;
        if (mob.getOwnerUUID().isEmpty() || mob.getSquadId().isEmpty()) return false; // не в отряде
        boolean loot = mob.ownerAiEnabled(SquadAiConfig.Toggle.LOOT_ENEMIES);
        boolean food = mob.ownerAiEnabled(SquadAiConfig.Toggle.LOOT_FOOD);
        boolean disarm = mob.ownerAiEnabled(SquadAiConfig.Toggle.DISARM_ENEMIES);
        if (!loot && !food && !disarm) return false; // все три тоггла выключены
        // Skips looting for 60 ticks after the mob was last hurt by another mob.
        if (mob.m_21188_() != null && mob.f_19797_ - mob.m_21213_() < 60) return false; // недавно получил урон — не лутить

        KenshiMobBase best = null;
        double bd = Double.MAX_VALUE;
        for (KenshiMobBase v : mob.m_9236_().m_6443_(KenshiMobBase.class,
                mob.m_20191_().m_82400_(SEARCH_R),
                e -> lootable(e, loot || food, disarm))) {
            double d = mob.m_20280_(v);
            if (d < bd) { bd = d; best = v; }
        }
        victim = best;
        return victim != null;
    }

    /** Цель обыска: живой нокаутированный чужой без владельца, которого никто не несёт, ещё не обысканный и не союзник. */
    private boolean lootable(KenshiMobBase v, boolean searchPockets, boolean disarm) {
        if (v == mob || !v.m_6084_() || !v.isKnockedOut()) return false;
        if (v.getOwnerUUID().isPresent()) return false;        // у кого-то под контролем — не трогаем
        if (v.getCarrierId() >= 0) return false;               // его несут
        if (v.getPersistentData().m_128471_(TAG_LOOTED)) return false;
        if (mob.isSquadMate(v)) return false;
        if (DispositionResolver.resolve(mob, v) == NpcDisposition.ALLY) return false;
        return searchPockets || (disarm && !v.m_21205_().m_41619_());
    }

    @Override
    public boolean m_8045_() {
        // 400.0 is 20 blocks squared; the search is dropped if the body ends up farther than that.
        return victim != null && victim.m_6084_() && victim.isKnockedOut()
                && !victim.getPersistentData().m_128471_(TAG_LOOTED)
                && mob.m_5448_() == null && !mob.isDown() && !mob.isInDialog()
                && mob.m_20280_(victim) < 400.0;
    }

    @Override public void m_8056_() { workTicks = 0; repath = 0; }

    @Override
    public void m_8041_() { victim = null; mob.m_20260_(false); mob.locomotion.hold(); }

    @Override
    public void m_8037_() {
        if (victim == null) return;
        if (mob.m_20280_(victim) > REACH_SQ) {
            mob.m_20260_(false);
            // repath is 0 after start, so the first out-of-reach tick sends a move request, then
            // every 10 ticks.
            if (--repath <= 0) {
                repath = 10;
                mob.locomotion.request(new MoveIntent(victim.m_20182_(), Urgency.WORK, 1.1).withSteering(false));
            }
            return;
        }
        // Рядом — присесть, смотреть на тело и периодически махать рукой (анимация обыска).
        mob.locomotion.hold();
        mob.m_20260_(true);
        mob.m_21563_().m_24946_(victim.m_20185_(), victim.m_20186_() + 0.4, victim.m_20189_());
        // Swings at work ticks 0, 8, 16 and 24, so four swings before the loot is applied at 25.
        if (workTicks % 8 == 0) mob.m_6674_(InteractionHand.MAIN_HAND);
        if (++workTicks >= WORK_TICKS) {
            apply();
            // Marked even if part of the loot stayed behind, so the same body is never searched
            // twice.
            victim.getPersistentData().m_128379_(TAG_LOOTED, true);
            // A null victim fails the continue check, so the goal stops and the next body waits
            // for the cooldown.
            victim = null; // ищем следующего
        }
    }

    /** Забрать лут из личного инвентаря в склад; по DISARM — оружие с рук (в склад, а если нет места — на землю). */
    private void apply() {
        if (victim == null) return;
        // Toggles are read again here, so a change made during the work still takes effect.
        boolean loot = mob.ownerAiEnabled(SquadAiConfig.Toggle.LOOT_ENEMIES);
        boolean food = mob.ownerAiEnabled(SquadAiConfig.Toggle.LOOT_FOOD);
        boolean disarm = mob.ownerAiEnabled(SquadAiConfig.Toggle.DISARM_ENEMIES);
        if (loot || food) {
            // Засеять лут до чтения карманов, иначе обыск может оказаться пустым.
            victim.seedLootIfNeeded();
            // По LOOT_ENEMIES берётся KAT, по LOOT_FOOD — съедобное; что не влезло в склад — остаётся у жертвы.
            SimpleContainer inv = victim.getPersonalInventory();
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                if (s.m_41619_()) continue;
                boolean take = (loot && s.m_150930_(KenshiItems.KAT.get()))
                        || (food && s.m_41720_().m_41472_());
                // The slot is emptied only when the stash accepts the copy; otherwise the item
                // stays with the victim.
                if (take && mob.stashLoot(s.m_41777_())) inv.m_6836_(i, ItemStack.f_41583_);
            }
        }
        if (disarm) {
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack w = victim.m_21120_(hand);
                if (!w.m_41619_()) {
                    // The hand is cleared first, so the weapon ends up either in the stash or
                    // dropped at the victim, never both.
                    victim.m_21008_(hand, ItemStack.f_41583_);
                    if (!mob.stashLoot(w.m_41777_())) victim.m_19983_(w.m_41777_()); // нет места — на землю
                }
            }
        }
    }
}

package com.alvidor.entity.ai;

import com.alvidor.block.cage.CageBlock;
import com.alvidor.carry.CarrySystem;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.NpcDisposition;
import com.alvidor.inventory.Belt;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.util.Containers;
import com.alvidor.util.LoadedChunks;
import com.alvidor.util.Pace;
import com.alvidor.work.WorkSite;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** City loot. An unowned NPC with a home city strips the belts of caged or downed bodies near it, stamps the goods
 *  it takes, then walks to the nearest loaded city chest and puts them in. Squadmates and allies are left alone. */
public final class CityLootGoal extends Goal {

    /** Set on a victim once stripped, so the same body is not looted again. */
    private static final String TAG_LOOTED = "alvidor_city_looted";

    /**
     * Horizontal reach of the box scan around the looter, in blocks.
     */
    private static final double SEARCH_R = 16.0;
    /**
     * 2.4 squared, i.e. 5.76, held against squared distances: a body closer than 2.4 blocks is in
     * reach.
     */
    private static final double REACH_SQ = 2.4 * 2.4;
    private static final int WORK_TICKS = 25; // ~1.25 s to strip a body
    private final KenshiMobBase mob;
    @Nullable private LivingEntity victim;
    @Nullable private BlockPos chest;
    private int cooldown = 60, work, repath;
    /** Flag stamped on the looter's loot so its deposit finds it without touching its own belongings. */
    private static final String CARRY_TAG = "alvidor_city_carry";
    private boolean carryKnown;
    private final Pace carryPace = new Pace();

    public CityLootGoal(KenshiMobBase mob) { this.mob = mob; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

    private String home() { return mob.brain().guardHome(); }

    @Override
    public boolean m_8036_() {
        // Carrying spoils comes before hunting for a new victim — doesn't count down.
        if (carrying()) return chest() != null;
        // A fresh countdown of 60 means one search in every 61 calls, not one per call.
        if (cooldown > 0) { cooldown--; return false; } cooldown = 60;
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        // Only an unowned NPC with a home city loots.
        if (home().isEmpty() || mob.getOwnerUUID().isPresent()) return false;
        // A non-negative carrier id also blocks looting.
        if (mob.isDown() || mob.m_5448_() != null || mob.isInDialog() || mob.getCarrierId() >= 0) return false;
        // Hurt recently — not the time to loot.
        if (mob.m_21188_() != null && mob.f_19797_ - mob.m_21213_() < 100) return false;

        LivingEntity best = null; double bd = Double.MAX_VALUE;
        for (LivingEntity e : sl.m_6443_(LivingEntity.class,
                mob.m_20191_().m_82400_(SEARCH_R), this::lootable)) {
            double d = mob.m_20280_(e);
            if (d < bd) { bd = d; best = e; }
        }
        victim = best;
        return victim != null;
    }

    private boolean lootable(LivingEntity e) {
        // The looted tag keeps a stripped body from being picked again.
        if (e == mob || !e.m_6084_() || e.getPersistentData().m_128471_(TAG_LOOTED)) return false;
        // Only bodies that are caged or lying free.
        boolean caged = isCaged(e), down = CarrySystem.lyingFree(e);
        if (!caged && !down) return false;
        // Not a squadmate or an ally, and only if there is something on the belt to take.
        if (e instanceof KenshiMobBase fellow
                && (mob.isSquadMate(fellow)
                    || DispositionResolver.resolve(mob, fellow) == NpcDisposition.ALLY)) return false;
        // A body with an empty belt is never chosen, so no walk is wasted on it.
        return !Belt.isEmpty(e);
    }

    /** Not riding anything and standing in a cage block. */
    private static boolean isCaged(LivingEntity e) {
        if (e.m_20202_() != null) return false;
        return e.m_9236_().m_8055_(e.m_20183_()).m_60734_() instanceof CageBlock;
    }

    @Override
    public boolean m_8045_() {
        // Downed or in a fight — stop looting.
        if (mob.isDown() || mob.m_5448_() != null) return false;
        // Delivery goes on while a chest is cached or another can be found.
        if (carrying()) return chest != null || chest() != null;
        // 576 is 24 squared: the looter gives up on a victim more than 24 blocks away.
        return victim != null && victim.m_6084_() && lootable(victim) && mob.m_20280_(victim) < 576.0;
    }

    @Override public void m_8056_() { work = 0; repath = 0; }

    @Override
    public void m_8041_() {
        victim = null;
        // Undo the crouch from stripping, whichever way the goal ends.
        mob.m_20260_(false);
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (carrying()) { deliver(); return; }
        if (victim == null) return;
        if (mob.m_20280_(victim) > REACH_SQ) { walk(victim.m_20183_()); return; }
        // Crouch by the body, face it, take a beat, then empty the belt.
        mob.locomotion.hold(); mob.m_20260_(true);
        mob.m_21563_().m_24946_(victim.m_20185_(), victim.m_20186_() + 0.4, victim.m_20189_());
        if (work % 8 == 0) mob.m_6674_(InteractionHand.MAIN_HAND);
        if (++work < WORK_TICKS) return;
        // Each stripped stack is stamped so delivery can tell it from the looter's own things. A
        // stack that does not fit is unstamped and dropped.
        for (ItemStack stripped : Belt.strip(victim)) {
            ItemStack copy = stripped.m_41777_();
            copy.m_41784_().m_128379_(CARRY_TAG, true);
            ItemStack left = mob.getPersonalInventory().m_19173_(copy);
            if (!left.m_41619_()) mob.m_19983_(unmark(left)); // pocket full — drop, don't delete
            // Set only when something was stripped. An empty strip leaves the carry state alone.
            carryKnown = true;
        }
        // The body is tagged even if the strip gave nothing, so it is not tried again.
        victim.getPersistentData().m_128379_(TAG_LOOTED, true);
        // Pick the chest now, so the next tick already walks to it.
        victim = null; mob.m_20260_(false); work = 0; chest = chest();
    }

    /** Carry to the nearest city chest and empty the stamped spoils into it. */
    private void deliver() {
        if (chest == null) chest = chest();
        if (chest == null) return; // no loaded city chest yet
        // 9.0 is 3 squared: the looter unloads within 3 blocks of the chest's centre column.
        if (mob.m_20275_(chest.m_123341_() + 0.5, chest.m_123342_(), chest.m_123343_() + 0.5) > 9.0) { walk(chest); return; }
        mob.locomotion.hold();
        Container box = Containers.at(mob.m_9236_(), chest);
        // Clearing the chest makes the next tick pick the nearest one again.
        if (box == null) { chest = null; return; } // not a container — look for another
        SimpleContainer sack = mob.getPersonalInventory();
        for (int i = 0; i < sack.m_6643_(); i++) {
            ItemStack s = sack.m_8020_(i);
            if (isCarry(s)) {
                // The slot is emptied before inserting, so a stack never sits in both the pocket
                // and the chest.
                sack.m_6836_(i, ItemStack.f_41583_);
                ItemStack left = insert(box, unmark(s));
                if (!left.m_41619_()) mob.m_19983_(left); // chest full — the rest falls, not vanishes
            }
        }
        box.m_6596_();
        // Left false, so the next pocket scan waits for the pace.
        carryKnown = false; chest = null; // the stamped stock is now in the chest
        mob.m_6674_(InteractionHand.MAIN_HAND);
    }

    /** Whether the pocket still holds stamped loot. Once no carry is known, the pocket is only rescanned when the
     *  pace allows. */
    private boolean carrying() {
        // Once no carry is known, the pocket is rescanned only when the pace allows at 100. Until
        // then this reports not carrying.
        if (!carryKnown && !carryPace.ready(mob, 100)) return carryKnown;
        SimpleContainer sack = mob.getPersonalInventory();
        for (int i = 0; i < sack.m_6643_(); i++) if (isCarry(sack.m_8020_(i))) {
            carryKnown = true;
            return true;
        }
        carryKnown = false; // pocket is clean — scan again only on the pace
        return false;
    }

    private static boolean isCarry(ItemStack s) {
        return !s.m_41619_() && s.m_41782_() && s.m_41783_().m_128471_(CARRY_TAG);
    }

    private static ItemStack unmark(ItemStack s) {
        ItemStack out = s.m_41777_();
        // An emptied tag is dropped entirely, so the stack can merge with plain stacks of the same
        // item.
        if (out.m_41782_()) { out.m_41783_().m_128473_(CARRY_TAG); if (out.m_41783_().m_128456_()) out.m_41751_(null); }
        return out;
    }

    /** Pour a stack into a chest — top up matching stacks until an empty slot takes the rest. Returns what didn't fit. */
    private static ItemStack insert(Container box, ItemStack incoming) {
        ItemStack left = incoming.m_41777_();
        for (int i = 0; i < box.m_6643_() && !left.m_41619_(); i++) {
            ItemStack cur = box.m_8020_(i);
            // The first empty slot takes the whole remainder and ends the pour. Matching stacks
            // after it are not topped up.
            if (cur.m_41619_()) { box.m_6836_(i, left); return ItemStack.f_41583_; }
            if (ItemStack.m_150942_(cur, left)
                    && cur.m_41613_() < cur.m_41741_()) {
                // With 50 of 64 in the slot and 20 incoming, 14 move and 6 go on.
                int move = Math.min(left.m_41613_(), cur.m_41741_() - cur.m_41613_());
                cur.m_41769_(move); left.m_41774_(move);
            }
        }
        return left;
    }

    @Nullable
    private BlockPos chest() {
        if (!(mob.m_9236_() instanceof ServerLevel sl) || home().isEmpty()) return null;
        BlockPos best = null; double bd = Double.MAX_VALUE;
        for (BlockPos p : TerritoryChestRegistry.get(sl)
                .chestsOf(sl, WorkSite.cityId(home()))) {
            // Only chests in loaded chunks count, so the search never loads one.
            if (!LoadedChunks.block(sl, p)) continue;
            // Measured to the block's corner, not its centre.
            double d = mob.m_20275_(p.m_123341_(), p.m_123342_(), p.m_123343_());
            if (d < bd) { bd = d; best = p; }
        }
        return best;
    }

    private void walk(BlockPos to) {
        mob.m_20260_(false);
        // A path is requested at most once per 10 calls. Starting at 0 makes the first call
        // request at once.
        if (--repath > 0) return;
        repath = 10;
        mob.locomotion.request(new MoveIntent(Vec3.m_82512_(to),
                Urgency.WORK, 1.0).withSteering(false));
    }
}

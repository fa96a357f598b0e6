package com.alvidor.entity.ai;

import com.alvidor.city.ShopTrade;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.item.EconomyHelper;
import com.alvidor.item.KatPouchItem;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.Weapons;
import com.alvidor.mob.overmind.PeaceOrder;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * An idle, unowned townsman with a home walks during the day to a trader of
 * the same home, stands a beat, and deals:
 * <ul>
 *   <li><b>SELL</b> - sellable items are sold one at a time through
 *       {@link ShopTrade#npcSell}; the proceeds go into a kat pouch.</li>
 *   <li><b>RESUPPLY</b> - when hungry and carrying no food, he spends his kats
 *       on food through {@link ShopTrade#npcBuy}.</li>
 * </ul>
 * Food, weapons, armour, kats, kat pouches and medical supplies are never sold.
 */
public final class CitizenShopGoal extends Goal {

    /** Random spread of the cooldown between shop visits, in ticks. */
    private static final int COOLDOWN = 6000;
    private static final double SEARCH_R = 64.0;
    // Reach loose enough to stand beside him but tight enough that trade is seen.
    private static final double REACH_SQ = 9.0;
    /** ~2.5 s standing at the counter before the swap. */
    private static final int TALK_TICKS = 50;

    private final KenshiMobBase mob;
    @Nullable private KenshiMobBase trader;
    private int cooldown;
    private int talk;
    private int repath;

    public CitizenShopGoal(KenshiMobBase mob) {
        this.mob = mob;
        // The first attempt comes after 600 ticks plus the random spread, so mobs created together
        // start apart.
        this.cooldown = 600 + mob.m_217043_().m_188503_(COOLDOWN);
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (--cooldown > 0) {
            return false;
        }
        // Re-roll the cooldown for the next attempt.
        cooldown = COOLDOWN / 2 + mob.m_217043_().m_188503_(COOLDOWN);
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        String home = mob.brain().guardHome();
        // A guard below slot 200 stays on duty.
        boolean fightingOrPatrolling = mob.brain().role() == BehaviorRole.GUARD
                && mob.brain().guardSlot() < 200;
        // Only an unowned, idle mob with a home goes shopping.
        if (home.isEmpty() || mob.getOwnerUUID().isPresent()
                || mob.isDown() || mob.m_5448_() != null || mob.isAlarmed()
                || fightingOrPatrolling) {
            return false;
        }
        // Only during the day.
        long dayTicks = level.m_46468_() % 24000L;
        // Day time modulo 24000; only ticks 0 to 11500 allow a visit.
        if (dayTicks > 11500L) {
            return false;
        }
        // A reason to deal: surplus to sell, or a hungry belly with kats to spend.
        if (!wantsToSell() && !wantsFood()) {
            return false;
        }
        // A live peace order names the trader to visit.
        PeaceOrder order = mob.peace.live(level.m_46467_());
        // A live order wins over the search. Its trader is used even without the trader role or
        // the same home. If that trader is gone or dead, no nearby trader is tried.
        if (order != null && order.traderId() >= 0) {
            mob.peace.noteSaved();
            trader = level.m_6815_(order.traderId()) instanceof KenshiMobBase t
                    && t.m_6084_() ? t : null;
            return trader != null;
        }
        // Otherwise go to the nearest trader of the same home.
        trader = null;
        double bestDist = SEARCH_R * SEARCH_R;
        // The box reaches 64 on each axis, but only mobs under 64 * 64 = 4096 squared distance are
        // taken.
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                mob.m_20191_().m_82400_(SEARCH_R),
                m -> m.m_6084_() && m.brain().role() == BehaviorRole.TRADER
                        && home.equals(m.brain().guardHome()))) {
            double d = mob.m_20280_(m);
            if (d < bestDist) {
                bestDist = d;
                trader = m;
            }
        }
        return trader != null;
    }

    @Override
    public boolean m_8045_() {
        return trader != null && trader.m_6084_() && mob.m_5448_() == null
                && !mob.isDown() && !mob.isAlarmed()
                && mob.m_20280_(trader) < SEARCH_R * SEARCH_R;
    }

    @Override
    public void m_8056_() {
        talk = 0;
        repath = 0;
    }

    @Override
    public void m_8041_() {
        trader = null;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (trader == null) {
            return;
        }
        // REACH_SQ 9 means within 3 blocks.
        if (mob.m_20280_(trader) > REACH_SQ) {
            // The walk is re-requested every 20 ticks, not every tick.
            if (--repath <= 0) {
                repath = 20;
                // WORK urgency at 0.9 speed, without steering.
                mob.locomotion.request(new MoveIntent(trader.m_20182_(), Urgency.WORK, 0.9).withSteering(false));
            }
            return;
        }
        // AT THE COUNTER: halt and turn to face the shopkeeper.
        mob.locomotion.hold();
        mob.m_21563_().m_24960_(trader, 30.0F, 30.0F);
        // Swing at tick 25, deal at tick 50. talk is not reset while out of reach, so counter time
        // adds up across approaches.
        if (++talk == TALK_TICKS / 2) {
            mob.m_6674_(InteractionHand.MAIN_HAND);
        }
        if (talk < TALK_TICKS) {
            return;
        }
        deal((ServerLevel) mob.m_9236_());
        // Clearing the trader fails the continue check, so the goal stops after one deal.
        trader = null; // one deal per visit
    }

    /** The swap itself: sell the surplus, then (if hungry) spend kats on food. */
    private void deal(ServerLevel level) {
        SimpleContainer inv = mob.getPersonalInventory();
        // 1) SELL the surplus - one item at a time.
        long earned = 0L;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!sellable(s)) {
                continue;
            }
            // Shrinking s changes the slot itself, so each sold item leaves the inventory.
            while (!s.m_41619_()) {
                int got = ShopTrade.npcSell(level, trader, s);
                if (got <= 0) {
                    break; // the trader won't buy it - keep the rest
                }
                s.m_41774_(1);
                earned += got;
            }
        }
        // Proceeds land before the food purchase, so kats deposited into the inventory pouch count
        // toward the budget.
        if (earned > 0L) {
            addKats(inv, earned);
        }
        // 2) RESUPPLY - a hungry merchant with kats buys food off the shelf.
        if (wantsFood()) {
            long[] paid = {0L};
            long budget = kats(inv);
            ItemStack food = ShopTrade.npcBuy(level, trader, budget, paid,
                    ItemStack::m_41614_);
            // The food is stashed only if the price in paid[0] can be taken from his kats.
            if (!food.m_41619_() && takeKats(inv, paid[0])) {
                mob.stashLoot(food);
            }
        }
    }

    /** Has anything sellable worth walking to market? */
    private boolean wantsToSell() {
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (sellable(inv.m_8020_(i))) {
                return true;
            }
        }
        return false;
    }

    /** Never sell food, weapons, armour, his purse, kats or medical supplies. */
    private static boolean sellable(ItemStack s) {
        // The second test is the same one wantsFood uses to spot food.
        if (s.m_41619_() || s.m_41614_()) {
            return false;
        }
        if (s.m_41720_() instanceof KatPouchItem || s.m_150930_(KenshiItems.KAT.get())) {
            return false; // never sell his purse / a kat
        }
        if (Weapons.isWeapon(s)) {
            return false; // never sell weapons
        }
        if (s.m_41720_() instanceof ArmorItem) {
            return false; // never sell armour
        }
        // Keep medical supplies, matched by item id.
        String path = BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).m_135815_();
        // Matches the id path in any namespace, and any path merely containing these words.
        if (path.contains("first_aid") || path.contains("splint") || path.contains("repair_kit")) {
            return false;
        }
        return true;
    }

    /** Hungry, carrying no food, and holding kats. */
    private boolean wantsFood() {
        if (!mob.hunger.isHungry()) {
            return false;
        }
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41614_()) {
                return false; // already carrying food - no need to shop
            }
        }
        return kats(inv) > 0L;
    }

    /** His kat balance. */
    private static long kats(SimpleContainer inv) {
        return EconomyHelper.katBalance(inv);
    }

    /** Deposit sale proceeds into a pouch in the inventory, or stash a new
     *  pouch holding them when that fails. */
    private void addKats(SimpleContainer inv, long n) {
        if (!EconomyHelper.addToPouch(inv, n)) {
            mob.stashLoot(KatPouchItem.of(KenshiItems.KAT_POUCH, n));
        }
    }

    /** Spend kats from the inventory. Returns false if he cannot cover it. */
    private static boolean takeKats(SimpleContainer inv, long n) {
        return EconomyHelper.tryRemoveKats(inv, n);
    }
}

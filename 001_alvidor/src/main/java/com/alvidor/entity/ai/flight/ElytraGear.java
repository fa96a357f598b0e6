package com.alvidor.entity.ai.flight;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.skills.KenshiSkill;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The physical wings a kenshi wears — the vanilla elytra item in the chest slot —
 * plus the firework fuel policy and the {@link #boost(KenshiMobBase)} primitive.
 * Player-owned kenshi are exempt from the issue policies: they keep the gear they
 * wear and get no rockets issued.
 */
public final class ElytraGear {
    /** Ticks a boost lasts before the next rocket may be fired. */
    static final int ROCKET_PUSH_TICKS = 22;

    /** Rockets a kenshi is issued: {@link #ROCKETS_MIN} at average skill 0 up to
     *  {@link #ROCKETS_MAX} at average skill 100. */
    static final int ROCKETS_MIN = 32;
    static final int ROCKETS_MAX = 128;

    /** Tag marking a firework as flight ammo; such rockets are never used as fuel. */
    private static final String FLIGHT_ROCKET_TAG = "KenshiFlightRocket";
    /** Tags an off-hand item stowed in the pack while a rocket is raised, so
     *  {@link #lowerRocket} can put it back. */
    private static final String STASH_TAG = "KenshiOffhandStash";

    private ElytraGear() {}

    /** An elytra item stack, regardless of durability. */
    public static boolean isElytra(ItemStack s) {
        return !s.m_41619_() && s.m_41720_() instanceof ElytraItem;
    }

    /** This kenshi's chest slot holds an elytra. */
    public static boolean wearsElytra(KenshiMobBase mob) {
        return isElytra(mob.m_6844_(EquipmentSlot.CHEST));
    }

    /** This kenshi wears an elytra that can currently fly ({@code canElytraFly}). */
    public static boolean canGlide(KenshiMobBase mob) {
        ItemStack chest = mob.m_6844_(EquipmentSlot.CHEST);
        return isElytra(chest) && chest.canElytraFly(mob);
    }

    /** Wear down newly-issued wings to at least half their durability. Player-owned
     *  kenshi keep their gear untouched. Never repairs an already worn-down elytra. */
    public static void wearOnIssue(KenshiMobBase mob) {
        if (owned(mob)) return;                       // the player's kenshi keeps its wings as they are
        ItemStack chest = mob.m_6844_(EquipmentSlot.CHEST);
        if (!isElytra(chest)) return;
        // Half is rounded down: a maximum of 433 gives 216. A smaller m_41773_ is raised to it; a
        // larger one is left as is.
        int half = chest.m_41776_() / 2;
        if (chest.m_41773_() < half) chest.m_41721_(half);
    }

    /** Player-owned kenshi keep and carry their own gear. */
    public static boolean owned(KenshiMobBase mob) {
        // Any owner UUID counts.
        return mob.getOwnerUUID().isPresent();
    }

    /** A vanilla firework a kenshi may use as fuel: NOT a flight rocket (tagged
     *  {@link #FLIGHT_ROCKET_TAG}), and with an empty explosion list. */
    static boolean isSafeRocket(ItemStack s) {
        // Only the vanilla firework item qualifies, and tagged flight ammo is excluded before the
        // explosion check.
        if (s.m_41619_() || s.m_41720_() != Items.f_42688_) return false;
        if (isFlightRocket(s)) return false;
        CompoundTag fw = s.m_41737_("Fireworks");
        // A firework with no Fireworks tag at all has no explosions and counts as fuel. One with
        // any explosion entry is never burned.
        return fw == null || fw.m_128437_("Explosions", 10).isEmpty();
    }

    /** The fuel for the next boost: a safe rocket in the off-hand, else the first
     *  safe rocket in the pack. Null ⇒ no fuel. */
    @Nullable
    static ItemStack nextRocket(KenshiMobBase mob) {
        // boost consumes from the stack returned here. The off-hand is tried before the pack.
        if (isSafeRocket(mob.m_21206_())) return mob.m_21206_();
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (isSafeRocket(inv.m_8020_(i))) return inv.m_8020_(i);
        }
        return null;
    }

    /** This kenshi carries at least one safe rocket. */
    public static boolean hasFuel(KenshiMobBase mob) {
        return nextRocket(mob) != null;
    }

    /** One-time rocket issue: marks the mob as issued, then (unless player-owned)
     *  fills the pack with rockets scaled by the mob's average skill level, in
     *  stacks of up to 64, until the count is reached or the pack is full. */
    public static void issueRockets(KenshiMobBase mob) {
        // The mob is marked before the owner check, so a player-owned kenshi is also recorded as
        // issued and never gets rockets later.
        mob.rocketsIssued = true;
        if (owned(mob)) return;                       // a player's own kenshi
        int sum = 0; int n = 0;
        for (KenshiSkill sk : KenshiSkill.values()) { sum += mob.getSkillLevel(sk); n++; }
        // Integer division truncates: two skills summing to 25 average 12. With no skills the
        // average is 0.
        int avg = n == 0 ? 0 : sum / n;
        // linear from ROCKETS_MIN at avg 0 to ROCKETS_MAX at avg 100
        int count = ROCKETS_MIN + Math.round((ROCKETS_MAX - ROCKETS_MIN) * Math.min(100, Math.max(0, avg)) / 100f);
        SimpleContainer inv = mob.getPersonalInventory();
        // 80 rockets go in as 64, then 16. The first stack that does not fit ends the issue;
        // stacks already added stay.
        for (; count > 0; count -= 64) {
            ItemStack st = new ItemStack(Items.f_42688_, Math.min(64, count));
            if (!inv.m_19183_(st)) break;
            inv.m_19173_(st);
        }
    }

    /** Safe-rocket count in the off-hand and pack. */
    public static int rockets(KenshiMobBase mob) {
        int n = isSafeRocket(mob.m_21206_()) ? mob.m_21206_().m_41613_() : 0;
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (isSafeRocket(inv.m_8020_(i))) n += inv.m_8020_(i).m_41613_();
        }
        return n;
    }

    /** Is this stack a firework tagged as flight ammo? */
    static boolean isFlightRocket(ItemStack s) {
        return !s.m_41619_() && s.m_41720_() == Items.f_42688_
                && s.m_41783_() != null && s.m_41783_().m_128471_(FLIGHT_ROCKET_TAG);
    }

    /** Boost: consume one safe rocket and spawn a firework attached to the mob.
     *  Returns false while the previous boost still runs or when out of fuel. */
    public static boolean boost(KenshiMobBase mob) {
        long now = mob.m_9236_().m_46467_();
        FlightState st = mob.flight;
        // The previous boost is still running.
        if (now < st.rocketUntil) return false;
        ItemStack fuel = nextRocket(mob);
        if (fuel == null) return false;               // out of rockets: pure glide
        // The rocket comes off whichever stack nextRocket returned, off-hand or pack.
        fuel.m_41774_(1);
        mob.getPersonalInventory().m_6596_();
        // The spawned rocket is built from a fresh stack, so its flight carries none of the fuel
        // stack's tags.
        FireworkRocketEntity rocket =
                new FireworkRocketEntity(
                        mob.m_9236_(), new ItemStack(Items.f_42688_), mob);
        mob.m_9236_().m_7967_(rocket);
        // Example: a boost at game time 1000 blocks the next one until 1022.
        st.rocketUntil = now + ROCKET_PUSH_TICKS;
        st.rocketsSpent++;
        return true;
    }

    /** The previous boost is still running. */
    public static boolean boosting(KenshiMobBase mob) {
        return mob.m_9236_().m_46467_() < mob.flight.rocketUntil;
    }

    /** Raise a rocket into the off-hand from the pack, unless the off-hand already
     *  holds a flight rocket. */
    public static void raiseRocket(KenshiMobBase mob) {
        ItemStack off = mob.m_21206_();
        if (isFlightRocket(off)) return;   // flight ammo in hand — never touch it
        raiseOwnRocket(mob);
    }

    /** Park a safe rocket from the pack in the off-hand, stowing any off-hand item
     *  in the pack first (tagged {@link #STASH_TAG}). No rocket in the pack, or no
     *  room for the stowed item → nothing changes. */
    private static void raiseOwnRocket(KenshiMobBase mob) {
        ItemStack off = mob.m_21206_();
        if (isSafeRocket(off)) return;            // a safe rocket is already raised
        SimpleContainer inv = mob.getPersonalInventory();
        int slot = -1;
        // This takes the first safe rocket in the pack; the loop ends once a slot is found.
        for (int i = 0; i < inv.m_6643_() && slot < 0; i++) {
            if (isSafeRocket(inv.m_8020_(i))) slot = i;
        }
        if (slot < 0) return;                     // no rocket in the pack
        ItemStack pack = inv.m_8020_(slot);
        // The rocket slot is emptied before the off-hand item is stowed, so the stash may land in
        // the slot the rocket left.
        inv.m_6836_(slot, ItemStack.f_41583_);
        if (!off.m_41619_()) {
            // The stash is a tagged copy; the off-hand slot is overwritten with the rocket below.
            ItemStack stash = off.m_41777_();
            stash.m_41784_().m_128379_(STASH_TAG, true);
            if (!inv.m_19183_(stash)) { inv.m_6836_(slot, pack); return; }  // pack full: put the rocket back
            inv.m_19173_(stash);
        }
        mob.m_8061_(EquipmentSlot.OFFHAND, pack);
        mob.flight.raisedOwnRockets = true;       // lowerRocket pulls THESE back
    }

    /** Lower a raised rocket: if this kenshi raised its own rocket, return it to the
     *  pack, then restore the stashed off-hand item (or clear the off-hand). Does
     *  nothing unless the off-hand holds a flight rocket or the kenshi raised its own. */
    public static void lowerRocket(KenshiMobBase mob) {
        ItemStack held = mob.m_21206_();
        boolean own = mob.flight.raisedOwnRockets;
        if (!isFlightRocket(held) && !own) return; // nothing raised — hands off
        SimpleContainer inv = mob.getPersonalInventory();
        if (own) {
            // the raised rocket goes back to the pack
            if (isSafeRocket(held)) {
                if (!inv.m_19183_(held)) return;  // pack full: keep it in hand
                // A copy goes into the pack because the off-hand is set to empty right after.
                inv.m_19173_(held.m_41777_());
                mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            } else if (!held.m_41619_()) {
                return;                           // hand holds something else: leave it
            }
        }
        mob.flight.raisedOwnRockets = false;
        ItemStack back = ItemStack.f_41583_;
        // Only the first stash-tagged stack is restored. If none is found, the off-hand is set
        // empty.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_41783_() != null
                    && s.m_41783_().m_128471_(STASH_TAG)) {
                back = s.m_41777_();
                inv.m_6836_(i, ItemStack.f_41583_);
                inv.m_6596_();
                // Clearing the mark returns the item to its pre-stow form, so it stacks with
                // untagged items again.
                back.m_41783_().m_128473_(STASH_TAG);
                if (back.m_41783_().m_128456_()) back.m_41751_(null);  // drop the now-empty tag
                break;
            }
        }
        mob.m_8061_(EquipmentSlot.OFFHAND, back);
    }
}

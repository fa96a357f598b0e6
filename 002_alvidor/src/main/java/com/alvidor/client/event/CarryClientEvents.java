/*
 * Handles carrying bodies, animals and downed players on the client. Input events turn the carry
 * key, the inventory key and attack or use clicks into CarryActionPacket requests or
 * cancellations, and a per-tick scan of rendered entities rebuilds which entity ids are carrying
 * something. The crosshair helpers koTarget, playerKoTarget, animalTarget and ownWorkerTarget
 * decide what a press acts on, and hints() reuses them so prompts match what a press would do.
 * onClientTick runs at the end of each tick and refreshes CARRIERS, ARMS and selfCarrying, which
 * the input handlers and isCarrier/holdsInArms read, so their answers can trail the world by up to
 * one tick. A carry-key hold spans calls: the press sets holdTracking, the tick counts heldTicks,
 * and the release decides whether a tap packet is sent.
 */
package com.alvidor.client.event;

import com.alvidor.animal.AnimalCarry;
import com.alvidor.animal.AnimalCorpse;
import com.alvidor.animal.AnimalKeep;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.carry.CarryIndex;
import com.alvidor.carry.CarryLoad;
import com.alvidor.carry.CarryRestrictions;
import com.alvidor.carry.CarrySystem;
import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.client.ui.KeyHint;
import com.alvidor.combat.BodyRules;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.CarryActionPacket;
import com.alvidor.network.KenshiPackets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every handler here is static and registered on the Forge event bus for the client side only.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CarryClientEvents {
    private CarryClientEvents() {}

    /**
     * Counted in end-of-tick calls after the press; code 3 is sent on exactly this count, and a
     * release before it sends code 2.
     */
    private static final int HOLD_TICKS = 8;              // ~0.4 s
    /**
     * True from a carry-key press made while carrying until that button's release, so the release
     * is still handled if a screen opened meanwhile.
     */
    private static boolean holdTracking = false;
    /**
     * Reset to 0 on press and pre-incremented each end tick, so it keeps growing past HOLD_TICKS
     * but the equality test fires once.
     */
    private static int heldTicks = 0;

    /**
     * Client mirror of entity carries, rebuilt every tick: carrier entity ids,
     * plus carriers holding a body in their arms.
     */
    private static final Set<Integer> CARRIERS = new HashSet<>();
    /**
     * Ids of carriers holding an animal that AnimalCarry.inArms reports as in arms; onClientTick
     * also locks each one's body yaw to its head yaw.
     */
    private static final Set<Integer> ARMS = new HashSet<>();

    /**
     * Reads the set rebuilt at the last end tick, which includes carriers of Kenshi mobs, carriers
     * of animals and players with a player passenger.
     */
    public static boolean isCarrier(int entityId) {
        return CARRIERS.contains(entityId);
    }

    public static boolean holdsInArms(int entityId) {
        return ARMS.contains(entityId);
    }

    /** Whether the local player is carrying anything. */
    private static boolean selfCarrying = false;

    /** The body the local player carries, else null. */
    public static KenshiMobBase carriedBody() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return null;
        }
        // Linear scan that returns the first KenshiMobBase whose carrier id equals the local
        // player's id; carried animals and players are not found here.
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof KenshiMobBase b && b.getCarrierId() == mc.f_91074_.m_19879_()) {
                return b;
            }
        }
        return null;
    }

    /**
     * Returns the value computed by the last onClientTick, not a fresh scan.
     */
    private static boolean carrying() {
        return selfCarrying;
    }

    /** The body the crosshair targets and can carry, else null. */
    private static KenshiMobBase koTarget() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return null;
        }
        if (!(mc.f_91077_ instanceof EntityHitResult ehr)
                || !(ehr.m_82443_() instanceof KenshiMobBase b)) {
            return null;
        }
        // A dead body counts only once corpseSettled is true, and a living one only while knocked
        // out.
        boolean corpse = b.m_21224_() && b.corpseSettled();
        if (!corpse && !(b.m_6084_() && b.isKnockedOut())) {
            return null;
        }
        // A negative carrier id means nobody carries it, so any id of 0 or more rejects a body
        // that is already taken.
        if (b.getCarrierId() >= 0) {
            return null;
        }
        // 4 blocks is the reach used by every target helper except animalTarget, which adds half
        // the mob's width.
        if (mc.f_91074_.m_20270_(b) > 4.0F) {
            return null;
        }
        return b;
    }

    /** The carriable animal the crosshair targets (downed, small, own light tame or settled corpse), else null. */
    @Nullable
    private static Mob animalTarget() {
        Minecraft mc = Minecraft.m_91087_();
        // Reach grows with size: a mob 2.0 wide is accepted out to 4 + 2.0 * 0.5 = 5.0 blocks, and
        // an animal whose body already has a carrier is rejected.
        if (mc.f_91074_ == null || !(mc.f_91077_ instanceof EntityHitResult ehr)
                || !(ehr.m_82443_() instanceof KenshiAnimalEntity a)
                || !(ehr.m_82443_() instanceof Mob m)
                || a.body().carrierId() >= 0 || mc.f_91074_.m_20270_(m) > 4.0F
                        + m.m_20205_() * 0.5F) {
            return null;
        }
        // Any one of four cases suffices: a settled corpse, a downed combat mob, a small live
        // animal while both of the player's hands are empty, or a live tame whose keep owner is
        // the local player and whose CarryLoad weight is at most 12. The keep is read only for
        // live animals, so a dead one never qualifies as own.
        boolean corpse = m.m_21224_() && a.body().corpseSettled();
        boolean down = m.m_6084_() && a instanceof CombatMobEntity cm && cm.isDown();
        boolean baby = m.m_6084_() && CarryLoad.small(m)
                && mc.f_91074_.m_21205_().m_41619_() && mc.f_91074_.m_21206_().m_41619_();
        AnimalKeep.ClientView keep = m.m_6084_() ? a.body().clientKeep() : null;
        boolean own = keep != null && mc.f_91074_.m_20148_().equals(keep.owner())
                && CarryLoad.weight(m) <= 12.0F;
        return corpse || down || baby || own ? m : null;
    }

    /** The own alive NPC worker the crosshair targets (no active carrier), else null. */
    @Nullable
    private static KenshiMobBase ownWorkerTarget() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !(mc.f_91077_ instanceof EntityHitResult ehr)
                || !(ehr.m_82443_() instanceof KenshiMobBase b)
                || !b.m_6084_() || b.getCarrierId() >= 0) {
            return null;
        }
        if (mc.f_91074_.m_20270_(b) > 4.0F) {
            return null;
        }
        // An absent owner UUID maps to false, so ownerless mobs are rejected.
        return b.getOwnerUUID().map(u -> u.equals(mc.f_91074_.m_20148_())).orElse(false) ? b : null;
    }

    /** A KO player the crosshair targets, else null. */
    private static Player playerKoTarget() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return null;
        }
        if (!(mc.f_91077_ instanceof EntityHitResult ehr)
                || !(ehr.m_82443_() instanceof Player p) || p == mc.f_91074_) {
            return null;
        }
        // The down state comes from ClientKoPoseTracker by UUID rather than from the entity
        // itself.
        if (!p.m_6084_() || !ClientKoPoseTracker.isDown(p.m_20148_())) {
            return null;
        }
        // A player already riding an entity is skipped.
        if (p.m_20202_() != null) {
            return null;
        }
        if (mc.f_91074_.m_20270_(p) > 4.0F) {
            return null;
        }
        return p;
    }

    /** The inventory key searches a targeted body instead of opening the inventory. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGH)
    public static void onScreenOpening(net.minecraftforge.client.event.ScreenEvent.Opening event) {
        // Only the survival and creative inventory screens are intercepted; any other screen opens
        // normally.
        if (!(event.getNewScreen() instanceof net.minecraft.client.gui.screens.inventory.InventoryScreen)
                && !(event.getNewScreen() instanceof net.minecraft.client.gui.screens.inventory
                .CreativeModeInventoryScreen)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        // A body is always searchable.
        KenshiMobBase ko = koTarget();
        // Checked in order: KO body, then KO player, then an openable animal corpse within 4
        // blocks. The first match cancels the screen and sends code 0 with its id; with no match
        // the inventory opens.
        if (ko != null) {
            event.setCanceled(true);
            KenshiPackets.CHANNEL.sendToServer(new CarryActionPacket(0, ko.m_19879_()));
            return;
        }
        // Likewise a KO player — search their inventory.
        net.minecraft.world.entity.player.Player pKo = playerKoTarget();
        if (pKo != null) {
            event.setCanceled(true);
            KenshiPackets.CHANNEL.sendToServer(new CarryActionPacket(0, pKo.m_19879_()));
            return;
        }
        // An openable animal corpse.
        if (mc.f_91077_ instanceof EntityHitResult ehr
                && ehr.m_82443_() instanceof LivingEntity le
                && AnimalCorpse.openable(le)
                && mc.f_91074_.m_20270_(le) <= 4.0F) {
            event.setCanceled(true);
            KenshiPackets.CHANNEL.sendToServer(new CarryActionPacket(0, le.m_19879_()));
        }
    }

    /** While carried or with a busy arm, suppress attack and use. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onCarriedInput(net.minecraftforge.client.event.InputEvent
            .InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        // A busy arm can't use items (creative exempt).
        if (event.isUseItem() && !mc.f_91074_.m_7500_()
                && CarryIndex.armBusy(mc.f_91074_, BodyRules.armOf(mc.f_91074_, event.getHand()))) {
            // Clearing the swing as well as cancelling stops the hand animating. The arm comes
            // from BodyRules.armOf for the hand that triggered the use, and attacks are not
            // checked here.
            event.setSwingHand(false);
            event.setCanceled(true);
            return;
        }
        // The creative exemption covers only the arm check above; a carried player loses attack
        // and use in creative too.
        if (!CarryRestrictions.isCarried(mc.f_91074_)) {
            return;
        }
        // Other triggers, such as pick-block, pass through even while carried.
        if (!event.isAttack() && !event.isUseItem()) {
            return;
        }
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    /** Carry key: tap picks up / puts down, hold throws while carrying. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onMouseButton(final InputEvent.MouseButton.Pre event) {
        // Only the mouse button bound to the carry key is handled here.
        if (event.getButton() != KenshiKeyBindings.CARRY.getKey().m_84873_()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Ignored while any screen is open; only the release that ends a hold already in
        // progress is still handled.
        if (mc.f_91074_ == null || (mc.f_91080_ != null && !(holdTracking && event.getAction() == 0))) {
            return;
        }
        // Action 1 is a press and 0 a release. While carrying, a press only starts the timing and
        // sends nothing; the tick count or the release decides the outcome.
        if (event.getAction() == 1) {
            if (carrying()) {
                event.setCanceled(true);
                holdTracking = true;
                heldTicks = 0;
            } else {
                // With nothing carried the precedence is KO body, KO player, carriable animal,
                // then own worker. The first one found gets code 1 with its id, and if none
                // matches, the click passes through uncanceled.
                KenshiMobBase ko = koTarget();
                if (ko != null) {
                    event.setCanceled(true);
                    KenshiPackets.CHANNEL.sendToServer(new CarryActionPacket(1, ko.m_19879_()));
                } else {
                    net.minecraft.world.entity.player.Player pKo = playerKoTarget();
                    // A KO player takes priority; the animal check runs only when no player is
                    // targeted, and an own worker counts when neither is.
                    Mob animal = pKo == null ? animalTarget() : null;
                    net.minecraft.world.entity.Entity pick = pKo != null ? pKo
                            : animal != null ? animal : ownWorkerTarget();
                    if (pick != null) {
                        event.setCanceled(true);
                        KenshiPackets.CHANNEL.sendToServer(new CarryActionPacket(1, pick.m_19879_()));
                    }
                }
            }
        } else if (event.getAction() == 0 && holdTracking) {
            // Released after 5 ticks, heldTicks is 5 < 8, so code 2 is sent. Released after 10,
            // code 3 already went out at tick 8 and nothing more is sent.
            event.setCanceled(true);
            holdTracking = false;
            if (heldTicks < HOLD_TICKS) {
                KenshiPackets.CHANNEL.sendToServer(new CarryActionPacket(2, -1));
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event) {
        // Running at END means the input events of the next tick see the state of the tick that
        // just finished.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            // Outside a world the carrier set and selfCarrying are reset, so carrying() reads
            // false until a world is present.
            CARRIERS.clear();
            selfCarrying = false;
            return;
        }
        CARRIERS.clear();
        ARMS.clear();
        // Each entity takes at most one branch: Kenshi mobs by their carrier id, animals by their
        // body's carrier id, and players count as carriers when any passenger is a player.
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof KenshiMobBase b && b.getCarrierId() >= 0) {
                CARRIERS.add(b.getCarrierId());
            } else if (e instanceof KenshiAnimalEntity a && a.body().carrierId() >= 0
                    && e instanceof LivingEntity body) {
                CARRIERS.add(a.body().carrierId());
                // Arm-carried animal: record its carrier.
                if (mc.f_91073_.m_6815_(a.body().carrierId()) instanceof LivingEntity c
                        && AnimalCarry.inArms(c, body)) {
                    ARMS.add(c.m_19879_());
                }
            } else if (e instanceof net.minecraft.world.entity.player.Player carrier
                    && carrier.m_20197_().stream()
                    .anyMatch(p -> p instanceof net.minecraft.world.entity.player.Player)) {
                CARRIERS.add(carrier.m_19879_());
            }
        }
        // Lock the body yaw of everyone carrying a body in arms to their head yaw.
        for (int id : ARMS) {
            // Repeated every tick after the scan, so the body follows the head for as long as the
            // carrier is in ARMS.
            if (mc.f_91073_.m_6815_(id) instanceof LivingEntity c) {
                c.f_20883_ = c.m_6080_();
            }
        }
        // The local player counts as carrying under the same two rules the scan uses: listed as a
        // carrier id, or having a player passenger.
        selfCarrying = CARRIERS.contains(mc.f_91074_.m_19879_())
                || mc.f_91074_.m_20197_().stream()
                .anyMatch(p -> p instanceof net.minecraft.world.entity.player.Player);
        // Pre-increment: the first tick after the press makes the count 1, so the eighth tick
        // sends code 3 once and later ticks send nothing.
        if (holdTracking && ++heldTicks == HOLD_TICKS) {
            KenshiPackets.CHANNEL.sendToServer(new CarryActionPacket(3, -1));
        }
    }

    /** Crosshair prompts for the carrying system. */
    public static List<KeyHint.Pair> hints() {
        Minecraft mc = Minecraft.m_91087_();
        Component carry = KeyHint.of(KenshiKeyBindings.CARRY);
        KeyHint.Pair search = KeyHint.p(KeyHint.interact(), "alvidor.hint.search");
        if (mc.f_91074_ == null) {
            return List.of();
        }
        // While carrying, the carry key shows lay on bed if CarrySystem.bedInSight finds a bed and
        // put down otherwise, next to a hold-to-throw prompt.
        if (carrying()) {
            return List.of(KeyHint.p(carry, CarrySystem.bedInSight(mc.f_91074_) != null
                            ? "alvidor.hint.lay_on_bed" : "alvidor.hint.put_down"),
                    KeyHint.p(Component.m_237110_("alvidor.key.hold", carry),
                            "alvidor.hint.throw"));
        }
        // Uses the same precedence as the carry-key press, so the prompt names what a click would
        // pick.
        if (koTarget() != null || playerKoTarget() != null) {
            return List.of(search, KeyHint.p(carry, "alvidor.hint.shoulder"));
        }
        // A carriable animal shows its carry hint rather than the search clutter.
        Mob an = animalTarget();
        if (an != null) {
            // Take in arms is shown for a live, not-downed small animal; corpses, downed mobs and
            // larger tames get the shoulder hint.
            boolean baby = an.m_6084_() && (!(an instanceof CombatMobEntity cm) || !cm.isDown())
                    && CarryLoad.small(an);
            return List.of(KeyHint.p(carry, baby
                    ? "alvidor.hint.take_in_arms" : "alvidor.hint.shoulder"));
        }
        // Your own worker can be shouldered too.
        if (ownWorkerTarget() != null) {
            return List.of(KeyHint.p(carry, "alvidor.hint.shoulder"));
        }
        return List.of();
    }
}

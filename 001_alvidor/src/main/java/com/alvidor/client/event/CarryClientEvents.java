package com.alvidor.client.event;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.CarryActionPacket;
import com.alvidor.network.KenshiPackets;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side carrying: replaces the inventory open with a carry request when
 * aiming at a knocked-out worker/player, sends the pick-up / drop / throw
 * actions from the carry button, rebuilds the set of carriers each tick, and
 * draws the context key hint.
 *
 * Action ids: 0 = open inventory, 1 = pick up, 2 = drop, 3 = throw.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CarryClientEvents {

    private CarryClientEvents() {}

    // --- carrying state, rebuilt from the synced entities each tick ---
    private static final java.util.Set<Integer> CARRIERS = new java.util.HashSet<>();
    /**
     * Cached result of the last END-phase client tick. It is reset to false whenever there is no
     * player or level.
     */
    private static boolean selfCarrying = false;

    /** Is this entity carrying a knocked-out worker or a player? */
    public static boolean isCarrier(int entityId) {
        // Reflects the last client-tick rebuild, so it can lag up to one tick behind a pick-up or
        // drop.
        return CARRIERS.contains(entityId);
    }

    /** The knocked-out worker we are carrying, or null. */
    public static KenshiMobBase carriedBody() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return null;
        }
        // The first body whose carrier id equals our entity id wins. A carried player is never
        // returned here, since players are not KenshiMobBase.
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof KenshiMobBase kmb
                    && kmb.getCarrierId() == mc.f_91074_.m_19879_()) {
                return kmb;
            }
        }
        return null;
    }

    /**
     * Reads the cached flag instead of rescanning, so input handling and the HUD agree with the
     * last tick.
     */
    private static boolean carrying() {
        return selfCarrying;
    }

    /** The knocked-out KenshiMobBase under the crosshair, if we may pick
     *  it up (alive, downed, not carried, close enough). */
    private static KenshiMobBase koTarget() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return null;
        }
        if (!(mc.f_91077_ instanceof EntityHitResult ehr)) {
            return null;
        }
        // A carrier id of zero or more means someone already holds the body; only a negative id
        // counts as free.
        if (!(ehr.m_82443_() instanceof KenshiMobBase kmb)
                || !kmb.m_6084_() || !kmb.isKnockedOut()
                || kmb.getCarrierId() >= 0) {
            return null;
        }
        // The reach limit is 4 blocks of straight-line distance between entities, the same in all
        // three target checks.
        if (mc.f_91074_.m_20270_(kmb) > 4.0F) {
            return null;
        }
        return kmb;
    }

    /** A worker we own under the crosshair (downed or not), alive, not
     *  carried and in reach. */
    @Nullable
    private static KenshiMobBase ownWorkerTarget() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return null;
        }
        if (!(mc.f_91077_ instanceof EntityHitResult ehr)) {
            return null;
        }
        if (!(ehr.m_82443_() instanceof KenshiMobBase kmb)
                || !kmb.m_6084_() || kmb.getCarrierId() >= 0) {
            return null;
        }
        if (mc.f_91074_.m_20270_(kmb) > 4.0F) {
            return null;
        }
        // A worker with no owner counts as not ours and yields null.
        return kmb.getOwnerUUID().map(id -> id.equals(mc.f_91074_.m_20148_()))
                .orElse(false) ? kmb : null;
    }

    /** A downed player under the crosshair in reach. */
    private static Player playerKoTarget() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return null;
        }
        if (!(mc.f_91077_ instanceof EntityHitResult ehr)) {
            return null;
        }
        // Our own player is excluded, and the down state comes from ClientKoPoseTracker by UUID
        // rather than from the entity itself.
        if (!(ehr.m_82443_() instanceof Player p) || p == mc.f_91074_
                || !p.m_6084_()
                || !com.alvidor.client.ClientKoPoseTracker.isDown(p.m_20148_())) {
            return null;
        }
        if (p.m_20202_() != null) {
            return null; // already carried
        }
        if (mc.f_91074_.m_20270_(p) > 4.0F) {
            return null;
        }
        return p;
    }

    /**
     * Cancels the inventory screen when aiming at a knocked-out worker or
     * downed player and sends the open-inventory action for that target
     * instead.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = EventPriority.HIGH)
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Both the survival and creative inventory screens are intercepted; any other screen opens
        // normally.
        if (!(event.getNewScreen() instanceof InventoryScreen)
                && !(event.getNewScreen() instanceof CreativeModeInventoryScreen)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        // Workers are checked before players, so only one request is sent per opening.
        KenshiMobBase kmb = koTarget();
        if (kmb != null) {
            event.setCanceled(true);
            // The local inventory stays closed; only the target's entity id goes to the server.
            KenshiPackets.CHANNEL.sendToServer(new CarryActionPacket(0, kmb.m_19879_()));
            return;
        }
        Player p = playerKoTarget();
        if (p != null) {
            // A downed player is handled the same way.
            event.setCanceled(true);
            KenshiPackets.CHANNEL.sendToServer(new CarryActionPacket(0, p.m_19879_()));
        }
    }

    // While the local player is being carried, attack and use inputs are
    // swallowed, including the hand swing.
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCarriedInput(
            net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null
                || !com.alvidor.carry.CarryRestrictions.isCarried(mc.f_91074_)) {
            return;
        }
        // Only attack and use are swallowed; other interaction keys pass through.
        if (event.isAttack() || event.isUseItem()) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    // --- hold-to-throw --------------------------------------------------
    // While carrying, press the carry button to start the hold; release
    // before the threshold = DROP, hold up to it = THROW.
    private static final int HOLD_TICKS = 8; // ~0.4s
    /**
     * Set on a press while carrying and cleared on release. heldTicks counts END ticks since that
     * press.
     */
    private static boolean holdTracking = false;

    private static int heldTicks = 0;

    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        // Only the mouse button matching the carry binding is handled; every other button passes
        // through untouched.
        if (event.getButton()
                != com.alvidor.client.input.KenshiKeyBindings.CARRY.getKey().m_84873_()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Ignored while any screen is open, so clicks inside menus stay with the GUI; only the
        // release that ends a hold already in progress is still handled.
        if (mc.f_91074_ == null || (mc.f_91080_ != null
                && !(holdTracking && event.getAction() == GLFW.GLFW_RELEASE))) {
            return;
        }

        if (event.getAction() == GLFW.GLFW_PRESS) {
            // Carrying takes priority, so a press never starts a second pick-up while something is
            // held.
            if (carrying()) {
                // Carrying: start tracking the hold and swallow the click.
                event.setCanceled(true);
                holdTracking = true;
                heldTicks = 0;
                return;
            }
            KenshiMobBase kmb = koTarget();
            if (kmb != null) {
                event.setCanceled(true);
                KenshiPackets.CHANNEL.sendToServer(
                        new CarryActionPacket(1, kmb.m_19879_()));
            } else {
                Player p = playerKoTarget();
                if (p != null) {
                    // Per keypress, not per tick: picking up a downed
                    // player is one deliberate act.
                    event.setCanceled(true);
                    KenshiPackets.CHANNEL.sendToServer(
                            new CarryActionPacket(1, p.m_19879_()));
                }
            }
        } else if (event.getAction() == GLFW.GLFW_RELEASE && holdTracking) {
            // Release: short hold = drop, long hold already fired its throw.
            event.setCanceled(true);
            holdTracking = false;
            // A release at 8 ticks or later sends nothing, because the tick handler already sent
            // the throw at exactly 8.
            if (heldTicks < HOLD_TICKS) {
                KenshiPackets.CHANNEL.sendToServer(
                        new CarryActionPacket(2, -1));
            }
        }
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase, so the set is rebuilt once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91073_ != null) {
            // Rebuilt from scratch each tick, so ids of dropped bodies disappear within one tick.
            CARRIERS.clear();
            for (Entity e : mc.f_91073_.m_104735_()) {
                if (e instanceof KenshiMobBase kmb && kmb.getCarrierId() >= 0) {
                    CARRIERS.add(kmb.getCarrierId());
                } else if (e instanceof Player carrier
                        && carrier.m_20197_().stream().anyMatch(p -> p instanceof Player)) {
                    // a carried player rides as a passenger of its carrier
                    CARRIERS.add(carrier.m_19879_());
                }
            }
            // We count as carrying if the set holds our id or if a player rides us as a passenger.
            selfCarrying = CARRIERS.contains(mc.f_91074_.m_19879_())
                    || mc.f_91074_.m_20197_().stream().anyMatch(p -> p instanceof Player);

            // Advance the hold timer; fire THROW at the threshold.
            if (holdTracking) {
                heldTicks++;
                // The equality check fires the throw once, on the tick the count reaches
                // HOLD_TICKS. Later ticks keep counting without resending.
                if (heldTicks == HOLD_TICKS) {
                    KenshiPackets.CHANNEL.sendToServer(
                            new CarryActionPacket(3, -1));
                }
            }
        } else {
            // With no player or level, nothing can be carried.
            CARRIERS.clear();
            selfCarrying = false;
        }
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onHud(net.minecraftforge.client.event.RenderGuiEvent.Post event) {
        if (!com.alvidor.config.KenshiClientConfig.showKeybindHints) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }

        String hint = null;
        // Hint priority: drop while carrying, then a downed worker, then a downed player, then one
        // of our own workers.
        if (carrying()) {
            hint = I18n.m_118938_("alvidor.hud.carry.drop");
        } else {
            KenshiMobBase kmb = koTarget();
            if (kmb != null) {
                hint = I18n.m_118938_("alvidor.hud.carry.pick");
            } else if (playerKoTarget() != null) {
                hint = I18n.m_118938_("alvidor.hud.carry.pick");
            } else if (ownWorkerTarget() != null) {
                // Aiming at one of our own workers.
                hint = I18n.m_118938_("alvidor.hud.carry.pick_own");
            }
        }
        if (hint == null) {
            return;
        }

        GuiGraphics g = event.getGuiGraphics();
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        int tw = mc.f_91062_.m_92895_(hint);

        // If a dialogable we can talk to is also under the crosshair, shift
        // the carry hint down one line so both read.
        boolean talkAlso = mc.f_91077_ instanceof EntityHitResult eh
                && eh.m_82443_() instanceof com.alvidor.dialog.IDialogable
                && eh.m_82443_() instanceof net.minecraft.world.entity.LivingEntity le
                && com.alvidor.entity.npc.TalkPolicy
                        .canTalk(le, mc.f_91074_)
                && com.alvidor.config.KenshiClientConfig.showKeybindHints;
        // Centred horizontally and 14 px below screen centre, or 12 px lower with a talk prompt.
        // For example, h=240 gives y=134 or 146.
        int x = (w - tw) / 2;
        int y = h / 2 + 14 + (talkAlso ? 12 : 0);

        // The box pads the text by 4 px on each side, 3 px above and down to y+10. It is drawn
        // first so the text sits on top.
        g.m_280509_(x - 4, y - 3, x + tw + 4, y + 10, 0xA0140D04);
        g.m_280056_(mc.f_91062_, hint, x, y, 0xFFE7A83C, true);
    }
}

package com.alvidor.client.event;

import com.alvidor.animal.AnimalKeep;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.gui.SquadRadialMenuScreen;
import com.alvidor.client.gui.SquadState;
import com.alvidor.client.gui.WorkOrdersTargetPick;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.client.limbo.LocalRaceCache;
import com.alvidor.client.ui.Notify;
import com.alvidor.client.ui.guide.GuideData;
import com.alvidor.client.ui.guide.GuideProgress;
import com.alvidor.client.ui.guide.GuideScreen;
import com.alvidor.client.ui.screens.BehaviorScreen;
import com.alvidor.client.ui.screens.MapScreen;
import com.alvidor.client.ui.screens.SettingsScreen;
import com.alvidor.client.ui.screens.SkillsScreen;
import com.alvidor.client.ui.screens.SquadsScreen;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.cosmetic.Perk;
import com.alvidor.cosmetic.SponsorPerks;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.CancelPretendPacket;
import com.alvidor.network.CarryActionPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.OpenBackpackPacket;
import com.alvidor.network.WorkGraphPickEntityPacket;
import com.alvidor.network.WorkGraphPickPacket;
import com.alvidor.race.KenshiRace;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientInputEvents {

    private ClientInputEvents() {}

    /**
     * The animal wheel when the crosshair is on a live Kenshi animal within 8
     * blocks that you keep. Null in any other case, so the squad wheel opens
     * instead.
     */
    private static SquadRadialMenuScreen ownAnimalWheel(Minecraft mc) {
        // A null hit result fails the first instanceof, so no separate null check is needed.
        if (!(mc.f_91077_ instanceof EntityHitResult ehr)
                || !(ehr.m_82443_() instanceof Mob mob)
                || !(mob instanceof KenshiAnimalEntity kenshiAnimal)
                || !mob.m_6084_() || mc.f_91074_.m_20270_(mob) > 8.0f) return null;
        AnimalKeep.ClientView keep = kenshiAnimal.body().clientKeep();
        if (keep == null || !mc.f_91074_.m_20148_().equals(keep.owner())) return null;
        return SquadRadialMenuScreen.forAnimal(mob, keep, AnimalKeep.packAnimal(kenshiAnimal.species()));
    }

    /**
     * Move Squad Next off Tab back to its default key, once: the config records
     * that it happened, and the player can rebind it afterwards.
     */
    private static void moveSquadKeyOffTab(Minecraft mc) {
        // Set before the Tab check so the check runs once per session; the flag is saved only when
        // a rebind happened, so a key already moved away is checked again next launch.
        KenshiClientConfig.squadKeyMoved = true;
        if (KenshiKeyBindings.SQUAD_NEXT.getKey().m_84873_() != 258) return; // GLFW_KEY_TAB; otherwise already rebound
        KenshiKeyBindings.SQUAD_NEXT.m_90848_(KenshiKeyBindings.SQUAD_NEXT.m_90861_());
        KeyMapping.m_90854_();
        mc.f_91066_.m_92169_();
        KenshiClientConfig.save();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // Ticked before the screen check, so it keeps running while a screen is open.
        KenshiKeyBindings.tickAltToggle();
        if (mc.f_91080_ != null) return;

        // Advance the hold-to-close fade once per tick, up to 54.
        if (SquadState.fadeTick < 54) {
            SquadState.fadeTick++;
        }

        // Each while loop drains all queued presses; several in one tick open the screen again,
        // and the last one stays.
        while (KenshiKeyBindings.SQUAD_WHEEL.m_90859_()) {
            SquadRadialMenuScreen animal = ownAnimalWheel(mc);
            mc.m_91152_(animal != null ? animal : new SquadRadialMenuScreen());
        }
        // Emote wheel: only for players with the emotes perk.
        while (KenshiKeyBindings.EMOTE_WHEEL.m_90859_()) {
            // Presses are consumed even without the perk, so they do not queue up.
            if (SponsorPerks.has(mc.f_91074_, Perk.EMOTES)) {
                mc.m_91152_(SquadRadialMenuScreen.forEmotes());
            }
        }
        while (KenshiKeyBindings.SQUAD_MANAGEMENT.m_90859_()) {
            mc.m_91152_(new SquadsScreen());
        }
        // Once-only rebind (see moveSquadKeyOffTab).
        if (!KenshiClientConfig.squadKeyMoved) moveSquadKeyOffTab(mc);
        // Cycle to the next squad; opens no screen.
        while (KenshiKeyBindings.SQUAD_NEXT.m_90859_()) SquadState.selectNext();
        while (KenshiKeyBindings.OPEN_SETTINGS.m_90859_()) {
            mc.m_91152_(new SettingsScreen(null));
        }
        while (KenshiKeyBindings.OPEN_GUIDE.m_90859_()) {
            mc.m_91152_(new GuideScreen(null, Notify.guidePage()));
        }
        // The server opens the backpack.
        while (KenshiKeyBindings.OPEN_BACKPACK.m_90859_()) {
            // A screen opened by an earlier loop this tick suppresses the request; the early
            // return above only covers screens open at the start of the tick.
            if (mc.f_91080_ == null) {
                KenshiPackets.CHANNEL.sendToServer(new OpenBackpackPacket());
            }
        }
        while (KenshiKeyBindings.OPEN_SKILLS.m_90859_()) {
            mc.m_91152_(new SkillsScreen());
        }
        while (KenshiKeyBindings.OPEN_MAP.m_90859_()) {
            mc.m_91152_(new MapScreen());
        }
        while (KenshiKeyBindings.OPEN_AI.m_90859_()) {
            mc.m_91152_(new BehaviorScreen());
        }

        // Show "what's new" once per version, after the player has been in the
        // world for a while.
        String minor = GuideData.modMinor();
        if (mc.f_91074_ != null
                && mc.f_91074_.f_19797_ > 100
                && GuideData.page("whatsnew") != null
                && !minor.equals(GuideProgress.seenWhatsNew())) {
            // Marked seen before opening, so closing the screen at once does not bring it back;
            // more than 100 ticks is about 5 seconds in the world.
            GuideProgress.seenWhatsNew(minor);
            mc.m_91152_(new GuideScreen(null, "whatsnew"));
        }
    }

    /**
     * Capture the right-click block target for Work Orders pick mode. Cancels the
     * normal interact so the click only sets the target.
     */
    @SubscribeEvent
    public static void onWorkOrdersPickClick(PlayerInteractEvent.RightClickBlock event) {
        if (!WorkOrdersTargetPick.active()) return;
        // Only the main-hand event acts; the off-hand event passes through uncancelled.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // graphNodeId is read before cancel() ends pick mode.
        KenshiPackets.CHANNEL.sendToServer(new WorkGraphPickPacket(
                WorkOrdersTargetPick.graphNodeId, event.getPos()));
        WorkOrdersTargetPick.cancel();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237115_("alvidor.msg.workorders.picked"), true);
            mc.f_91074_.m_5496_(SoundEvents.f_12216_.m_203334_(), 0.7f, 1.6f);
        }
    }

    /**
     * Capture the entity target for Work Orders animal pick mode. The interact is
     * cancelled in pick mode; the entity is only sent when picking an animal.
     */
    @SubscribeEvent
    public static void onWorkOrdersPickEntity(PlayerInteractEvent.EntityInteract event) {
        if (!WorkOrdersTargetPick.active()) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Entity clicks are swallowed for the whole pick mode; outside animal picking the mode
        // stays active and nothing is sent.
        if (!WorkOrdersTargetPick.pickingAnimal) return;
        KenshiPackets.CHANNEL.sendToServer(new WorkGraphPickEntityPacket(
                WorkOrdersTargetPick.graphNodeId, event.getTarget().m_19879_()));
        WorkOrdersTargetPick.cancel();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5496_(SoundEvents.f_12216_.m_203334_(), 0.7f, 1.6f);
        }
    }

    /**
     * Cancel Work Orders pick mode on a left-click on a block, and swallow the
     * click so it breaks nothing.
     */
    @SubscribeEvent
    public static void onWorkOrdersPickCancel(PlayerInteractEvent.LeftClickBlock event) {
        if (!WorkOrdersTargetPick.active()) return;
        // No hand check: any left-click on a block ends pick mode.
        event.setCanceled(true);
        WorkOrdersTargetPick.cancel();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237115_("alvidor.msg.workorders.pick_cancel"), true);
            mc.f_91074_.m_5496_(SoundEvents.f_12209_.m_203334_(), 0.6f, 0.8f);
        }
    }

    @SubscribeEvent
    public static void onMiddleClickCarry(InputEvent.MouseButton.Pre event) {
        if (event.getAction() != GLFW.GLFW_PRESS || event.getButton() != GLFW.GLFW_MOUSE_BUTTON_MIDDLE) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (!(mc.f_91077_ instanceof EntityHitResult ehr)) return;
        if (!(ehr.m_82443_() instanceof KenshiMobBase)) return;
        // Middle-click on a Kenshi mob: carry action.
        KenshiPackets.CHANNEL.sendToServer(new CarryActionPacket(1, ehr.m_82443_().m_19879_()));
        // Cancelled only once a Kenshi mob is under the crosshair, so middle-click keeps its
        // normal action on anything else.
        event.setCanceled(true);
    }

    /**
     * Alt+1 selects all squads, Alt+2..9 select a squad by index. Uses the raw key
     * event so alt+digit can be told apart from a plain digit.
     */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null) return;
        // Any movement key cancels playing dead.
        if (mc.f_91074_ != null) {
            // This runs before the Alt check, so plain movement presses count too; keys are
            // matched by their bound code.
            int k = event.getKey();
            boolean moves = k == mc.f_91066_.f_92085_.getKey().m_84873_()
                || k == mc.f_91066_.f_92087_.getKey().m_84873_()
                || k == mc.f_91066_.f_92086_.getKey().m_84873_()
                || k == mc.f_91066_.f_92088_.getKey().m_84873_();
            if (moves && ClientKoPoseTracker.isPlayingDead(mc.f_91074_.m_20148_())) {
                KenshiPackets.CHANNEL.sendToServer(new CancelPretendPacket());
            }
        }
        boolean alt = (event.getModifiers() & GLFW.GLFW_MOD_ALT) != 0;
        // Shift is passed on to the index selection.
        boolean shift = (event.getModifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
        if (!alt) return;
        int key = event.getKey();
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) {
            // Alt+1 gives idx 0 and selects all; Alt+2 gives idx 1 and selects squad index 0, and
            // Alt+9 selects squad index 7.
            int idx = key - GLFW.GLFW_KEY_1;
            if (idx == 0) {
                SquadState.selectAll();
            } else {
                SquadState.selectByIndex(idx - 1, shift);
            }
            // Consume the digit's hotbar click so the held slot does not change.
            if (idx < mc.f_91066_.f_92056_.length) {
                // idx is also that digit's hotbar slot; the bound check above keeps it within the
                // array.
                mc.f_91066_.f_92056_[idx].m_90859_();
            }
        }
    }

    private static boolean wasJumping = false;
    private static int jumpCooldownTicks = 0;
    private static final double JUMP_VY_UNDERWATER = 0.6;
    private static final int JUMP_COOLDOWN_TICKS = 20;

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        Player player = event.getEntity();

        // When limp the jump input is dropped, but the method goes on, so the water checks below
        // still run.
        if (player.m_7578_() && ClientKoPoseTracker.isLimp(player.m_20148_())) {
            player.m_6858_(false);
            event.getInput().f_108572_ = false;
        }

        // Each early return resets the edge and the cooldown, so the next time a robot is in water
        // its first press jumps at once.
        if (!player.m_7578_() || !player.m_20069_()) {
            wasJumping = false;
            jumpCooldownTicks = 0;
            return;
        }
        if (player.m_7500_() || player.m_5833_()) {
            wasJumping = false;
            jumpCooldownTicks = 0;
            return;
        }
        KenshiRace race = LocalRaceCache.current();
        if (race == null || !race.profile().isRobot()) {
            wasJumping = false;
            jumpCooldownTicks = 0;
            return;
        }

        player.m_6858_(false);

        // Robots in water: one fixed upward push per jump press, with a cooldown.
        if (jumpCooldownTicks > 0) jumpCooldownTicks--;
        // The cooldown counts calls of this handler, and only while all the conditions above hold.
        boolean pressed = event.getInput().f_108572_;
        if (pressed && !wasJumping && jumpCooldownTicks <= 0) {
            Vec3 dm = player.m_20184_();
            player.m_20334_(dm.f_82479_, JUMP_VY_UNDERWATER, dm.f_82481_);
            jumpCooldownTicks = JUMP_COOLDOWN_TICKS;
        }
        // Holding jump fires once; it must be released before the next push.
        wasJumping = pressed;
        // Jump input is always cleared here, so the only lift for a robot in water is the fixed
        // 0.6 push.
        event.getInput().f_108572_ = false;
    }
}

/*
 * Client-side Forge handlers that fit the local player's view, hitbox and rendering to the downed
 * and prone postures tracked by ClientKoPoseTracker, and to a first-person combat camera. A client
 * tick detects posture changes, freezes the body yaw on going down and calls m_6210_ on the
 * player; size events then shrink the hitbox and eye height while the posture lasts. Camera-angle
 * events move the camera through a setter found by reflection, smooth the offset against real
 * frame time, and publish it in camPickDX/DY/DZ. Render events draw the first-person body after
 * entities and adjust or cancel the vanilla hands. The player-render Pre handler poses the model,
 * and the matching Post handler restores the rotations it overwrote. While downed, block breaking,
 * block use and container screens are cancelled on the client.
 */
package com.alvidor.client.event;

import com.alvidor.AlviDor;
import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.layer.ArmorTexture;
import com.alvidor.client.limb.LimbPartVisibility;
import com.alvidor.client.limbo.PlayerModelRaceRegistry;
import com.alvidor.client.renderer.GhostTrailRenderer;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.DownedPose;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.config.KenshiClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Player camera and first-person view handling: downed/prone posture,
 * camera offsets, first-person body and hand rendering.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerCameraEvents {
    /**
     * Scratch buffer of three floats that KenshiAnimEngine.headOffset fills in model pixels. Both
     * camera paths reuse it, so no array is allocated per frame. Its contents are only meaningful
     * right after a call that returned true.
     */
    private static final float[] alvidor$HEAD_OFF = new float[3];
    /**
     * Only static handlers and static state live here, so the class is never instantiated.
     */
    private PlayerCameraEvents() {}

    /** Set while the local first-person body is rendered, so the player's own
     *  helmet can be skipped for that draw. */
    public static volatile boolean suppressFirstPersonHelmet = false;

    /** True if the LOCAL client player is currently downed. */
    static boolean localDown() {
        // Returns false while there is no local player, so callers need no null check of their
        // own.
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p != null && ClientKoPoseTracker.isDown(p.m_20148_());
    }

    /**
     * True if the LOCAL client player is "prone" — actively crawling OR
     * playing dead. Both postures share this check.
     */
    static boolean localProne() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // This is not exclusive with localDown. Callers that must pick one posture test localDown
        // first, except onCameraAngles.
        return p != null && (ClientKoPoseTracker.isCrawl(p.m_20148_())
                || ClientKoPoseTracker.isPlayingDead(p.m_20148_()));
    }

    /**
     * The effective states seen on the previous tick, already masked for the two player-mode
     * checks. onClientTick compares against them to act only on transitions.
     */
    private static boolean lastKoState = false;
    private static boolean lastCrawlState = false;
    /** True while the local player is KO'd; set on the rising edge of the KO state. */
    private static boolean koBodyFrozen = false;
    /** Body yaw captured at the moment of going down — used for the body for
     *  the whole downed duration so the downed body does not turn with the camera. */
    private static float koFrozenYaw = 0f;
    /** Smoothed 0→1 (ease 0.35). 1 = full first-person attack-body overlay active. */
    private static float attackBodyAmount = 0f;

    /** Ease rate for attack-body show/hide per rendered frame. */
    private static final float ATTACK_BODY_EASE = 0.35f;

    /** Downward slide (blocks) applied to the vanilla hand item pose while
     *  attackBodyAmount → 1, pushing the weapon out of the bottom of the
     *  screen as the custom body takes over the field of view. */
    private static final float HAND_SLIDE_DISTANCE = 1.2f;

    /** HumanoidModel instance reused every frame to render the player's helmet
     *  on the camera. Built lazily. */
    private static HumanoidModel<LivingEntity> cameraHelmetModel = null;

    /** Smoothed head-follow offset for the immersive camera. */
    private static double camSmoothX = 0, camSmoothY = 0, camSmoothZ = 0;

    /** Last applied camera offsets; zero when no offset is applied. */
    public static double camPickDX = 0, camPickDY = 0, camPickDZ = 0;

    /** Camera.setPosition is not public, so it is called reflectively. */
    private static final Method SET_CAM_POS;

    /** Smoothed offset for the attack camera (non-immersive mode). */
    private static double atkSmoothX, atkSmoothY, atkSmoothZ;
    /**
     * Multiplier on the head-follow offset in the attack camera; at 1.0 the model-pixel offset is
     * used unscaled.
     */
    private static final double ATTACK_CAM_STRENGTH = 1.0;
    /**
     * Time constant in seconds for smoothAlpha. At 60 fps (dt about 0.0167) the attack camera
     * closes about 38% of the remaining gap each frame (1 - e^-0.476).
     */
    private static final double ATTACK_CAM_TAU = 0.035;
    /**
     * Blocks added along the camera's look vector while fighting, on top of the head follow.
     */
    private static final double ATTACK_CAM_FORWARD = 0.32;
    /**
     * Immersive time constants, chosen by whether the player is fighting. At 60 fps, 0.045 gives
     * alpha of about 0.31 and 0.09 gives about 0.17, so the camera follows the head roughly twice
     * as fast during combat.
     */
    private static final double IMMERSIVE_TAU_ATTACK = 0.045;
    private static final double IMMERSIVE_TAU_IDLE = 0.09;
    /**
     * Shared by both camera paths through frameDelta. Zero means no frame has been timed yet.
     */
    private static long lastCamNanos;

    /** Model rotations saved before the downed/crawl pose is applied, restored after rendering. */
    private static boolean didPronePose = false;
    /**
     * These are only valid while didPronePose is true. The head's Z rotation is not saved because
     * neither posture writes it.
     */
    private static float pBodyXRot, pBodyYRot, pBodyZRot;
    private static float pRightArmXRot, pRightArmYRot, pRightArmZRot;
    private static float pLeftArmXRot, pLeftArmYRot, pLeftArmZRot;
    private static float pRightLegXRot, pRightLegYRot, pRightLegZRot;
    private static float pLeftLegXRot, pLeftLegYRot, pLeftLegZRot;
    private static float pHeadXRot, pHeadYRot;

    static {
        // Two method names are tried in turn. If neither exists, SET_CAM_POS stays null and
        // onCameraAngles clears the offsets and returns before any invoke, which turns off every
        // camera offset.
        Method m = null;
        try {
            m = Camera.class.getDeclaredMethod("m_90584_", double.class, double.class, double.class);
            m.setAccessible(true);
        } catch (NoSuchMethodException e1) {
            try {
                m = Camera.class.getDeclaredMethod("setPosition", double.class, double.class, double.class);
                m.setAccessible(true);
            } catch (NoSuchMethodException e2) {
                AlviDor.LOGGER.warn("[AlviDor] Camera.setPosition not found, camera offset disabled");
            }
        }
        SET_CAM_POS = m;
    }

    // ── Client tick ──────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase runs this once per tick, after the tick's own updates.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Returns while f_91080_ is non-null. A posture change during that time is caught on the
        // first tick after it clears, because the last states are not updated meanwhile.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        // Downed/prone states are ignored in creative and spectator.
        boolean isKo = localDown()
                && !mc.f_91074_.m_7500_() && !mc.f_91074_.m_5833_();
        boolean isCrawling = localProne()
                && !mc.f_91074_.m_7500_() && !mc.f_91074_.m_5833_();

        if (isKo) {
            mc.f_91074_.m_6862_(false);
            // Example: a velocity of (0.2, -0.3, 0.1) becomes (0, -0.3, 0), and a velocity of
            // (0.2, 0.08, -0.1) becomes (0, 0, 0), so a downed player can fall but not slide or
            // rise.
            Vec3 mov = mc.f_91074_.m_20184_();
            // Zero horizontal drift; only downward vertical motion is kept.
            mc.f_91074_.m_20334_(0, Math.min(mov.f_82480_, 0.0), 0);
        }

        // Capture the body yaw on the rising edge of the KO state.
        if (isKo && !lastKoState) {
            // Captured once, on the first tick of the downed state. renderFirstPersonBody and
            // onRenderPlayerPre use it instead of the live yaw while koBodyFrozen is set.
            koFrozenYaw = mc.f_91074_.m_146908_();
            koBodyFrozen = true;
        }
        if (!isKo) {
            koBodyFrozen = false;
        }
        // m_6210_ is called only on a transition of either state, not every tick. Both last states
        // are updated together, so a simultaneous change of both triggers a single call.
        if (isKo != lastKoState || isCrawling != lastCrawlState) {
            lastKoState = isKo;
            lastCrawlState = isCrawling;
            mc.f_91074_.m_6210_();
        }
    }

    // ── Render-level: first-person body (after entities) ──────────────────────
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawing at this stage puts the first-person body into the world once per frame, after
        // the other entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        boolean eligible = mc.f_91074_ != null && mc.f_91073_ != null
                && !mc.f_91074_.m_5833_()
                && mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON;
        // Resetting here means the overlay starts from zero on returning to first person instead
        // of resuming a stale value.
        if (!eligible) { attackBodyAmount = 0f; return; }

        // There are three modes. Immersive with showBody draws the full body each frame. Immersive
        // without it draws nothing. Non-immersive eases an arms-only overlay in while attacking or
        // guarding.
        boolean permanentBody = KenshiClientConfig.immersiveCamEnabled && KenshiClientConfig.showBody;
        float pt = event.getPartialTick();

        if (permanentBody) {
            // Immersive + body: full body always visible in first person
            attackBodyAmount = 0f;
            renderFirstPersonBody(event.getPoseStack(), mc, camPos(event), pt);
            return;
        }
        if (KenshiClientConfig.immersiveCamEnabled) {
            // Immersive + no body: hide body
            attackBodyAmount = 0f;
            return;
        }

        // ── KENSHI MODE: arm-only overlay during attacks/blocks ──
        // Animate every frame so the smoothed attackBodyAmount actually eases.
        KenshiAnimEngine.computePose(mc.f_91074_,
                mc.f_91074_.f_267362_.m_267590_(pt), mc.f_91074_.f_267362_.m_267711_(pt),
                mc.f_91074_.f_19797_ + pt);
        // A guard with a shield in use does not count. Only non-shield guarding or an attack shows
        // the overlay.
        boolean shieldBlock = mc.f_91074_.m_6117_()
                && (mc.f_91074_.m_21211_().m_41720_() instanceof ShieldItem);
        boolean attacking = KenshiAnimEngine.isAttacking(mc.f_91074_)
                || (ClientBlockInput.isGuarding() && !shieldBlock);

        float ease = ATTACK_BODY_EASE;
        // The ease is per frame, not time-based. From 0 while attacking it goes 0.35, 0.58, 0.73;
        // after an attack ends it falls by a factor of 0.65 per frame and drops under 0.01 on the
        // 11th frame (0.65^11 is about 0.009), where it snaps to 0.
        attackBodyAmount += ((attacking ? 1f : 0f) - attackBodyAmount) * ease;
        if (attackBodyAmount < 0.01f) { attackBodyAmount = 0f; return; }

        // The finally block clears armsOnly even if rendering throws, so later player renders are
        // not left limited to arms.
        LimbPartVisibility.armsOnly = true;
        try {
            renderFirstPersonBody(event.getPoseStack(), mc, camPos(event), pt);
        } finally { LimbPartVisibility.armsOnly = false; }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────
    private static Vec3 camPos(RenderLevelStageEvent event) {
        return event.getCamera().m_90583_();
    }

    /**
     * Returns the downward hand-slide factor [0, 1]. Only applies in Kenshi
     * mode — in immersive mode it returns 0 and keeps the vanilla arm at its
     * normal position.
     */
    private static float handSlideAmount() {
        return KenshiClientConfig.immersiveCamEnabled ? 0f : attackBodyAmount;
    }

    /**
     * Checks run in order: offhand lock, amputation, attack slide, then the immersive helmet and
     * arm visibility. An earlier cancel skips the later steps for that hand.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.m_5833_()) return;
        // Hide the offhand while AttackMoves locks it.
        if (event.getHand() == InteractionHand.OFF_HAND
                && AttackMoves.offhandLocked(mc.f_91074_)) { event.setCanceled(true); return; }
        // Amputation: hide the hand of a lost arm (main = right, off = left).
        LimbHealthData limbs = PlayerLimbHud.getLastLimbs();
        // With no limb data yet, amputation is not checked and both hands render.
        if (limbs != null) {
            LimbType lt = (event.getHand() == InteractionHand.MAIN_HAND)
                    ? LimbType.RIGHT_ARM
                    : LimbType.LEFT_ARM;
            if (limbs.isAmputated(lt)) { event.setCanceled(true); return; }
        }

        // Example: slide 0.3 moves the hand down 0.36 blocks (0.3 × 1.2). Above 0.6 the hand is
        // cancelled; with the 0.35 ease that happens on the third attacking frame (0.73).
        float slide = handSlideAmount();
        if (slide > 0.001f) {
            if (slide > 0.6f) {
                // Attack-swing: suppress vanilla hand entirely.
                event.setCanceled(true);
                return;
            } else {
                // Slide hand down to make room for the attack body
                event.getPoseStack().m_252880_(0f, -slide * HAND_SLIDE_DISTANCE, 0f);
            }
        }

        // In non-immersive mode the vanilla hands stay, possibly slid down.
        if (!KenshiClientConfig.immersiveCamEnabled) return;

        // Immersive mode: the helmet on the camera (not while downed or prone),
        // plus optional vanilla first-person arms.
        if (event.getHand() == InteractionHand.MAIN_HAND
                && KenshiClientConfig.helmetOnCamera
                && !localDown() && !localProne())
            renderCameraHelmet(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), mc.f_91074_);

        // When vanilla arms are off, both hand events are cancelled after the helmet has been
        // drawn.
        if (KenshiClientConfig.showVanillaArms) return;
        event.setCanceled(true);
    }

    /**
     * Renders the player's equipped helmet in camera-local space, drawn with
     * a reused HumanoidModel head and the helmet's armor texture.
     */
    private static void renderCameraHelmet(PoseStack ps,
                                            MultiBufferSource buf,
                                            int light,
                                            LocalPlayer player) {
        // An empty slot or any non-armor item returns here, so nothing is drawn.
        ItemStack helmet = player.m_6844_(EquipmentSlot.HEAD);
        if (!(helmet.m_41720_() instanceof ArmorItem armor)) return;

        // Build the model on first render; only the head is drawn.
        if (cameraHelmetModel == null) {
            cameraHelmetModel = new HumanoidModel<>(
                    Minecraft.m_91087_()
                            .m_167973_()
                            .m_171103_(ModelLayers.f_171165_));
        }
        // One model instance is shared by every frame, so each part's state must be set below
        // before drawing rather than assumed.
        HumanoidModel<LivingEntity> m = cameraHelmetModel;

        // Reset the head to a neutral pose and hide all other parts.
        m.m_8009_(false);
        m.f_102808_.f_104207_ = true;
        // Offsets and rotations are zeroed each frame so nothing left in the part from earlier use
        // shifts the helmet.
        m.f_102808_.f_104200_ = 0; m.f_102808_.f_104201_ = 0; m.f_102808_.f_104202_ = 0;
        m.f_102808_.f_104203_ = 0; m.f_102808_.f_104204_ = 0; m.f_102808_.f_104205_ = 0;

        // The push is paired with the pop at the end. The hand event's matrices are restored for
        // the hands that render after this.
        ps.m_85836_();

        // Replace the matrices with camera-local transforms.
        ps.m_85850_().m_252922_().identity();
        ps.m_85850_().m_252943_().identity();

        // Camera-local offset:
        //   side = X offset, up = Y offset,
        //   fwd  = distance in front of the camera (negated, since -Z is forward).
        ps.m_85837_(KenshiClientConfig.helmetCamSide,
                     KenshiClientConfig.helmetCamUp,
                     -KenshiClientConfig.helmetCamFwd);
        // Transforms apply in order: translate, then yaw (180 degrees plus helmetCamYaw), then
        // pitch, then scale. Each step acts in the space left by the previous one.
        ps.m_252781_(Axis.f_252436_.m_252977_(180f + (float) KenshiClientConfig.helmetCamYaw));
        ps.m_252781_(Axis.f_252529_.m_252977_((float) KenshiClientConfig.helmetCamPitch));
        float s = (float) KenshiClientConfig.helmetCamScale;
        ps.m_85841_(s, s, s);
        // Flip into model space
        ps.m_85841_(-1f, -1f, 1f);
        ps.m_252880_(0f, -0.25f, 0f);

        VertexConsumer vc = buf.m_6299_(
                RenderType.m_110431_(helmetTexture(armor)));
        m.f_102808_.m_104301_(ps, vc, light, OverlayTexture.f_118083_);
        ps.m_85849_();
    }

    /** Resolves the armor-layer texture of the helmet's material. */
    private static ResourceLocation helmetTexture(ArmorItem armor) {
        return ArmorTexture.ofMaterial(
                armor.m_40401_().m_6082_(), 1, false);
    }

    private static void renderFirstPersonBody(PoseStack ps, Minecraft mc, Vec3 camPos, float pt) {
        EntityRenderer<?> raw = mc.m_91290_().m_114382_(mc.f_91074_);
        // Any renderer that is not a PlayerRenderer leaves the body undrawn.
        if (!(raw instanceof PlayerRenderer pr)) return;
        // The event's pose stack is camera-relative, so the body is placed at the interpolated
        // player position minus the camera position. Example: a previous x of 10.0, a current x of
        // 10.4 and pt 0.5 give 10.2; with the camera at 10.2, dx is 0.
        double dx = Mth.m_14139_(pt, mc.f_91074_.f_19790_, mc.f_91074_.m_20185_())  - camPos.f_82479_;
        double dy = Mth.m_14139_(pt, mc.f_91074_.f_19791_, mc.f_91074_.m_20186_())  - camPos.f_82480_;
        double dz = Mth.m_14139_(pt, mc.f_91074_.f_19792_, mc.f_91074_.m_20189_())  - camPos.f_82481_;
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        int light = LevelRenderer.m_109541_(mc.f_91073_, mc.f_91074_.m_20183_());
        boolean fpKo = localDown();
        boolean fpCrawl = localProne();
        // The frozen yaw is used only when downed and already frozen. In creative, onClientTick
        // never sets koBodyFrozen, so the live yaw is used.
        float entityYaw = (fpKo && koBodyFrozen) ? koFrozenYaw : mc.f_91074_.m_146908_();
        ps.m_85836_();
        ps.m_85837_(dx, dy, dz);
        // Suppress the player's own helmet for this draw while the helmet is
        // shown on the camera (not while downed or prone).
        suppressFirstPersonHelmet = KenshiClientConfig.helmetOnCamera && !fpKo && !fpCrawl;
        pr.m_7392_(mc.f_91074_, entityYaw, pt, ps, buf, light);
        suppressFirstPersonHelmet = false;
        ps.m_85849_();
        buf.m_109911_();
    }

    /** Non-immersive camera: follows the head offset and leans forward while attacking or guarding. */
    private static void applyAttackCamera(ViewportEvent.ComputeCameraAngles event, Minecraft mc) {
        // Any exception thrown inside zeroes the published offsets, but the smoothed atkSmooth
        // values are kept for the next frame.
        try {
            boolean fighting = KenshiAnimEngine.isAttacking(mc.f_91074_) || ClientBlockInput.isGuarding();
            double tx = 0, ty = 0, tz = 0;
            if (fighting) {
                float pt = (float) event.getPartialTick();
                float[] headOff = alvidor$HEAD_OFF;
                if (KenshiAnimEngine.headOffset(mc.f_91074_, pt, headOff)) {
                    // The head offset in model pixels is divided by 16 to get blocks, then rotated
                    // by body yaw. With headOff (0, 0, 8) and yaw 0 this gives (0, 0, -0.5); with
                    // yaw 90 it gives (0.5, 0, 0). Y is negated because model Y points down.
                    float mx = headOff[0] / 16f, my = headOff[1] / 16f, mz = headOff[2] / 16f;
                    float interpYaw = Mth.m_14189_(pt, mc.f_91074_.f_20884_, mc.f_91074_.f_20883_);
                    float yaw = (float) Math.toRadians(interpYaw);
                    float cosYaw = Mth.m_14089_(yaw), sinYaw = Mth.m_14031_(yaw);
                    tx = (mx * cosYaw + mz * sinYaw) * ATTACK_CAM_STRENGTH;
                    ty = -my * ATTACK_CAM_STRENGTH;
                    tz = (mx * sinYaw - mz * cosYaw) * ATTACK_CAM_STRENGTH;
                }
                // Adds 0.32 blocks along the view direction, which leans the camera into the
                // swing.
                Vector3f look = event.getCamera().m_253058_();
                tx += look.x * ATTACK_CAM_FORWARD;
                ty += look.y * ATTACK_CAM_FORWARD;
                tz += look.z * ATTACK_CAM_FORWARD;
            }
            // While not fighting the target is zero, so the same smoothing eases the camera back
            // to its unmodified position.
            double a = smoothAlpha(frameDelta(), ATTACK_CAM_TAU);
            atkSmoothX += (tx - atkSmoothX) * a;
            atkSmoothY += (ty - atkSmoothY) * a;
            atkSmoothZ += (tz - atkSmoothZ) * a;
            // Published so that other code can read the offset this frame actually applied.
            camPickDX = atkSmoothX;
            camPickDY = atkSmoothY;
            camPickDZ = atkSmoothZ;
            Camera cam = event.getCamera();
            Vec3 pos = cam.m_90583_();
            SET_CAM_POS.invoke(cam, pos.f_82479_ + atkSmoothX, pos.f_82480_ + atkSmoothY, pos.f_82481_ + atkSmoothZ);
        } catch (Exception ignored) {
            camPickDX = 0; camPickDY = 0; camPickDZ = 0;
        }
    }

    /** Seconds since the previous camera frame, clamped to [0.001, 0.1]. */
    private static double frameDelta() {
        long now = System.nanoTime();
        // The first call assumes 60 fps. Both camera paths call this once per frame, and since
        // they share lastCamNanos, dt measures time between camera frames.
        double dt = lastCamNanos == 0L ? 1.0 / 60.0 : (now - lastCamNanos) / 1e9;
        lastCamNanos = now;
        // Clamping keeps a long pause from jumping the camera. A 0.5 s stall becomes 0.1, which
        // gives alpha 0.94 at tau 0.035 rather than effectively 1.
        return Math.max(0.001, Math.min(0.1, dt));
    }

    /** Frame-rate independent exponential smoothing factor for time constant tau. */
    private static double smoothAlpha(double dt, double tau) {
        // alpha tends to 0 as dt shrinks, and equals about 0.632 when dt equals tau, so the
        // convergence speed does not depend on frame rate.
        return 1.0 - Math.exp(-dt / tau);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        // With no usable setter or no player, offsets are cleared so readers of camPickD* see
        // zero.
        if (SET_CAM_POS == null || mc.f_91074_ == null) {
            camPickDX = 0; camPickDY = 0; camPickDZ = 0;
            return;
        }

        if (mc.f_91074_.m_5833_() || mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
            camPickDX = 0; camPickDY = 0; camPickDZ = 0;
            return;
        }

        // Kenshi mode (and immersive mode in creative) uses the attack camera.
        if (!KenshiClientConfig.immersiveCamEnabled || mc.f_91074_.m_7500_()) {
            applyAttackCamera(event, mc);
            return;
        }

        Camera cam = event.getCamera();
        Vec3 pos = cam.m_90583_();
        boolean ko = localDown();
        boolean crawling = localProne();

        // Checked before the downed case, so a player who is both prone and downed gets no camera
        // offset here; their eye height has already been lowered by onEntitySize.
        if (crawling) {
            camPickDX = 0; camPickDY = 0; camPickDZ = 0;
            return;
        }

        // KO: place the camera behind and beside the body's center.
        if (ko) {
            Vec3 ctr = mc.f_91074_.m_20191_().m_82399_();
            double cx = ctr.f_82479_, cy = ctr.f_82480_, cz = ctr.f_82481_;
            // 0.017453292 converts degrees to radians. The orbit yaw is the player's yaw plus
            // koOrbitYaw, so the camera turns with the mouse around the body.
            float yr = (mc.f_91074_.m_146908_() + (float) KenshiClientConfig.koOrbitYaw) * 0.017453292F;
            float pr = mc.f_91074_.m_146909_() * 0.017453292F;
            double lookX = -Mth.m_14031_(yr) * Mth.m_14089_(pr);
            double lookY = -Mth.m_14031_(pr);
            double lookZ =  Mth.m_14089_(yr) * Mth.m_14089_(pr);
            double rightX = Mth.m_14089_(yr);
            double rightZ = Mth.m_14031_(yr);
            double side = KenshiClientConfig.koCamSide;
            try {
                // Example: yaw 0, pitch 0 and koOrbitYaw 0 give look (0, 0, 1) and right (1, 0,
                // 0). With koCamBack 2, koCamSide 0.5 and koCamUp 1 the camera sits at (cx + 0.5,
                // cy + 1, cz - 2). Looking down makes lookY negative, which raises the camera.
                SET_CAM_POS.invoke(cam, cx - lookX * KenshiClientConfig.koCamBack + rightX * side,
                                        cy - lookY * KenshiClientConfig.koCamBack + KenshiClientConfig.koCamUp,
                                        cz - lookZ * KenshiClientConfig.koCamBack + rightZ * side);
            } catch (Exception ignored) {}
            if (KenshiClientConfig.koCamPitch != 0) {
                event.setPitch(event.getPitch() + (float) KenshiClientConfig.koCamPitch);
            }
            // Offsets are reported as zero in this branch even though the camera was moved.
            camPickDX = 0; camPickDY = 0; camPickDZ = 0;
            return;
        }

        try {
            Vector3f fwd  = cam.m_253058_();
            Vector3f up   = cam.m_253028_();
            Vector3f left = cam.m_252775_();

            // The forward push is dropped to zero whenever m_21254_ is true.
            double fw = mc.f_91074_.m_21254_() ? 0 : KenshiClientConfig.walkCamForward;
            double upv = KenshiClientConfig.walkCamUp;
            double sd = KenshiClientConfig.walkCamSide;

            double extraX = 0, extraY = 0, extraZ = 0;

            // Follow the animated head offset (model pixels → blocks), rotated by body yaw.
            float pt = (float) event.getPartialTick();
            float[] headOff = alvidor$HEAD_OFF;
            // On failure the buffer is cleared, so a stale offset from an earlier frame is not
            // followed.
            if (!KenshiAnimEngine.headOffset(mc.f_91074_, pt, headOff)) {
                headOff[2] = 0f;
                headOff[1] = 0f;
                headOff[0] = 0f;
            }
            float mx = headOff[0] / 16f, my = headOff[1] / 16f, mz = headOff[2] / 16f;
            float interpYaw = Mth.m_14189_(pt, mc.f_91074_.f_20884_, mc.f_91074_.f_20883_);
            float yaw = (float) Math.toRadians(interpYaw);
            float cosYaw = Mth.m_14089_(yaw), sinYaw = Mth.m_14031_(yaw);
            extraX = mx * cosYaw + mz * sinYaw;
            extraY = -my;
            extraZ = mx * sinYaw - mz * cosYaw;
            // Vertical head follow is halved whenever m_6047_ is true.
            if (mc.f_91074_.m_6047_()) {
                extraY *= 0.5;
            }

            boolean fightingNow = KenshiAnimEngine.isAttacking(mc.f_91074_) || ClientBlockInput.isGuarding();
            double a = smoothAlpha(frameDelta(), fightingNow ? IMMERSIVE_TAU_ATTACK : IMMERSIVE_TAU_IDLE);
            camSmoothX += (extraX - camSmoothX) * a;
            camSmoothY += (extraY - camSmoothY) * a;
            camSmoothZ += (extraZ - camSmoothZ) * a;
            extraX = camSmoothX;
            extraY = camSmoothY;
            extraZ = camSmoothZ;

            // The left vector is subtracted, so a positive walkCamSide moves the camera right.
            // Example: fwd (0,0,1), up (0,1,0), left (1,0,0), with fw 0.1, upv 0.05, sd 0.2 and no
            // head offset, give (-0.2, 0.05, 0.1).
            double totalDX = fwd.x * fw + up.x * upv - left.x * sd + extraX;
            double totalDY = fwd.y * fw + up.y * upv - left.y * sd + extraY;
            double totalDZ = fwd.z * fw + up.z * upv - left.z * sd + extraZ;
            camPickDX = totalDX;
            camPickDY = totalDY;
            camPickDZ = totalDZ;
            SET_CAM_POS.invoke(cam, pos.f_82479_ + totalDX, pos.f_82480_ + totalDY, pos.f_82481_ + totalDZ);
        } catch (Exception ignored) {}
    }

    // ── Downed interaction blocks ───────────────────────────────────────────────
    @SubscribeEvent
    public static void onBlockBreakClient(BlockEvent.BreakEvent event) {
        if (!event.getLevel().m_5776_()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Players for whom m_7500_ is true are exempt, as in the other downed interaction checks.
        if (mc.f_91074_ == null || mc.f_91074_.m_7500_()) return;
        if (localDown()) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRightClickBlockClient(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getLevel().m_5776_()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.m_7500_()) return;
        if (!localDown()) return;
        event.setCanceled(true);
        // Both results are denied as well as cancelling the event, so neither the item use nor the
        // block use goes through.
        event.setUseItem(Event.Result.DENY);
        event.setUseBlock(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void onScreenOpenKoCheck(ScreenEvent.Opening event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.m_7500_()) return;
        if (!localDown()) return;
        // Only container screens are blocked; every other screen still opens while downed.
        if (event.getScreen() instanceof AbstractContainerScreen) {
            event.setCanceled(true);
        }
    }

    // ── Hitbox / eye height ─────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onEntitySize(EntityEvent.Size event) {
        Minecraft mc = Minecraft.m_91087_();
        // Does nothing until a level, a player and m_91403_ are all present.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91403_() == null) return;
        if (event.getEntity() != mc.f_91074_) {
            remotePlayerSize(mc, event);
            return;
        }
        if (mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return;
        if (localDown()) {
            float eyeH = (float) KenshiClientConfig.koCamY;
            // Width stays 0.6 and the eye sits at the configured height. Example: koCamY 0.3 gives
            // a height of max(0.45, 0.4) = 0.45, and 0.2 gives the floor 0.4. Crawling uses a
            // floor of 0.5. When neither posture holds, the event is left unchanged.
            event.setNewSize(EntityDimensions.m_20398_(0.6f, Math.max(eyeH + 0.15f, 0.4f)));
            event.setNewEyeHeight(eyeH);
        } else if (localProne()) {
            float eyeH = (float) KenshiClientConfig.crawlCamY;
            event.setNewSize(EntityDimensions.m_20398_(0.6f, Math.max(eyeH + 0.15f, 0.5f)));
            event.setNewEyeHeight(eyeH);
        }
    }

    private static void remotePlayerSize(Minecraft mc, EntityEvent.Size event) {
        // Only RemotePlayer entities in the current client level are resized. DownedPose.sizeFor
        // returning null leaves that player's size unchanged.
        if (!(event.getEntity() instanceof RemotePlayer p)) return;
        if (p.m_9236_() != mc.f_91073_) return;
        UUID id = p.m_20148_();
        boolean down = ClientKoPoseTracker.isDown(id);
        boolean prone = ClientKoPoseTracker.isCrawl(id) || ClientKoPoseTracker.isPlayingDead(id);
        EntityDimensions size = DownedPose.sizeFor(down, prone);
        if (size == null) return;
        event.setNewSize(size);
        event.setNewEyeHeight(DownedPose.eyeFor(down));
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof RemotePlayer p) {
            // m_6210_ is called once on each RemotePlayer entering a client level.
            p.m_6210_();
        }
    }

    @SubscribeEvent
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.getEntity() != mc.f_91074_) return;
        if (mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return;
        // No jumping while downed or prone.
        if (localDown() || localProne()) {
            Vec3 mov = mc.f_91074_.m_20184_();
            // Horizontal velocity is kept and only the vertical component the jump set is zeroed.
            mc.f_91074_.m_20334_(mov.f_82479_, 0.0, mov.f_82481_);
        }
    }

    // ── Player rendering ────────────────────────────────────────────────────────
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onRenderPlayerGhosts(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (PlayerModelRaceRegistry.get(player.m_20148_()) != null) return;
        float pt = event.getPartialTick();
        // Time is passed in seconds at 20 ticks per second. For example, tick 100 with pt 0.5
        // gives 5.025.
        GhostTrailRenderer.render(player, event.getRenderer().m_7200_(), event.getPoseStack(),
                event.getMultiBufferSource(), event.getPackedLight(), pt, (player.f_19797_ + pt) / 20f);
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.getEntity() != mc.f_91074_) return;
        if (mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return;

        LimbHealthData limbs = PlayerLimbHud.getLastLimbs();
        boolean ko = localDown();
        boolean crawling = localProne();
        // First person here also requires f_91080_ to be null.
        boolean fp = mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON && mc.f_91080_ == null;

        // Body transform around the body yaw: tilt, pivot offset and scale per posture.
        if (ko) {
            float yaw = koBodyFrozen ? koFrozenYaw : mc.f_91074_.m_146908_();
            PoseStack ps = event.getPoseStack();
            // Rotating into the body's facing frame, applying the tilt, offset and scale, and then
            // rotating back keeps the pivot offsets relative to where the body faces. The
            // renderer's own yaw rotation that follows is unaffected. The frozen yaw keeps the
            // tilt aligned with the body at the moment it went down.
            ps.m_252781_(Axis.f_252436_.m_252977_(180f - yaw));
            ps.m_252781_(Axis.f_252529_.m_252977_((float) KenshiClientConfig.koBodyTilt));
            ps.m_85837_(KenshiClientConfig.koPivotSide, KenshiClientConfig.koPivotUp, KenshiClientConfig.koPivotFwd);
            if (KenshiClientConfig.koScale != 1.0) {
                float s = (float) KenshiClientConfig.koScale;
                ps.m_85841_(s, s, s);
            }
            ps.m_252781_(Axis.f_252436_.m_252977_(-(180f - yaw)));
        } else if (crawling) {
            float bodyYaw = mc.f_91074_.m_146908_();
            PoseStack ps = event.getPoseStack();
            ps.m_252781_(Axis.f_252436_.m_252977_(180f - bodyYaw));
            ps.m_252781_(Axis.f_252529_.m_252977_((float) KenshiClientConfig.crawlBodyTilt));
            ps.m_85837_(KenshiClientConfig.crawlPivotSide, KenshiClientConfig.crawlPivotUp,
                    KenshiClientConfig.crawlPivotFwd);
            if (KenshiClientConfig.crawlScale != 1.0) {
                float s = (float) KenshiClientConfig.crawlScale;
                ps.m_85841_(s, s, s);
            }
            ps.m_252781_(Axis.f_252436_.m_252977_(-(180f - bodyYaw)));
        } else if (fp) {
            float bodyYaw = mc.f_91074_.m_146908_();
            PoseStack ps = event.getPoseStack();
            ps.m_252781_(Axis.f_252436_.m_252977_(180f - bodyYaw));
            ps.m_85837_(KenshiClientConfig.walkBodySide, KenshiClientConfig.walkBodyUp,
                    KenshiClientConfig.walkBodyFwd);
            if (KenshiClientConfig.walkBodyScale != 1.0) {
                float s = (float) KenshiClientConfig.walkBodyScale;
                ps.m_85841_(s, s, s);
            }
            ps.m_252781_(Axis.f_252436_.m_252977_(-(180f - bodyYaw)));
        }

        PlayerModel<?> model = event.getRenderer().m_7200_();
        if (fp && !ko) {
            // In first person the head and f_102809_ rotations are zeroed whenever the player is
            // not downed.
            model.f_102808_.f_104203_ = 0f;
            model.f_102808_.f_104204_ = 0f;
            model.f_102808_.f_104205_ = 0f;
            model.f_102809_.f_104203_ = 0f;
            model.f_102809_.f_104204_ = 0f;
            model.f_102809_.f_104205_ = 0f;
        }
        // Without limb data no posture pose is applied, and didPronePose is left as the last frame
        // set it.
        if (limbs == null) return;

        if (ko) {
            saveModelPose(model);
            // Downed: limbs spread flat.
            model.f_102810_.f_104203_ = 0f;
            model.f_102810_.f_104204_ = 0f;
            model.f_102810_.f_104205_ = 0f;
            model.f_102808_.f_104203_ = 0f;
            model.f_102808_.f_104204_ = 0f;
            model.f_102811_.f_104203_ = 0f;
            model.f_102811_.f_104204_ = 0f;
            // The arms are spread sideways by ±0.98 rad (about 56 degrees) and the legs by ±0.45
            // rad (about 26 degrees), mirrored between the right and left parts.
            model.f_102811_.f_104205_ = 0.98174775f;
            model.f_102812_.f_104203_ = 0f;
            model.f_102812_.f_104204_ = 0f;
            model.f_102812_.f_104205_ = -0.98174775f;
            model.f_102813_.f_104203_ = 0f;
            model.f_102813_.f_104204_ = 0f;
            model.f_102813_.f_104205_ = 0.44879895f;
            model.f_102814_.f_104203_ = 0f;
            model.f_102814_.f_104204_ = 0f;
            model.f_102814_.f_104205_ = -0.44879895f;
        } else if (crawling) {
            saveModelPose(model);
            // Crawl: arms reach forward and swing with the walk cycle; unusable legs drag.
            float walkPos = event.getEntity().f_267362_.m_267590_(event.getPartialTick());
            float walkSpd = event.getEntity().f_267362_.m_267711_(event.getPartialTick());
            // Example: a walk speed of 0 gives swing 0, so both arms reach forward at -1.5 rad.
            // With swing 1 the right arm is at -1.1 and the left at -1.9, so they move in opposite
            // phase.
            float swing = Mth.m_14089_(walkPos * 0.6662f) * walkSpd;
            boolean rBad = !limbs.isUsable(LimbType.RIGHT_LEG);
            boolean lBad = !limbs.isUsable(LimbType.LEFT_LEG);
            model.f_102810_.f_104203_ = 0f;
            model.f_102810_.f_104204_ = 0f;
            model.f_102810_.f_104205_ = 0f;
            model.f_102808_.f_104203_ = 0f;
            model.f_102808_.f_104204_ = 0f;
            model.f_102811_.f_104203_ = -1.5f + swing * 0.4f;
            model.f_102811_.f_104204_ = 0f;
            model.f_102811_.f_104205_ = 0.3f;
            model.f_102812_.f_104203_ = -1.5f - swing * 0.4f;
            model.f_102812_.f_104204_ = 0f;
            model.f_102812_.f_104205_ = -0.3f;
            // A leg that is not usable is held at a small fixed angle instead of following the
            // swing, so it drags.
            if (rBad) {
                model.f_102813_.f_104203_ = 0.08f;
                model.f_102813_.f_104204_ = 0f;
                model.f_102813_.f_104205_ = 0.1f;
            } else {
                model.f_102813_.f_104203_ = swing * 0.3f;
                model.f_102813_.f_104204_ = 0f;
                model.f_102813_.f_104205_ = 0.08f;
            }
            if (lBad) {
                model.f_102814_.f_104203_ = 0.08f;
                model.f_102814_.f_104204_ = 0f;
                model.f_102814_.f_104205_ = -0.1f;
            } else {
                model.f_102814_.f_104203_ = -swing * 0.3f;
                model.f_102814_.f_104204_ = 0f;
                model.f_102814_.f_104205_ = -0.08f;
            }
        } else {
            // Clearing the flag outside a posture stops the Post handler from restoring values
            // that were never saved this frame.
            didPronePose = false;
        }
    }

    /** Saves the model rotations that the downed/crawl pose overwrites. */
    private static void saveModelPose(PlayerModel<?> model) {
        // Must run before the posture pose overwrites these parts. Setting didPronePose makes the
        // Post handler restore them once.
        pBodyXRot = model.f_102810_.f_104203_;
        pBodyYRot = model.f_102810_.f_104204_;
        pBodyZRot = model.f_102810_.f_104205_;
        pRightArmXRot = model.f_102811_.f_104203_;
        pRightArmYRot = model.f_102811_.f_104204_;
        pRightArmZRot = model.f_102811_.f_104205_;
        pLeftArmXRot = model.f_102812_.f_104203_;
        pLeftArmYRot = model.f_102812_.f_104204_;
        pLeftArmZRot = model.f_102812_.f_104205_;
        pRightLegXRot = model.f_102813_.f_104203_;
        pRightLegYRot = model.f_102813_.f_104204_;
        pRightLegZRot = model.f_102813_.f_104205_;
        pLeftLegXRot = model.f_102814_.f_104203_;
        pLeftLegYRot = model.f_102814_.f_104204_;
        pLeftLegZRot = model.f_102814_.f_104205_;
        pHeadXRot = model.f_102808_.f_104203_;
        pHeadYRot = model.f_102808_.f_104204_;
        didPronePose = true;
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.getEntity() != mc.f_91074_) return;
        if (mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return;
        PlayerModel<?> model = event.getRenderer().m_7200_();
        boolean fp = mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON && mc.f_91080_ == null;
        localDown();
        // Puts the saved rotations back after the draw so the pose written in Pre does not persist
        // in the model. Clearing the flag makes the restore happen only once for each save.
        if (didPronePose) {
            model.f_102810_.f_104203_ = pBodyXRot;
            model.f_102810_.f_104204_ = pBodyYRot;
            model.f_102810_.f_104205_ = pBodyZRot;
            model.f_102811_.f_104203_ = pRightArmXRot;
            model.f_102811_.f_104204_ = pRightArmYRot;
            model.f_102811_.f_104205_ = pRightArmZRot;
            model.f_102812_.f_104203_ = pLeftArmXRot;
            model.f_102812_.f_104204_ = pLeftArmYRot;
            model.f_102812_.f_104205_ = pLeftArmZRot;
            model.f_102813_.f_104203_ = pRightLegXRot;
            model.f_102813_.f_104204_ = pRightLegYRot;
            model.f_102813_.f_104205_ = pRightLegZRot;
            model.f_102814_.f_104203_ = pLeftLegXRot;
            model.f_102814_.f_104204_ = pLeftLegYRot;
            model.f_102814_.f_104205_ = pLeftLegZRot;
            model.f_102808_.f_104203_ = pHeadXRot;
            model.f_102808_.f_104204_ = pHeadYRot;
            didPronePose = false;
        }
    }
}

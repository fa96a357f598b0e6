/*
 * Draws the local player's own body into the world in first person and moves the camera into that
 * model's eyes. onRenderLevel decides whether to draw and how far to push the body back. render()
 * then draws the player model with capturing on, and captureHead, called from inside that render,
 * reads the eye point off the head bone into eyeRel and moves the model so its eyes meet the
 * camera. On the next camera setup, onCameraAngles smooths eyeRel through a fast and a slow filter
 * and places the camera there, publishing the result as eyeShift. onRenderHand hides the vanilla
 * first-person hands while this body is shown.
 */
package com.alvidor.client.camera;

import com.alvidor.AlviDor;
import com.alvidor.block.StationSeatEntity;
import com.alvidor.client.event.PlayerCameraEvents;
import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.mixin.render.CameraAccessor;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Своё тело от первого лица: модель игрока рисуется в мире, а камера
 * ставится в глаза этой модели (точка глаз снимается с кости головы).
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class FirstPersonBody {

    private FirstPersonBody() {}

    /**
     * Точка глаз в локальных координатах кости головы.
     */
    private static final Vector4f EYE = new Vector4f(0, -0.25f, -0.15625f, 1);

    /** Ближняя плоскость рендера тела от первого лица. */
    public static final float NEAR_PLANE = 0.01f;

    /** Постоянные времени сглаживания точки глаз (секунды). */
    private static final double TAU_VERTICAL = 0.09;
    private static final double TAU_HORIZONTAL = 0.04;

    /**
     * Отлёт тела назад при опущенном взгляде: плавно нарастает между
     * DOWN_FROM и DOWN_TO градусами наклона.
     */
    private static final float BACK_LOOK_DOWN = 0.85f;
    private static final float DOWN_FROM = 28f;
    private static final float DOWN_TO = 65f;
    /** Медленный контур сглаживания точки глаз. */
    private static final double TAU_SLOW = 0.35;

    /**
     * Положение глаз модели относительно ступней.
     * null — захватывать нечего.
     */
    private static Vec3 eyeRel;
    /** Насколько камера сдвинута от ванильной точки глаз. */
    private static Vec3 eyeShift = Vec3.f_82478_;
    /** Ступни относительно камеры на этом рендере. */
    private static double feetDx;
    private static double feetDy;
    private static double feetDz;
    /**
     * True only while render() is drawing the body for capture, so captureHead ignores every other
     * render of the player.
     */
    private static boolean capturing;
    /** Видовая матрица кадра и обратная к ней. */
    private static final Matrix4f VIEW = new Matrix4f();
    /**
     * VIEW is copied from the pose before render() pushes the feet offset, so VIEW_INV maps a
     * posed point back to camera-relative world space.
     */
    private static final Matrix4f VIEW_INV = new Matrix4f();

    /** Сдвиг тела назад при опущенном взгляде. */
    private static double backX, backZ;

    /** Сглаженная eyeRel. */
    private static Vec3 eyeSmooth;
    /** Медленно сглаженная eyeRel — см. TAU_SLOW. */
    private static Vec3 eyeSlow;
    /**
     * Zero means no frame yet, so the first dt defaults to 0.016 s.
     */
    private static long lastNanos;
    /**
     * Wall-clock time of the last rejected-eye warning, used to log at most once every 2 seconds.
     */
    private static long lastRejectLog;
    /**
     * Lets renderer hooks tell this off-cycle body draw apart from the normal player render, and
     * only for the local player.
     */
    private static boolean drawingOwnBody;

    /** Насколько камера сдвинута от ванильной точки глаз. */
    public static Vec3 eyeShift() {
        return eyeShift;
    }

    /** Куда тело уехало от ног. */
    public static Vec3 bodyShift() {
        // This is the same back offset render() added to the feet, without the vertical part.
        return new Vec3(backX, 0, backZ);
    }

    /** Сейчас рисуется наше собственное тело вне обычного рендера игроков. */
    public static boolean drawingOwnBody(LivingEntity entity) {
        return drawingOwnBody && entity == Minecraft.m_91087_().f_91074_;
    }

    /** Камера стоит в глазах модели этого игрока. */
    public static boolean ownEyes(LivingEntity entity) {
        Minecraft mc = Minecraft.m_91087_();
        return entity == mc.f_91074_ && headCamera(mc);
    }

    /** Условие, при котором камера ведётся от головы модели. */
    private static boolean headCamera(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        // onRenderLevel, onCameraAngles and onRenderHand all check this, so a player who is
        // spectating, not in first person, down, sleeping, swimming, gliding or in a station seat
        // gets the vanilla camera.
        return KenshiClientConfig.firstPersonBody && player != null
                && mc.f_91073_ != null && !player.m_5833_()
                && mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON
                && !PlayerCameraEvents.localDown() && !player.m_5803_()
                && !player.m_6067_() && !player.m_21255_()
                && !(player.m_20202_() instanceof StationSeatEntity);
    }

    /**
     * Рендер тела — сразу после сущностей.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawing after entities places the body in the same frame as other entities, using the
        // frame's view matrix.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null || player.m_5833_()
                || mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
            return;
        }
        float pt = event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        // Игрок повален: тело рисуем без сдвига и без захвата глаз.
        if (PlayerCameraEvents.localDown()) {
            render(event.getPoseStack(), mc, cam, pt, 0, false);
            return;
        }
        if (!headCamera(mc)) {
            // Clearing the eye state makes onCameraAngles zero eyeShift and lets both filters
            // restart from the first new capture rather than an old point.
            eyeRel = null;
            eyeSmooth = null;
            eyeSlow = null;
            return;
        }
        // Лёжа тело назад не отводим.
        if (PlayerCameraEvents.localProne()) {
            render(event.getPoseStack(), mc, cam, pt, 0, true);
            return;
        }
        float xRot = player.m_5686_(pt);
        // Pitch is mapped onto 0..1 between 28° and 65° and eased with smoothstep: at 46.5° t is
        // 0.5, t2 is 0.5 and back is 0.85 × 0.5 = 0.425 blocks.
        float t = Mth.m_14036_((xRot - DOWN_FROM) / (DOWN_TO - DOWN_FROM), 0, 1);
        float t2 = t * t * (3 - 2 * t);
        float back = BACK_LOOK_DOWN * t2;
        render(event.getPoseStack(), mc, cam, pt, back, true);
    }

    private static void render(PoseStack pose, Minecraft mc, Vec3 cam,
                               float pt, float back, boolean capture) {
        LocalPlayer player = mc.f_91074_;
        // Yaw in degrees is turned into radians for the sin/cos below.
        float lookYaw = player.m_5675_(pt) * 0.017453292f;
        // Feet are placed relative to the camera and moved by back along the horizontal look
        // direction; at yaw 0, sin is 0 and cos is 1, so only z moves, by −back.
        feetDx = Mth.m_14139_(pt, player.f_19790_, player.m_20185_()) - cam.f_82479_
                + Mth.m_14031_(lookYaw) * back;
        feetDy = Mth.m_14139_(pt, player.f_19791_, player.m_20186_()) - cam.f_82480_;
        feetDz = Mth.m_14139_(pt, player.f_19792_, player.m_20189_()) - cam.f_82481_
                - Mth.m_14089_(lookYaw) * back;
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        int light = LevelRenderer.m_109541_(mc.f_91073_, player.m_20183_());
        // The matrix is read before pushPose, so it holds only the frame's view transform and none
        // of this body's offsets.
        VIEW.set(pose.m_85850_().m_252922_());
        VIEW_INV.set(VIEW).invert();
        // Stored for captureHead, which moves the model's eyes to this offset from the camera
        // instead of to the camera itself.
        backX = Mth.m_14031_(lookYaw) * back;
        backZ = -Mth.m_14089_(lookYaw) * back;
        pose.m_85836_();
        pose.m_85837_(feetDx, feetDy, feetDz);
        // Both flags are cleared in finally, so a throwing renderer cannot leave later renders in
        // capture mode.
        capturing = capture;
        drawingOwnBody = true;
        try {
            mc.m_91290_().m_114382_(player).m_7392_(player, PlayerCameraEvents.bodyYawForRender(player), pt, pose, buffers, light);
        } finally {
            capturing = false;
            drawingOwnBody = false;
            // Возвращаем рукам обычный масштаб после захвата.
            if (mc.m_91290_().m_114382_(player) instanceof LivingEntityRenderer<?, ?> renderer
                    && renderer.m_7200_() instanceof HumanoidModel<?> model) {
                // captureHead shrinks the arms on the shared model, so they are set back to 1
                // here, or other renders of this model would keep the shortened arms.
                setArmScale(model, 1, 1, player.m_5737_());
            }
        }
        pose.m_85849_();
        // The body's own buffer source is flushed now so the body is drawn at this stage.
        buffers.m_109911_();
    }

    /**
     * Точку глаз берём из собственного рендера тела: проводим eye-точку
     * через стек трансформов головы и обратную видовую матрицу, затем
     * сдвигаем модель так, чтобы глаза пришлись в точку камеры.
     */
    public static void captureHead(LivingEntity entity, PoseStack pose, HumanoidModel<?> model) {
        // Runs only inside render()'s capture pass for the local player; a down-state draw passes
        // capture=false and changes nothing here.
        if (!capturing || entity != Minecraft.m_91087_().f_91074_) {
            return;
        }
        setArmScale(model, handK(entity.m_21205_()), handK(entity.m_21206_()), entity.m_5737_());
        pose.m_85836_();
        // Only the head bone's transform is applied, inside a push/pop, so the eye point gets the
        // head's pose without changing the pose used for the rest of the model.
        model.f_102808_.m_104299_(pose);
        Vector4f eye = new Vector4f(EYE);
        pose.m_85850_().m_252922_().transform(eye);
        pose.m_85849_();
        // The eye point now lies in camera-relative world space; subtracting the feet offset gives
        // it relative to the feet, matching eyeRel's meaning.
        VIEW_INV.transform(eye);
        Vec3 next = new Vec3(eye.x - feetDx, eye.y - feetDy, eye.z - feetDz);
        // A NaN or infinite point is dropped, and the model is not moved either.
        if (!Double.isFinite(next.f_82479_) || !Double.isFinite(next.f_82480_)
                || !Double.isFinite(next.f_82481_)) {
            return;
        }
        // Глаза вне тела — камера держит прошлую точку.
        if (next.f_82480_ > 0.1 && next.f_82480_ < 3.5
                && next.f_82479_ * next.f_82479_ + next.f_82481_ * next.f_82481_ < 4.0) {
            eyeRel = next;
        } else {
            long now = System.currentTimeMillis();
            if (now - lastRejectLog > 2000) {
                lastRejectLog = now;
                AlviDor.LOGGER.warn(String.format(
                        "[fpbody] глаза модели вне тела, камера держит прошлые: rel=%.2f/%.2f/%.2f",
                        next.f_82479_, next.f_82480_, next.f_82481_));
            }
        }
        // w=0 makes this a pure direction. VIEW turns it into view space, and translateLocal
        // applies it after the head-posed matrix, so the eye point ends up at (backX, 0, backZ)
        // from the camera.
        Vector4f shift = new Vector4f((float) (backX - eye.x), -eye.y, (float) (backZ - eye.z), 0);
        VIEW.transform(shift);
        pose.m_85850_().m_252922_().translateLocal(shift.x, shift.y, shift.z);
    }

    /**
     * Arm length factor from the fpHandScale percent. With 60: empty hand 0.6, melee or ranged
     * weapon min(1, 0.8) = 0.8, shield 0.6, anything else 0.48.
     */
    private static float handK(ItemStack stack) {
        float c = KenshiClientConfig.fpHandScale / 100f;
        // A setting of 100% or more keeps arms full length whatever is held.
        if (c >= 0.999f) {
            return 1;
        }
        float k;
        if (stack.m_41619_()) {
            k = c;                                        // кулак — просто короткий
        } else if (AttackMoves.isMeleeWeapon(stack) || stack.m_41720_() instanceof ProjectileWeaponItem) {
            k = Math.min(1, c + 0.2f);                    // клинок/ствол в руке — честный
        } else if (stack.m_41720_() instanceof ShieldItem) {
            k = c;
        } else {
            k = 0.8f * c;                                  // прочие предметы
        }
        // Floors the factor at 0.35, so with a setting of 40 a plain item gets 0.35 rather than
        // 0.32.
        return Math.max(0.35f, k);
    }

    private static void setArmScale(HumanoidModel<?> model, float mainK,
                                    float offK, HumanoidArm mainArm) {
        // Any arm other than LEFT counts as right-handed, so the main-hand factor goes on the
        // right arm.
        boolean right = mainArm != HumanoidArm.LEFT;
        scale(model.f_102811_, right ? mainK : offK);
        scale(model.f_102812_, right ? offK : mainK);
        // On a player model the sleeve layers get the same scale as the arms under them.
        if (model instanceof PlayerModel<?> pm) {
            scale(pm.f_103375_, right ? mainK : offK);
            scale(pm.f_103374_, right ? offK : mainK);
        }
    }

    private static void scale(ModelPart arm, float s) {
        // The same factor goes on all three axes, so the arm shrinks evenly rather than only
        // getting shorter.
        arm.f_233553_ = s;
        arm.f_233554_ = s;
        arm.f_233555_ = s;
    }

    /**
     * Ставит камеру в сглаженную точку глаз модели, не пропуская её сквозь блоки.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a valid captured eye the camera keeps its vanilla position and eyeShift reports
        // zero.
        if (!headCamera(mc) || eyeRel == null) {
            eyeShift = Vec3.f_82478_;
            return;
        }
        LocalPlayer player = mc.f_91074_;
        float pt = (float) event.getPartialTick();
        long nanos = System.nanoTime();
        // dt is capped at 0.1 s so a stall does not snap the filters to the target.
        double dt = lastNanos == 0 ? 0.016 : Math.min(0.1, (nanos - lastNanos) / 1.0e9);
        lastNanos = nanos;
        if (eyeSmooth == null) {
            eyeSmooth = eyeRel;
        }
        // Exponential smoothing that does not depend on frame rate: at dt 0.016, horizontal gain
        // is 1−e^−0.4 ≈ 0.33 and vertical 1−e^−0.178 ≈ 0.16 per frame.
        double gainHoriz = 1 - Math.exp(-dt / TAU_HORIZONTAL);
        double gainVert = 1 - Math.exp(-dt / TAU_VERTICAL);
        eyeSmooth = new Vec3(
                eyeSmooth.f_82479_ + (eyeRel.f_82479_ - eyeSmooth.f_82479_) * gainHoriz,
                eyeSmooth.f_82480_ + (eyeRel.f_82480_ - eyeSmooth.f_82480_) * gainVert,
                eyeSmooth.f_82481_ + (eyeRel.f_82481_ - eyeSmooth.f_82481_) * gainHoriz);
        if (eyeSlow == null) {
            eyeSlow = eyeRel;
        }
        // At dt 0.016 the slow gain is 1−e^−0.046 ≈ 0.045, so this contour follows head bob only
        // loosely.
        double gainSlow = 1 - Math.exp(-dt / TAU_SLOW);
        eyeSlow = new Vec3(
                eyeSlow.f_82479_ + (eyeRel.f_82479_ - eyeSlow.f_82479_) * gainSlow,
                eyeSlow.f_82480_ + (eyeRel.f_82480_ - eyeSlow.f_82480_) * gainSlow,
                eyeSlow.f_82481_ + (eyeRel.f_82481_ - eyeSlow.f_82481_) * gainSlow);

        // Настройка подвижности камеры смешивает быстрый и медленный контуры;
        // присед и лёжа — всегда быстрый.
        double keep = player.m_6047_() || PlayerCameraEvents.localProne()
                ? 1.0 : KenshiClientConfig.fpCameraMotion / 100.0;
        double wallKeep = keep;
        // Squaring leans the vertical axis further toward the slow contour; with fpCameraMotion
        // 50, horizontal uses 0.5 and vertical 0.25.
        double keepVert = keep * keep;
        Vec3 lrel = new Vec3(
                eyeSlow.f_82479_ + (eyeSmooth.f_82479_ - eyeSlow.f_82479_) * wallKeep,
                eyeSlow.f_82480_ + (eyeSmooth.f_82480_ - eyeSlow.f_82480_) * keepVert,
                eyeSlow.f_82481_ + (eyeSmooth.f_82481_ - eyeSlow.f_82481_) * wallKeep);
        Vec3 feet = new Vec3(
                Mth.m_14139_(pt, player.f_19790_, player.m_20185_()),
                Mth.m_14139_(pt, player.f_19791_, player.m_20186_()),
                Mth.m_14139_(pt, player.f_19792_, player.m_20189_()));
        // The smoothed eye is added to the feet at the same partial tick, giving a world position.
        Vec3 eye = feet.m_82549_(lrel);
        // Не даём камере уйти от ванильных глаз сквозь блоки.
        Vec3 head = player.m_20299_(pt);
        Vec3 off = eye.m_82546_(head);
        // The move away from the vanilla eyes is scaled by ShoulderCamera.clearance's factor along
        // that ray before the camera is placed.
        Vec3 cam = head.m_82549_(off.m_82490_(ShoulderCamera.clearance(mc, head, off)));
        ((CameraAccessor) event.getCamera()).alvidor$setPosition(cam.f_82479_, cam.f_82480_, cam.f_82481_);
        Vec3 shift = cam.m_82546_(player.m_20299_(pt));
        // Moves whose squared length is under 1e-8 (shorter than 0.0001 blocks) count as zero, so
        // callers can test eyeShift against the zero vector.
        eyeShift = shift.m_82556_() < 1e-08 ? Vec3.f_82478_ : shift;
    }

    /**
     * Ванильные руки от первого лица прячем, пока рисуется своё тело;
     * иначе — прячем ампутированную руку без протеза и заблокированную левую.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.m_5833_()) {
            return;
        }
        // Down and prone also hide the vanilla hands, even though headCamera is false when down.
        if (headCamera(mc) || PlayerCameraEvents.localDown() || PlayerCameraEvents.localProne()) {
            event.setCanceled(true);
            return;
        }
        if (event.getHand() == InteractionHand.OFF_HAND
                && AttackMoves.offhandLocked(mc.f_91074_)) {
            event.setCanceled(true);
            return;
        }
        // Uses the limb data the HUD last received; with none yet, nothing is hidden.
        LimbHealthData limbs = PlayerLimbHud.getLastLimbs();
        LimbType arm = BodyRules.armOf(mc.f_91074_, event.getHand());
        if (limbs != null && limbs.isAmputated(arm) && !limbs.isProsthetic(arm)) {
            event.setCanceled(true);
        }
    }

}

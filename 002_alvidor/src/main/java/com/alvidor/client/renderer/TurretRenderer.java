package com.alvidor.client.renderer;

import com.alvidor.block.turret.TurretBlock;
import com.alvidor.block.turret.TurretBlockEntity;
import com.alvidor.block.turret.TurretGeometry;
import com.alvidor.block.turret.TurretType;
import com.alvidor.client.camera.GunnerView;
import com.alvidor.client.model.CrossbowMk2TurretModel;
import com.alvidor.client.model.CrossbowTurretModel;
import com.alvidor.client.model.HarpoonDoubleModel;
import com.alvidor.client.model.HarpoonMk2Model;
import com.alvidor.client.model.HarpoonMultiModel;
import com.alvidor.client.model.HarpoonTurretModel;
import com.alvidor.client.model.RiggedModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Draws a turret block entity with the rigged model of its type: the head yaws and the cradle
 * pitches to the turret's aim, the slide recoils on firing, loaded rounds slide in during reload,
 * a drum indexes per shot and crossbow strings and limbs are drawn and loosed.
 *
 * <p>The aim is smoothed here every frame (see {@link #steer}) and stored on the block entity.
 */
public class TurretRenderer implements BlockEntityRenderer<TurretBlockEntity> {

    /**
     * Turning rates are degrees per second and are scaled by the frame's dt, so they do not depend
     * on the tick rate. Tracking at 60 fps allows at most 240/60 = 4° per frame; idle allows about
     * 0.47°.
     */
    private static final float TRACK_SPEED = 240.0F; // deg/s while tracking a target or following a gunner
    private static final float IDLE_SPEED = 28.0F;   // deg/s while idle
    private static final float RESPONSE = 9.0F;      // 1/s turn-rate chase towards the target
    private static final float IDLE_SWEEP_DEG = 35.0F; // automated emplacement's survey arc, each way
    private static final float IDLE_PERIOD_S = 14.0F;  // seconds for one sweep of that arc
    /**
     * The timings below are in ticks and are compared with the block entity's shot and reload
     * ticks plus the partial tick.
     */
    private static final float RECOIL_IN = 1.5F;     // ticks to throw the breech back
    private static final float RECOIL_OUT = 12.0F;   // ticks for the spring to run it forward again
    private static final float KICK_DEG = 5.0F;      // peak extra barrel elevation from recoil
    private static final float RELOAD_SHOW = 10.0F;  // ticks for a fresh shot to slide into the channel
    private static final float STRING_SNAP = 2.0F;   // ticks for a released crossbow string to run forward, from the bolt leaving
    private static final float LIMB_FLEX_DEG = 7.0F; // peak limb flex of a loosed crossbow

    /** One emplacement: its rigged model and skin. */
    private record Rig(RiggedModel model, ResourceLocation texture) {}

    /** One rig per emplacement model. */
    private final Map<TurretType.Model, Rig> rigs = new EnumMap<>(TurretType.Model.class);

    /**
     * Every TurretType.Model value needs a rig here, or the render path fails when a turret of
     * that model is drawn.
     */
    public TurretRenderer(BlockEntityRendererProvider.Context ctx) {
        rigs.put(TurretType.Model.HARPOON, new Rig(new HarpoonTurretModel(ctx.m_173582_(HarpoonTurretModel.LAYER)), HarpoonTurretModel.TEXTURE));
        rigs.put(TurretType.Model.MK2, new Rig(new HarpoonMk2Model(ctx.m_173582_(HarpoonMk2Model.LAYER)), HarpoonMk2Model.TEXTURE));
        rigs.put(TurretType.Model.DOUBLE, new Rig(new HarpoonDoubleModel(ctx.m_173582_(HarpoonDoubleModel.LAYER)), HarpoonDoubleModel.TEXTURE));
        rigs.put(TurretType.Model.MULTI, new Rig(new HarpoonMultiModel(ctx.m_173582_(HarpoonMultiModel.LAYER)), HarpoonMultiModel.TEXTURE));
        rigs.put(TurretType.Model.CROSSBOW, new Rig(new CrossbowTurretModel(ctx.m_173582_(CrossbowTurretModel.LAYER)), CrossbowTurretModel.TEXTURE));
        rigs.put(TurretType.Model.CROSSBOW_MK2, new Rig(new CrossbowMk2TurretModel(ctx.m_173582_(CrossbowMk2TurretModel.LAYER)), CrossbowMk2TurretModel.TEXTURE));
    }

    @Override
    public void m_6922_(TurretBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers,
                        int packedLight, int packedOverlay) {
        // Nothing is drawn or smoothed without a level. This return comes before the pose push, so
        // the stack stays balanced.
        Level level = be.m_58904_();
        if (level == null) return;
        TurretType type = be.type();
        TurretGeometry geo = type.geometry();
        Rig rig = rigs.get(type.model);
        RiggedModel model = rig.model();
        Direction mount = be.m_58900_().m_61143_(TurretBlock.FACING);

        // frameDt must read lastFrameNanos before it is overwritten on the next line, or dt would
        // always be about zero.
        float dt = frameDt(be);
        be.lastFrameNanos = Util.m_137569_();
        steer(be, level, mount, partialTick, geo, dt);

        // The gunner's own view hides the body. Done after the steer above so the aim keeps
        // being smoothed while hidden.
        if (GunnerView.hides(be)) return;

        // now and reloadUntil are counted in ticks from the last shot, so the differences below
        // are in ticks and stay small.
        long shotTick = be.lastShotTick();
        float now = (level.m_46467_() - shotTick) + partialTick;
        float sinceShot = now;
        // Once reloaded and a few ticks past the last shot, every round shows as loaded again.
        boolean reloaded = now >= be.reloadUntil() - shotTick;
        // If a reload ends within 5 ticks of its shot, the fired count is kept until those 5 ticks
        // pass.
        int fired = reloaded && sinceShot > 5f ? 0 : be.shotsFired();
        // recoil runs 0 → 1 → 0. For example, 1.5 ticks after the shot it is 1, at 7.5 ticks it is
        // 0.25, and from 13.5 ticks on it is 0.
        float recoil = recoil(sinceShot);

        // One puff from the muzzle of the barrel that fired, once per shot.
        if (sinceShot >= 0 && sinceShot < 3 && be.smokeShownFor != be.lastShotTick()) {
            // This runs on every frame, so remembering the shot tick limits the puff to one per
            // shot. The 3-tick window keeps a turret that comes into view later from puffing.
            be.smokeShownFor = be.lastShotTick();
            // This picks the barrel of the latest shot and needs barrels() > 0. For example, 5
            // shots on a 4-barrel turret gives barrel 0, and 0 shots also gives barrel 0.
            int barrel = Math.max(0, be.shotsFired() - 1) % geo.barrels();
            muzzleSmoke(level, be.m_58899_(), mount, be.aimYaw, be.aimPitch, geo, barrel);
        }

        // Pose the aim parts and show only the assemblies this turret type uses.
        model.resetPose();
        // Angles are stored in degrees and converted with π/180. Full recoil adds KICK_DEG, 5°, of
        // elevation.
        part(model, "head", p -> p.f_104204_ = -be.aimYaw * 0.017453292F);
        part(model, "cradle", p -> p.f_104203_ = (be.aimPitch + recoil * KICK_DEG) * 0.017453292F);
        // The -= and += offsets here and below act on the rest pose. Without resetPose above, they
        // would add up from frame to frame.
        part(model, "slide", p -> p.f_104202_ -= recoil * geo.recoil());
        part(model, "bracket", p -> p.f_104207_ = TurretBlock.onWall(mount));
        part(model, "drive", p -> p.f_104207_ = type.auto());
        part(model, "grips", p -> p.f_104207_ = type.manned());
        part(model, "lamp", p -> p.f_104207_ = type.light);

        // Loaded rounds: those not yet fired stay in place; fired ones are hidden until the end
        // of the reload, when they slide in from the reload offset.
        float slideIn = slideIn(now, be.reloadUntil() - shotTick);
        // The loop stops at the first missing index, so the loaded parts must be numbered from 0
        // without gaps.
        for (int i = 0; model.part("loaded" + i) != null; i++) {
            ModelPart loaded = model.part("loaded" + i);
            // A fired round reappears only once slideIn is above 0, which is within RELOAD_SHOW
            // ticks of the reload's end.
            loaded.f_104207_ = i >= fired || slideIn > 0;
            if (loaded.f_104207_ && i < fired) {
                // The offset shrinks as slideIn grows. At slideIn 0.25 the round sits 0.75 ×
                // reloadSlide back.
                loaded.f_104202_ -= (1f - slideIn) * geo.reloadSlide();
            }
        }

        ModelPart spinner = model.part("spinner");
        if (spinner != null) {
            // The drum indexes one barrel (60°) per shot, easing towards the target angle.
            float target = (fired % 6) * 60f;
            float delta = Mth.m_14177_(target - be.drumAngle);
            // The drum closes min(1, 14·dt) of the gap each frame. That is about 23% at 60 fps, a
            // snap when dt ≥ 1/14 s, and no move on the first frame, where dt is 0.
            be.drumAngle = Mth.m_14177_(be.drumAngle + delta * Math.min(1f, dt * 14f));
            spinner.f_104205_ = be.drumAngle * 0.017453292F;
        }

        // Crossbow string: the two halves run from the limb tips to the nock, which moves between
        // its loosed and drawn depth. Geometries without string data skip this.
        if (geo.string().length == 4) {
            float draw = stringDraw(now, 0L, be.reloadUntil() - shotTick, reloaded);
            float[] string = geo.string();
            float nock = Mth.m_14179_(draw, string[1], string[2]);
            float dx = string[0], dz = nock - string[1];
            float len = Mth.m_14116_(dx * dx + dz * dz);
            // The right half mirrors the left by using the opposite sign of the same angle.
            float ang = (float) Math.atan2(-dz, dx);
            // The string halves are scaled to len / string[3], so string[3] must be non-zero. It
            // is the length the part has at scale 1.
            part(model, "string_l", p -> { p.f_104204_ = -ang; p.f_233553_ = len / string[3]; });
            part(model, "string_r", p -> { p.f_104204_ = +ang; p.f_233553_ = len / string[3]; });

            // Limb flex: a decaying oscillation right after the shot.
            float flex = sinceShot >= 0 && sinceShot < STRING_SNAP * 4
                    ? LIMB_FLEX_DEG * (1f - sinceShot / (STRING_SNAP * 4)) * Mth.m_14089_(sinceShot * 1.6f) * 0.017453292F : 0f;
            // Flex lasts STRING_SNAP × 4 = 8 ticks, and its 7° amplitude falls linearly to 0 while
            // it oscillates.
            part(model, "limb_l", p -> p.f_104204_ -= flex);
            part(model, "limb_r", p -> p.f_104204_ += flex);
        }

        pose.m_85836_();
        pose.m_85837_(0.5, 0.5, 0.5);                       // pivot at the block’s centre
        pose.m_252781_(TurretBlock.mountRotation(mount));   // head toward the facing
        pose.m_85837_(0.0, 1.0, 0.0);
        pose.m_85841_(-1f, -1f, 1f);                        // the model’s frame is Y-down
        VertexConsumer buf = buffers.m_6299_(model.m_103119_(rig.texture()));
        model.m_7695_(pose, buf, packedLight, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        if (type.light) {
            // The lamp glass is drawn at full brightness.
            model.renderPart("lamp_glass", pose, buf, 0xF000F0, OverlayTexture.f_118083_);
        }
        // This pops the push above. The early returns both come before the push.
        pose.m_85849_();
    }

    /** Applies an animation callback to a part if the model carries it. */
    private static void part(RiggedModel model, String name, java.util.function.Consumer<ModelPart> f) {
        ModelPart p = model.part(name);
        if (p != null) f.accept(p);
    }

    /** How far a fresh round has slid in: eased 0→1 across a reload's last {@link #RELOAD_SHOW} ticks. */
    private static float slideIn(float now, long reloadUntil) {
        // u reaches 0 RELOAD_SHOW ticks before reloadUntil. For example, 5 ticks before the end u
        // is 0.5 and the result is 0.75.
        float u = (now - (reloadUntil - RELOAD_SHOW)) / RELOAD_SHOW;
        if (u <= 0) return 0f;
        if (u >= 1) return 1f;
        return 1f - (1f - u) * (1f - u); // ease-out: the round hustles in, then settles
    }

    /**
     * How far back the string is drawn, 0 = loosed to 1 = fully drawn: it runs forward over
     * {@link #STRING_SNAP} ticks after a shot, then is drawn back across the rest of the reload.
     */
    private static float stringDraw(float now, long lastShot, long reloadUntil, boolean reloaded) {
        if (reloaded) return 1f;                     // reloaded: fully drawn
        float since = now - lastShot;
        // One tick after the shot the draw is 0.5, and it reaches 0 at STRING_SNAP.
        if (since < STRING_SNAP) return 1f - since / STRING_SNAP; // loosed
        // The span is at least 1 tick, so a reload no longer than STRING_SNAP does not divide by
        // zero. For example, with a shot at 100 and reload until 140 the span is 38, and at tick
        // 121 u is 0.5, giving a draw of 0.5.
        float span = Math.max(1f, reloadUntil - lastShot - STRING_SNAP);
        float u = Mth.m_14036_((since - STRING_SNAP) / span, 0f, 1f);
        return u * u * (3f - 2f * u); // smoothstep over the remaining reload
    }

    /** The recoil cycle: pulled back fast, then run forward on the spring. */
    private static float recoil(float sinceShot) {
        if (sinceShot < 0 || sinceShot >= RECOIL_IN + RECOIL_OUT) return 0f;
        if (sinceShot < RECOIL_IN) return sinceShot / RECOIL_IN;
        float u = (sinceShot - RECOIL_IN) / RECOIL_OUT;
        return (1f - u) * (1f - u);
    }

    /** Seconds since the last frame, clamped — 0 on the first frame. */
    private static float frameDt(TurretBlockEntity be) {
        long now = Util.m_137569_();
        // A 0 marks a turret never drawn. The 0.1 s cap keeps the aim and drum from jumping after
        // a pause or a spell offscreen.
        return be.lastFrameNanos == 0 ? 0f : Math.min(0.1f, (now - be.lastFrameNanos) / 1e9f);
    }

    /**
     * Writes {@code be}'s aim for this frame: the lead angles at its target, the gunner's view,
     * the block's bearing for an unmanned crewed turret, or an automated emplacement's idle sweep.
     * The desired pitch is clamped to the turret's elevation band, then the aim is chased with
     * exponential, rate-capped smoothing; the local player's own gun follows instantly.
     */
    private static void steer(TurretBlockEntity be, Level level, Direction mount, float partialTick,
                              TurretGeometry geo, float dt) {
        float wantYaw, wantPitch, maxSpeed;
        boolean instant = false;
        // A negative id means there is no gunner or no target.
        Entity gunner = be.gunnerId() >= 0 ? level.m_6815_(be.gunnerId()) : null;
        Entity target = be.aimEntityId() >= 0 ? level.m_6815_(be.aimEntityId()) : null;
        // A player at the gun overrides any target, but a live non-player gunner does not.
        if (!(gunner instanceof Player)
                && target != null && target.m_6084_()) {
            // No player at the gun and a live target: aim at the lead solution.
            float[] lead = TurretBlockEntity.leadAngles(be.m_58899_(), mount, geo, target);
            wantYaw = lead[0];
            wantPitch = lead[1];
            maxSpeed = TRACK_SPEED;
        } else if (gunner instanceof LivingEntity gl && gl.m_6084_()) {
            wantYaw = -gl.m_5675_(partialTick);
            wantPitch = -gl.m_5686_(partialTick);
            maxSpeed = TRACK_SPEED;
            instant = gl == Minecraft.m_91087_().f_91074_; // your own gun answers your mouse instantly
        } else if (be.type().manned()) {
            // Crewed turret without a gunner: rest on the block's bearing (22.5° steps), slightly down.
            wantYaw = be.m_58900_().m_61143_(TurretBlock.ROTATION) * 22.5f;
            wantPitch = -4f;
            maxSpeed = IDLE_SPEED;
        } else {
            // Automated: a slow sweep around the block's bearing, phase-shifted by position so
            // neighbouring emplacements move out of step.
            float rest = be.m_58900_().m_61143_(TurretBlock.ROTATION) * 22.5f;
            // This assumes 20 ticks per second, so one sweep cycle lasts 14 × 20 = 280 ticks. The
            // position hash, masked to 0..1023, adds 0 to about 378 radians of phase.
            double phase = (level.m_46467_() + partialTick) / 20.0 / IDLE_PERIOD_S * Math.PI * 2
                    + (be.m_58899_().hashCode() & 1023) * 0.37;
            wantYaw = rest + IDLE_SWEEP_DEG * (float) Math.sin(phase);
            // Pitch bobs between -7° and -1°, 1.7 times as fast as the yaw sweep.
            wantPitch = -4f + 3f * (float) Math.sin(phase * 1.7);
            maxSpeed = IDLE_SPEED;
        }

        // Clamping before the snap below keeps even an instant aim inside the elevation band.
        wantPitch = Mth.m_14036_(wantPitch, geo.pitchMin(), geo.pitchMax());

        if (!be.aimInit || instant) {
            be.aimYaw = Mth.m_14177_(wantYaw);
            be.aimPitch = wantPitch;
            be.aimInit = true;
            return;
        }
        // The chase fraction 1 − e^(−9·dt) does not depend on frame rate. It is about 0.14 at 60
        // fps and 0 when dt is 0.
        float chase = 1f - (float) Math.exp(-RESPONSE * dt);
        float step = maxSpeed * dt;
        be.aimYaw = Mth.m_14177_(be.aimYaw
                + Mth.m_14036_(Mth.m_14177_(wantYaw - be.aimYaw) * chase, -step, step));
        // Pitch is not wrapped; it stays within the clamped band.
        be.aimPitch += Mth.m_14036_((wantPitch - be.aimPitch) * chase, -step, step);
    }

    /** Muzzle smoke: a few small drifting particles plus one larger puff along the barrel. */
    private static void muzzleSmoke(Level level, net.minecraft.core.BlockPos pos, Direction mount,
                                    float yaw, float pitch, TurretGeometry geo, int barrel) {
        // barrel indexes barrelX and barrelY, so both need at least barrels() entries.
        net.minecraft.world.phys.Vec3 muzzle = TurretBlock.cradlePoint(pos, mount, yaw, pitch,
                geo.barrelX()[barrel], geo.barrelY()[barrel], geo.muzzleZ());
        net.minecraft.world.phys.Vec3 dir = TurretBlock.barrelDir(mount, yaw, pitch);
        net.minecraft.util.RandomSource rnd = level.m_213780_();
        for (int i = 0; i < 6; i++) { // small puffs at the muzzle, drifting along the barrel
            // Each small puff moves along the barrel at 0.02 to 0.08 per tick, with a slight
            // upward drift.
            double s = 0.02 + rnd.m_188500_() * 0.06;
            level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123762_,
                    muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                    dir.f_82479_ * s + (rnd.m_188500_() - 0.5) * 0.02,
                    dir.f_82480_ * s + 0.01,
                    dir.f_82481_ * s + (rnd.m_188500_() - 0.5) * 0.02);
        }
        level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123759_,
                muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                dir.f_82479_ * 0.05, dir.f_82480_ * 0.05, dir.f_82481_ * 0.05);
    }
}

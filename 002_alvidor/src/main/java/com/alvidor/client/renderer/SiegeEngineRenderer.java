package com.alvidor.client.renderer;

import com.alvidor.block.MountFrame;
import com.alvidor.block.siege.SiegeEngineBlock;
import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.block.siege.SiegeRig;
import com.alvidor.client.camera.GunnerView;
import com.alvidor.client.model.RiggedModel;
import com.alvidor.client.model.SiegeBallistaModel;
import com.alvidor.client.model.SiegeCatapultModel;
import com.alvidor.client.model.SiegeTrebuchetModel;
import com.alvidor.entity.siege.CatapultTier;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the siege engines from their rigged models. Each frame the rig
 * is reset and then posed from the engine's fire and reload state.
 *
 * <p>The aim is steered locally every frame, so the gunner's own view
 * moves the engine without waiting for the server.
 */
public class SiegeEngineRenderer implements BlockEntityRenderer<SiegeEngineBlockEntity> {
    /**
     * Ticks the ballista string takes to go from fully drawn to released.
     */
    private static final float STRING_SNAP = 1.5F;
    /**
     * Peak swing of the ringing limbs, in degrees.
     */
    private static final float LIMB_FLEX_DEG = 9.0F;

    private record Rig(RiggedModel model, ResourceLocation texture) {
    }

    /**
     * A tier with no entry here is not drawn at all.
     */
    private final Map<CatapultTier, Rig> rigs = new EnumMap<>(CatapultTier.class);

    public SiegeEngineRenderer(BlockEntityRendererProvider.Context ctx) {
        rigs.put(CatapultTier.LIGHT,
                new Rig(new SiegeCatapultModel(ctx.m_173582_(SiegeCatapultModel.LAYER)),
                        SiegeCatapultModel.TEXTURE));
        rigs.put(CatapultTier.MEDIUM,
                new Rig(new SiegeBallistaModel(ctx.m_173582_(SiegeBallistaModel.LAYER)),
                        SiegeBallistaModel.TEXTURE));
        rigs.put(CatapultTier.HEAVY,
                new Rig(new SiegeTrebuchetModel(ctx.m_173582_(SiegeTrebuchetModel.LAYER)),
                        SiegeTrebuchetModel.TEXTURE));
    }

    @Override
    public boolean m_5932_(SiegeEngineBlockEntity blockEntity) {
        return false;
    }

    public int m_142163_() {
        return 160;
    }

    @Override
    public void m_6922_(SiegeEngineBlockEntity blockEntity, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = blockEntity.m_58904_();
        if (level == null) {
            return;
        }
        CatapultTier tier = blockEntity.tier();
        Rig rig = rigs.get(tier);
        if (rig == null) { // no model for this tier
            return;
        }
        RiggedModel rigModel = rig.model();
        Direction facing = blockEntity.m_58900_().m_61143_(SiegeEngineBlock.FACING);

        // Real frame time (capped at 0.1 s) scales the aim's traverse rate.
        long now = Util.m_137569_();
        // The first frame, with no stored time, gives 0, so the aim does not jump. The cap also
        // limits a 2 s stall to one 0.1 s step of turning.
        float frame = blockEntity.lastFrameNanos == 0L ? 0.0F
                : Math.min(0.1F, (now - blockEntity.lastFrameNanos) / 1.0E9F);
        blockEntity.lastFrameNanos = now;
        // Steering runs before the hide check, so the aim keeps tracking even while the engine is
        // hidden.
        steer(blockEntity, level, tier, partialTick, frame);
        if (GunnerView.hides(blockEntity)) {
            return; // hidden from the gunner's own view
        }

        // World ticks plus the partial tick. This is the same clock as lastFireTick and
        // reloadUntil, so their differences are in ticks.
        double clock = level.m_46467_() + (double) partialTick;
        float t = (float) clock;
        float sinceFire = (float) (clock - blockEntity.lastFireTick());
        boolean ready = clock >= blockEntity.reloadUntil();
        // Reload length in ticks, never below 1.
        float cycle = Math.max(1.0F, blockEntity.reloadUntil() - blockEntity.lastFireTick());

        // The parts are shared by every engine of this tier, and the steps below use += and -=, so
        // the pose is reset first or edits would pile up across frames.
        rigModel.resetPose();
        rigModel.showVariant(List.of());

        // A struck machine shakes with its hurt amount.
        float jolt = blockEntity.hurtAmount();
        part(rigModel, "base", b -> {
            // A zero hurt amount leaves the base still. Otherwise it sways up to 0.6 * hurt
            // sideways and 0.03 * hurt radians in roll.
            b.f_104200_ += Mth.m_14031_(t * 2.7F) * jolt * 0.6F;
            b.f_104205_ += Mth.m_14031_(t * 3.3F) * jolt * 0.03F;
        });

        // The head turns by the view yaw relative to the block's facing.
        float relYaw = Mth.m_14177_(blockEntity.viewYaw - facing.m_122435_());
        // The yaw is wrapped to -180..180 first, then turned from degrees to radians (0.017453292
        // = pi / 180).
        part(rigModel, "head", h -> h.f_104204_ = relYaw * 0.017453292F);

        switch (tier) {
            case MEDIUM -> animateBallista(rigModel, blockEntity, sinceFire, ready, cycle, t, level);
            case LIGHT -> animateOnager(rigModel, sinceFire, ready, cycle);
            default -> animateTrebuchet(rigModel, sinceFire, ready, cycle);
        }

        // Higher marks scale the casing up and tint it.
        int mark = blockEntity.mark();
        // The mark must be 0..3; any other value indexes past these tables.
        float scale = MARK_SCALE[mark];
        float[] tint = MARK_TINT[mark];

        // The scale comes before the 1.5 lift, so the lift is scaled too and a larger casing still
        // stands on the block floor.
        pose.m_85836_();
        pose.m_85837_(0.5D, 0.0D, 0.5D);
        pose.m_252781_(MountFrame.rotation(facing));
        pose.m_85841_(scale, scale, scale);
        pose.m_85837_(0.0D, 1.5D, 0.0D);
        pose.m_85841_(-1.0F, -1.0F, 1.0F);

        VertexConsumer buf = buffers.m_6299_(rigModel.m_103119_(rig.texture()));
        rigModel.m_7695_(pose, buf, packedLight, OverlayTexture.f_118083_,
                tint[0], tint[1], tint[2], 1.0F);
        // The extra charge is drawn inside the same pose, so it follows the casing's placement and
        // scale.
        if (mark >= 2) {
            markCharge(rigModel, tier, mark, pose, buf, packedLight);
        }
        pose.m_85849_();
    }

    /** Per-mark casing scale and tint, indexed by mark 0..3. */
    private static final float[] MARK_SCALE = {1.0F, 1.0F, 1.06F, 1.12F};
    private static final float[][] MARK_TINT = {
            {1.0F, 1.0F, 1.0F}, {1.0F, 1.0F, 1.0F},
            {0.86F, 0.86F, 0.92F}, {0.72F, 0.74F, 0.84F}
    };

    /** Draws the extra loaded charge for mark 2 and up, shaped per tier.
     *  Only while the loaded shot is visible. */
    private static void markCharge(RiggedModel m, CatapultTier tier, int mark,
                                   PoseStack pose, VertexConsumer buf,
                                   int light) {
        // This relies on the tier animation having set this part's visibility earlier in the same
        // frame.
        ModelPart cube = m.part("loaded0");
        if (cube == null || !cube.f_104207_) {
            return; // no shot loaded
        }
        int ov = OverlayTexture.f_118083_;
        float x0 = cube.f_104200_;
        switch (tier) {
            case MEDIUM -> {
                cube.f_104200_ = x0 + 3.0F; // a second bolt beside the first, a third at mark 3
                m.renderPart("loaded0", pose, buf, light, ov);
                if (mark >= 3) {
                    cube.f_104200_ = x0 - 3.0F;
                    m.renderPart("loaded0", pose, buf, light, ov);
                }
            }
            case LIGHT -> {
                cube.f_233555_ = 0.7F; // a pair of smaller shots
                cube.f_233554_ = 0.7F;
                cube.f_233553_ = 0.7F;
                for (float dx : new float[]{-3.0F, 3.0F}) {
                    cube.f_104200_ = x0 + dx;
                    m.renderPart("loaded0", pose, buf, light, ov);
                }
            }
            default -> {
                if (mark >= 3) {
                    cube.f_104200_ = x0 + 4.0F; // a second shot beside the first
                    m.renderPart("loaded0", pose, buf, light, ov);
                } else {
                    cube.f_233555_ = 1.4F; // a larger shot
                    cube.f_233554_ = 1.4F;
                    cube.f_233553_ = 1.4F;
                    m.renderPart("loaded0", pose, buf, light, ov);
                }
            }
        }
        // The part is shared by every engine of this tier, so its offset and scale are put back
        // after drawing.
        cube.f_104200_ = x0; // restore the part for later frames
        cube.f_233555_ = 1.0F;
        cube.f_233554_ = 1.0F;
        cube.f_233553_ = 1.0F;
    }

    /** Ballista: the cradle follows the aim's pitch; on release the string
     *  snaps forward, the limbs ring and the cradle recoils, then the string
     *  is drawn back over the reload and the bolt shows again once drawn. */
    private static void animateBallista(RiggedModel m, SiegeEngineBlockEntity blockEntity,
                                        float sinceFire, boolean ready, float cycle,
                                        float t, Level level) {
        // The cradle pitch is set here; the recoil further down adds on top of it, so it must stay
        // after this line.
        part(m, "cradle", b -> b.f_104203_ = blockEntity.viewPitch * 0.017453292F);

        // The string's draw: 1 is fully drawn, 0 is released.
        float pull;
        // A fire tick later than the current time counts as fully drawn.
        if (ready || sinceFire < 0.0F) {
            pull = 1.0F;
        } else if (sinceFire < STRING_SNAP) {
            // The release is linear over STRING_SNAP ticks: at 0.75 ticks the pull is 0.5.
            pull = 1.0F - sinceFire / STRING_SNAP;
        } else {
            // A smoothstep over the rest of the reload: u 0.25 gives 0.156 and u 0.5 gives 0.5.
            float u = Mth.m_14036_((sinceFire - STRING_SNAP) / (cycle - STRING_SNAP), 0.0F, 1.0F);
            pull = u * u * (3.0F - 2.0F * u);
        }

        // Both string halves are angled and stretched to meet at the nock,
        // so they stay attached to the limb tips.
        float tipX = 24.689F;
        // The nock runs from the limb tip's z (string straight) to -14 when fully drawn. At pull
        // 1, drawZ is -29.757, len is about 38.67 (scale 1.61) and bend is about 50 degrees. At
        // pull 0, len is 24.689 (scale 1.03).
        float tipZ = 15.757F;
        float nock = Mth.m_14179_(pull, tipZ, -14.0F);
        float drawZ = nock - tipZ;
        float len = Mth.m_14116_(tipX * tipX + drawZ * drawZ);
        float bend = (float) Math.atan2(-drawZ, tipX);
        part(m, "string_l", s -> {
            s.f_104204_ = -bend;
            s.f_233553_ = len / 24.0F; // string length at rest
        });
        part(m, "string_r", s -> {
            s.f_104204_ = bend;
            s.f_233553_ = len / 24.0F;
        });

        // The limbs ring after the release: a decaying oscillation.
        float ring = sinceFire >= 0.0F && sinceFire < 10.0F
                ? LIMB_FLEX_DEG * (1.0F - sinceFire / 10.0F) * Mth.m_14089_(sinceFire * 1.5F) * 0.017453292F
                : 0.0F;
        // The ring peaks at 9 degrees and fades to 0 over 10 ticks, as cos(1.5 * ticks). The two
        // limbs move in opposite directions on top of their reset pose.
        part(m, "limb_l", s -> s.f_104204_ -= ring);
        part(m, "limb_r", s -> s.f_104204_ += ring);

        // The bolt shows only once the string is fully drawn.
        part(m, "loaded0", b -> b.f_104207_ = pull >= 0.999F);

        // Recoil: the cradle kicks back and up right after the shot.
        float kick = sinceFire >= 0.0F && sinceFire < 6.0F ? 1.0F - sinceFire / 6.0F : 0.0F;
        // The recoil falls from full to none over 6 ticks. At its peak the cradle moves 1.5 back
        // and pitches 3 degrees up.
        part(m, "cradle", b -> {
            b.f_104202_ -= kick * 1.5F;
            b.f_104203_ += kick * 3.0F * 0.017453292F;
        });

        // Loose: a brief burst of smoke at the muzzle, once per shot.
        if (sinceFire >= 0.0F && sinceFire < 1.2F && blockEntity.smokeShownFor != blockEntity.lastFireTick()) {
            // The fire tick is stored so the burst runs once per shot, however many frames fall in
            // the 1.2 tick window. If no frame lands in that window, no smoke is shown.
            blockEntity.smokeShownFor = blockEntity.lastFireTick();
            Vec3 nockTip = SiegeRig.muzzle(CatapultTier.MEDIUM, blockEntity.m_58899_(),
                    blockEntity.viewYaw, -blockEntity.viewPitch);
            // steer stores the gunner's pitch negated, so it is negated back for the muzzle and
            // for the direction.
            Vec3 fwd = Vec3.m_82498_(-blockEntity.viewPitch, blockEntity.viewYaw);
            for (int i = 0; i < 8; i++) {
                level.m_7106_(ParticleTypes.f_123759_,
                        nockTip.f_82479_, nockTip.f_82480_, nockTip.f_82481_,
                        fwd.f_82479_ * 0.08 + (level.f_46441_.m_188500_() - 0.5) * 0.05,
                        0.02,
                        fwd.f_82481_ * 0.08 + (level.f_46441_.m_188500_() - 0.5) * 0.05);
            }
        }
    }

    /** Onager: the arm snaps forward, overshoots and settles back, then is
     *  cranked back to rest over the reload. */
    private static void animateOnager(RiggedModel m, float sinceFire, boolean ready, float cycle) {
        // Angles are in degrees: 0 is rest and 80 is the forward stop.
        float throwT = SiegeRig.throwTicks(CatapultTier.LIGHT);
        float low = 80.0F, high = 0.0F, follow = 7.0F;
        float angle;
        // The arm rests before the shot, and again once the engine is ready past the full cycle.
        if (sinceFire < 0.0F || (ready && sinceFire > cycle)) {
            angle = high;
        } else if (sinceFire < throwT) {
            float u = sinceFire / throwT;
            angle = high + (low - high) * u * u; // the snap accelerates into the stop
        } else if (sinceFire < throwT + 6.0F) {
            float u = (sinceFire - throwT) / 6.0F;
            // Follow-through is a sine hump that decays over 6 ticks. At u 0.5 the arm stands 3.5
            // degrees back from the stop.
            angle = low - follow * Mth.m_14031_(u * 3.1415927F) * (1.0F - u);
        } else {
            // The max keeps the divisor at 1 or more when the reload is shorter than the throw
            // plus 6 ticks.
            float u = Mth.m_14036_((sinceFire - throwT - 6.0F) / Math.max(1.0F, cycle - throwT - 6.0F), 0.0F, 1.0F);
            angle = high + (low - high) * (1.0F - u * u * (3.0F - 2.0F * u));
        }
        final float a = angle;
        part(m, "arm", b -> b.f_104203_ = -a * 0.017453292F);
        // The shot shows until the throw ends and again once ready.
        part(m, "loaded0", b -> b.f_104207_ = ready || sinceFire < 0.0F || sinceFire < throwT);
    }

    /** Trebuchet: the arm swings through the throw with the sling trailing,
     *  overshoots, settles, and is cranked back down over the reload; the
     *  counterweight mirrors the arm. */
    private static void animateTrebuchet(RiggedModel m, float sinceFire, boolean ready, float cycle) {
        // Angles are in degrees. The arm rests at -42, reaches 65 at the end of the swing,
        // overshoots to 95 and settles at 60.
        float startLift = -42.0F, highLift = 65.0F, follow = 30.0F, settle = 5.0F;
        float throwT = SiegeRig.throwTicks(CatapultTier.HEAVY);
        float arm, sling;
        if (sinceFire < 0.0F || (ready && sinceFire > cycle)) {
            arm = startLift;
            sling = -startLift; // hanging at rest
        } else if (sinceFire < throwT) { // the swing: the sling lags behind the arm
            float u = sinceFire / throwT;
            arm = startLift + (highLift - startLift) * u * u;
            // The cube makes the sling lag. At u 0.5 the arm is at -15.25 and the sling at about
            // 24.6.
            sling = Mth.m_14179_(u * u * u, -arm, 90.0F);
        } else if (sinceFire < throwT + 8.0F) { // the arm overshoots, the sling whips around
            float u = (sinceFire - throwT) / 8.0F;
            arm = Mth.m_14179_(u, highLift, highLift + follow);
            sling = Mth.m_14179_(u, 90.0F, 150.0F);
        } else if (sinceFire < throwT + 30.0F) { // settle, the sling swinging back to hang
            float u = (sinceFire - throwT - 8.0F) / 22.0F;
            // Ease-out: fast at first, slowing into the settle.
            float e = 1.0F - (1.0F - u) * (1.0F - u);
            arm = Mth.m_14179_(e, highLift + follow, highLift - settle);
            // The sling ends at -60, matching the -arm that the crank phase starts from, and the
            // wobble is zero at both ends, so neither hand-off jumps.
            sling = Mth.m_14179_(e, 150.0F, -(highLift - settle)) + 25.0F * (1.0F - u) * Mth.m_14031_(u * 9.0F);
        } else { // cranking back down to rest
            float u = Mth.m_14036_((sinceFire - throwT - 30.0F) / Math.max(1.0F, cycle - throwT - 30.0F), 0.0F, 1.0F);
            float e = u * u * (3.0F - 2.0F * u);
            arm = Mth.m_14179_(e, highLift - settle, startLift);
            sling = -arm; // the sling hangs straight down
        }
        final float a = arm, sl = sling;
        part(m, "arm", b -> b.f_104203_ = -a * 0.017453292F);
        // The counterweight turns opposite to the arm.
        part(m, "counterweight", b -> b.f_104203_ = a * 0.017453292F);
        part(m, "sling", b -> b.f_104203_ = -sl * 0.017453292F);
        part(m, "loaded0", b -> b.f_104207_ = ready || sinceFire < 0.0F || sinceFire < throwT);
    }

    /** Moves the engine's view toward the gunner's aim, clamped per tier
     *  ({@link SiegeRig}), turning at most at the tier's traverse rate
     *  ({@link SiegeRig#traverse}). With no gunner the yaw follows the
     *  engine's own rotation and the pitch returns to level. */
    private static void steer(SiegeEngineBlockEntity blockEntity, Level level,
                              CatapultTier tier, float partialTick, float frame) {
        LivingEntity gunner = blockEntity.gunner(level);
        float wantYaw = SiegeRig.clampYaw(tier, blockEntity.facingYaw(),
                gunner != null ? gunner.m_5675_(partialTick) : blockEntity.getYRot());
        float wantPitch = gunner != null
                ? SiegeRig.clampPitch(-gunner.m_5686_(partialTick)) : 0.0F;
        // On the first call the view snaps to the target, so a fresh engine does not sweep in from
        // zero.
        if (!blockEntity.viewInit) {
            blockEntity.viewYaw = wantYaw;
            blockEntity.viewPitch = wantPitch;
            blockEntity.viewInit = true;
            return;
        }
        // A per-tick rate times 20 ticks per second times the frame seconds. A traverse of 2 at
        // 0.05 s allows 2 degrees.
        float cap = SiegeRig.traverse(tier) * 20.0F * frame;
        // Wrapping the difference makes the yaw turn the short way round; wrapping the sum keeps
        // it within -180..180.
        blockEntity.viewYaw = Mth.m_14177_(blockEntity.viewYaw
                + Mth.m_14036_(Mth.m_14177_(wantYaw - blockEntity.viewYaw), -cap, cap));
        // The local player's own pitch is applied directly; other gunners'
        // pitch is rate-limited like the yaw.
        boolean asSelf = gunner == Minecraft.m_91087_().f_91074_;
        blockEntity.viewPitch = asSelf ? wantPitch
                : blockEntity.viewPitch + Mth.m_14036_(wantPitch - blockEntity.viewPitch, -cap, cap);
    }

    /**
     * Models that lack a named part skip that edit and still render.
     */
    private static void part(RiggedModel m, String name, Consumer<ModelPart> edit) {
        ModelPart p = m.part(name);
        if (p != null) {
            edit.accept(p);
        }
    }
}

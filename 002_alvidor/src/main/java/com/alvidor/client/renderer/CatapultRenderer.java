package com.alvidor.client.renderer;

import com.alvidor.client.model.CatapultArmedModel;
import com.alvidor.entity.siege.CatapultEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Renders a catapult model with its arm swung from a resting angle to a fired
 * angle after a shot and eased back afterwards. One renderer serves every
 * catapult model through a per-model resting angle and a throw/reset timing;
 * optional sling animation, or pitch tracking with a sled recoil.
 */
public class CatapultRenderer<M extends EntityModel<CatapultEntity> & CatapultArmedModel>
        extends EntityRenderer<CatapultEntity> {

    private final M model;
    private final ResourceLocation tex;
    /**
     * In pitch-tracking mode this and firedAngle are 0 and unused, because the arm follows the
     * gunner.
     */
    private final float restAngle;   // degrees, the arm at rest
    private final float firedAngle;  // degrees, the arm flung up at release
    private final int throwTicks;    // ticks to swing up
    private final int resetTicks;
    private final float slingLagAngle;  // degrees, sling trailing behind at the start of the throw
    private final float slingWhipAngle; // degrees, sling whipping over at release
    private final boolean pitchTracking; // arm follows the gunner's pitch, sled recoils on fire
    private final float sledPushDistance; // sled pushed back on recoil

    /**
     * No sling swing and no pitch tracking.
     */
    public CatapultRenderer(EntityRendererProvider.Context ctx, M model, ResourceLocation tex,
                            float restAngle, float firedAngle, int throwTicks, int resetTicks) {
        this(ctx, model, tex, restAngle, firedAngle, throwTicks, resetTicks, 0f, 0f, false, 0f);
    }

    public CatapultRenderer(EntityRendererProvider.Context ctx, M model, ResourceLocation tex,
                            float restAngle, float firedAngle, int throwTicks, int resetTicks,
                            float slingLagAngle, float slingWhipAngle) {
        this(ctx, model, tex, restAngle, firedAngle, throwTicks, resetTicks,
                slingLagAngle, slingWhipAngle, false, 0f);
    }

    /** The arm tracks the gunner's pitch; firing pushes the sled back. */
    public static <M extends EntityModel<CatapultEntity> & CatapultArmedModel> CatapultRenderer<M> pitchTracking(
            EntityRendererProvider.Context ctx, M model, ResourceLocation tex,
            int throwTicks, int resetTicks, float sledPushDistance) {
        // The rest and fired angles are left at 0 because the arm angle comes from the gunner's
        // pitch instead.
        return new CatapultRenderer<>(ctx, model, tex, 0f, 0f, throwTicks, resetTicks,
                0f, 0f, true, sledPushDistance);
    }

    private CatapultRenderer(EntityRendererProvider.Context ctx, M model, ResourceLocation tex,
                             float restAngle, float firedAngle, int throwTicks, int resetTicks,
                             float slingLagAngle, float slingWhipAngle,
                             boolean pitchTracking, float sledPushDistance) {
        super(ctx);
        this.model = model;
        this.tex = tex;
        this.restAngle = restAngle;
        this.firedAngle = firedAngle;
        this.throwTicks = throwTicks;
        this.resetTicks = resetTicks;
        this.slingLagAngle = slingLagAngle;
        this.slingWhipAngle = slingWhipAngle;
        this.pitchTracking = pitchTracking;
        this.sledPushDistance = sledPushDistance;
        // Shadow radius.
        this.f_114477_ = 1.1f;
    }

    @Override
    public void m_7392_(CatapultEntity catapult, float entityYaw, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // Face the entity's yaw.
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - catapult.m_146908_()));
        // Lift and flip Y to model space, like the other renderers.
        pose.m_252880_(0f, 1.501f, 0f);
        pose.m_85841_(-1f, -1f, 1f);
        // Shake while damaged.
        float het = catapult.hurtAmount();
        if (het > 0f) {
            // Degrees of wobble, e.g. hurtAmount 0.5 gives up to ±3° on one axis and ±1.5° on the
            // other.
            float amp = het * 6f;
            pose.m_252781_(Axis.f_252403_.m_252977_((float) Math.sin(catapult.f_19797_ * 1.6f) * amp));
            pose.m_252781_(Axis.f_252529_.m_252977_((float) Math.cos(catapult.f_19797_ * 1.9f) * amp * 0.5f));
        }
        float age = catapult.fireAge(partialTick);
        if (pitchTracking) {
            Entity gunner = catapult.m_146895_();
            // The gunner's pitch is blended between last tick and this tick. With no rider the arm
            // sits level at 0.
            float pitch = gunner != null ? Mth.m_14179_(partialTick, gunner.f_19860_, gunner.m_146909_()) : 0f;
            // Degrees to radians. The model takes radians.
            this.model.setArmAngle(pitch * Mth.f_82377_);
            this.model.setSledPush(sledPush(age));
        } else {
            this.model.setArmAngle(armAngle(age) * Mth.f_82377_);
            this.model.setSlingAngle(slingAngle(age) * Mth.f_82377_);
        }
        VertexConsumer vc = buffers.m_6299_(this.model.m_103119_(this.tex));
        this.model.m_7695_(pose, vc, light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        pose.m_85849_();
        // Called after the pop so the base renderer works in the entity's untransformed space.
        super.m_7392_(catapult, entityYaw, partialTick, pose, buffers, light);
    }

    /** Arm angle (degrees): at rest, eased up over the throw, eased back down. */
    private float armAngle(float age) {
        // A negative age means no shot is in progress.
        if (age < 0) return restAngle;
        if (age < throwTicks) {
            float t = age / throwTicks;
            // Quadratic ease-in: halfway through the throw the arm has covered only a quarter of
            // the swing.
            t = t * t; // gather speed towards release
            return Mth.m_14179_(t, restAngle, firedAngle);
        }
        float r = (age - throwTicks) / resetTicks;
        if (r >= 1f) return restAngle;
        // Ease-out on the way back: at r = 0.5 it is already 75% of the way home.
        float e = 1f - (1f - r) * (1f - r);
        return Mth.m_14179_(e, firedAngle, restAngle);
    }

    /**
     * Sling swing (degrees). The sling trails behind while the arm winds up and
     * whips over at release. Without sling angles this is always 0.
     */
    private float slingAngle(float age) {
        // Catapults built without sling angles never swing a sling.
        if (slingLagAngle == 0f && slingWhipAngle == 0f) return 0f;
        if (age < 0) return 0f;
        // With throwTicks 10, the sling trails for the first 7 ticks and whips over in the last 3.
        float lagEnd = throwTicks * 0.7f; // the upswing phase
        if (age < lagEnd) {
            float t = age / lagEnd;
            float e = 1f - (1f - t) * (1f - t);
            return Mth.m_14179_(e, 0f, slingLagAngle); // trail behind
        }
        if (age < throwTicks) {
            float t = (age - lagEnd) / (throwTicks - lagEnd);
            float e = t * t; // gather speed fast — the whip snaps out
            return Mth.m_14179_(e, slingLagAngle, slingWhipAngle); // whip over
        }
        float r = (age - throwTicks) / resetTicks;
        if (r >= 1f) return 0f;
        float e = 1f - (1f - r) * (1f - r);
        return Mth.m_14179_(e, slingWhipAngle, 0f); // sling settles
    }

    /** Sled pushed back on recoil then eased back to rest. */
    private float sledPush(float age) {
        if (age < 0) return 0f;
        if (age < throwTicks) {
            // Ease-out, so the sled is pushed fastest right at the shot.
            float e = 1f - (1f - age / throwTicks) * (1f - age / throwTicks);
            return Mth.m_14179_(e, 0f, sledPushDistance);
        }
        float r = (age - throwTicks) / resetTicks;
        if (r >= 1f) return 0f;
        float e = 1f - (1f - r) * (1f - r);
        return Mth.m_14179_(e, sledPushDistance, 0f);
    }

    @Override
    public ResourceLocation m_5478_(CatapultEntity catapult) {
        return this.tex;
    }
}

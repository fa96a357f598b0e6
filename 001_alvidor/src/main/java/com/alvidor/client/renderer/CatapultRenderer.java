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
 * The model must also be a CatapultArmedModel so arm, sling and sled poses can be set on it.
 */
public class CatapultRenderer<M extends EntityModel<CatapultEntity> & CatapultArmedModel>
        extends EntityRenderer<CatapultEntity> {

    private final M model;
    private final ResourceLocation tex;
    /** Arm angle when loaded and at rest, in degrees. */
    private final float restAngle;
    /** Arm angle at the instant of release, in degrees. */
    private final float firedAngle;
    /** Throw-phase length in ticks. */
    private final int throwTicks;
    /**
     * Length of the re-arm phase in ticks, after the throw; it divides every reset ease.
     */
    private final int resetTicks;
    /** Sling angle the sling lags to during the early throw. */
    private final float slingLagAngle;
    /** Sling angle just before the arm stops (the whip snap). */
    private final float slingWhipAngle;
    /** Pitch-tracking render mode: the arm follows the gunner's pitch
     *  and the sled is pushed instead of a sling being swung. */
    private final boolean pitchTracking;
    /** Pitch-tracking: how far the sled is pushed at full pull. */
    private final float sledPushDistance;

    /**
     * Sling angles of 0 make slingAngle always return 0.
     */
    public CatapultRenderer(EntityRendererProvider.Context ctx, M model, ResourceLocation tex, float restAngle, float firedAngle,
                            int throwTicks, int resetTicks) {
        this(ctx, model, tex, restAngle, firedAngle, throwTicks, resetTicks, 0f, 0f, false, 0f);
    }

    public CatapultRenderer(EntityRendererProvider.Context ctx, M model, ResourceLocation tex, float restAngle, float firedAngle,
                            int throwTicks, int resetTicks, float slingLagAngle, float slingWhipAngle) {
        this(ctx, model, tex, restAngle, firedAngle, throwTicks, resetTicks, slingLagAngle, slingWhipAngle, false, 0f);
    }

    /**
     * Rest and fired angles are unused here; the arm follows the gunner's pitch instead.
     */
    public static <M extends EntityModel<CatapultEntity> & CatapultArmedModel> CatapultRenderer<M> pitchTracking(
            EntityRendererProvider.Context ctx, M model, ResourceLocation tex,
            int throwTicks, int resetTicks, float sledPushDistance) {
        return new CatapultRenderer<>(ctx, model, tex, 0f, 0f, throwTicks, resetTicks,
                0f, 0f, true, sledPushDistance);
    }

    private CatapultRenderer(EntityRendererProvider.Context ctx, M model, ResourceLocation tex, float restAngle, float firedAngle,
                             int throwTicks, int resetTicks, float slingLagAngle, float slingWhipAngle,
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
        this.f_114477_ = 1.1f;
    }

    @Override
    public void m_7392_(CatapultEntity cat, float entityYaw, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int packedLight) {
        pose.m_85836_();

        // Face the entity's yaw and flip into model space.
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - cat.m_146908_()));
        pose.m_252880_(0.0f, 1.501f, 0.0f);
        // Translating before the flip keeps the 1.501 lift in world units; scaling X and Y by -1
        // turns the model's downward Y the right way up.
        pose.m_85841_(-1.0f, -1.0f, 1.0f);

        // Hurt shake.
        float hurt = cat.hurtAmount();
        if (hurt > 0f) {
            // Amplitude is 6° per unit of hurtAmount; the second axis uses half that and a
            // different rate so the two shakes don't move in step.
            float amp = hurt * 6f;
            pose.m_252781_(Axis.f_252403_.m_252977_((float) Math.sin(cat.f_19797_ * 1.6f) * amp));
            pose.m_252781_(Axis.f_252529_.m_252977_((float) Math.cos(cat.f_19797_ * 1.9f) * amp * 0.5f));
        }

        // Ticks into the fire animation including the frame fraction; below 0 means no shot, which
        // every phase function maps to rest.
        float t = cat.fireAge(partialTick);
        if (pitchTracking) {
            // The arm follows the gunner's interpolated pitch.
            Entity gunner = cat.m_146895_();
            float pitch = gunner != null
                    ? Mth.m_14179_(partialTick, gunner.f_19860_, gunner.m_146909_()) : 0f;
            // 0.017453292 is π/180, degrees to radians; with no gunner the arm sits at pitch 0.
            model.setArmAngle(pitch * 0.017453292f);
            model.setSledPush(sledPush(t));
        } else {
            model.setArmAngle(armAngle(t) * 0.017453292f);
            model.setSlingAngle(slingAngle(t) * 0.017453292f);
        }

        VertexConsumer vc = buffers.m_6299_(model.m_103119_(tex));
        model.m_7695_(pose, vc, packedLight, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);

        pose.m_85849_();
        // Called after the pop so the base renderer works in the entity's unflipped pose.
        super.m_7392_(cat, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /** Sling swing over the fire animation: eases to the lag angle over the
     *  first 70% of the throw, then whips to the whip angle by release, then
     *  eases back to 0 while resetting. Only runs for slung variants. */
    private float slingAngle(float t) {
        // Both angles at 0 mark a variant without a sling.
        if (slingLagAngle == 0f && slingWhipAngle == 0f) return 0f;
        if (t < 0f) return 0f;
        // With throwTicks 10: ticks 0 to 7 ease out to the lag angle, 7 to 10 ease in to the whip
        // angle, then the reset eases back to 0.
        float lagEnd = throwTicks * 0.7f;
        if (t < lagEnd) {
            float k = t / lagEnd;
            // Ease-out: k = 0.5 already reaches 0.75 of slingLagAngle.
            return Mth.m_14179_(1f - (1f - k) * (1f - k), 0f, slingLagAngle);
        }
        if (t < throwTicks) {
            float k = (t - lagEnd) / (throwTicks - lagEnd);
            return Mth.m_14179_(k * k, slingLagAngle, slingWhipAngle);
        }
        float k = (t - throwTicks) / resetTicks;
        if (k >= 1f) return 0f;
        float ease = 1f - (1f - k) * (1f - k);
        return Mth.m_14179_(ease, slingWhipAngle, 0f);
    }

    /** Sled push: eases out to full distance over the throw, then eases
     *  back home over the reset. */
    private float sledPush(float t) {
        if (t < 0f) return 0f;
        if (t < throwTicks) {
            float k = t / throwTicks;
            float ease = 1f - (1f - k) * (1f - k);
            return Mth.m_14179_(ease, 0f, sledPushDistance);
        }
        float k = (t - throwTicks) / resetTicks;
        // Past the reset the sled is home.
        if (k >= 1f) return 0f;
        float ease = 1f - (1f - k) * (1f - k);
        return Mth.m_14179_(ease, sledPushDistance, 0f);
    }

    /** Asymmetric wind-up: ease-in across the throw, then a monotonic
     *  ease-out back to rest while the arm re-arms. */
    private float armAngle(float t) {
        if (t < 0f) return restAngle;
        if (t < throwTicks) {
            float k = t / throwTicks;
            // Ease-in: half the throw (k = 0.5) covers only a quarter of the swing, so the arm
            // speeds up into release.
            return Mth.m_14179_(k * k, restAngle, firedAngle);
        }
        float k = (t - throwTicks) / resetTicks;
        // Once the reset completes the arm holds at rest.
        if (k >= 1f) return restAngle;
        float ease = 1f - (1f - k) * (1f - k);
        return Mth.m_14179_(ease, firedAngle, restAngle);
    }

    @Override
    public ResourceLocation m_5478_(CatapultEntity e) {
        return tex;
    }
}

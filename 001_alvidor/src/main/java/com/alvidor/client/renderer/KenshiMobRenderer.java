package com.alvidor.client.renderer;

import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.diag.RenderPassTimer;
import com.alvidor.client.layer.ArmorModelSource;
import com.alvidor.client.layer.KenshiElytraLayer;
import com.alvidor.client.layer.KenshiWeaponLayer;
import com.alvidor.client.lod.EntityOcclusion;
import com.alvidor.client.lod.LodBudget;
import com.alvidor.client.lod.LodCubeRenderer;
import com.alvidor.client.lod.LodTier;
import com.alvidor.client.lod.RaceBillboardAtlas;
import com.alvidor.client.render.mist.MistItems;
import com.alvidor.client.render.mist.MistRenderer;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.entity.KenshiMobBase;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Base renderer for all AlviDor custom mobs.
 */
public abstract class KenshiMobRenderer<E extends KenshiMobBase, M extends EntityModel<E>>
        extends MobRenderer<E, M> {

    /** Forward offset of the prone body (carried, knocked out or crawling). */
    private static final float PRONE_BODY_HALF = 0.85F;

    /**
     * Beyond this squared distance the crowd path skips every vanilla layer except
     * the weapon layer (and that one too when the crowd renderer already drew the weapons).
     */
    private static final double LAYERS_DIST_SQ = 256.0;

    /** Squared distance within which a speech bubble is shown (28 blocks). */
    private static final double SPEECH_DIST_SQ = 784.0;

    /**
     * Scratch list for the NO_LAYERS path: the layer list is swapped out,
     * super.m_7392_ draws bare, then the layers are swapped back.
     */
    private final List<RenderLayer<E, M>> layerSwap = new ArrayList<>();

    /**
     * Added in the base constructor, so it comes before every layer a subclass constructor adds.
     */
    protected KenshiMobRenderer(EntityRendererProvider.Context ctx, M model, float shadowRadius) {
        super(ctx, model, shadowRadius);
        this.m_115326_(new KenshiElytraLayer<>(this, ctx.m_174027_()));
    }

    /**
     * Applies the race height scale, then either the prone pose (carried, knocked out
     * or crawling) or the flight / swim tilt.
     */
    @Override
    protected void m_7523_(E entity, PoseStack poseStack, float ageInTicks,
                           float rotationYaw, float partialTick) {
        // Vanilla setup runs first; the height scale and prone or tilt pose are applied on top of
        // its transform.
        super.m_7523_(entity, poseStack, ageInTicks, rotationYaw, partialTick);
        // Race model height scale.
        float hs = entity.getModelHeightScale();
        if (hs != 1.0f) {
            poseStack.m_85841_(hs, hs, hs);
        }
        // Carried, knocked-out and crawling bodies lie prone: shift forward and pitch
        // the model flat, with no further posture tilt.
        if (entity.getCarrierId() >= 0 || entity.isKnockedOut() || entity.isCrawling()) {
            // A carrier id of 0 or more marks a carried mob. The shift comes before the pitch, so
            // it moves along the unrotated body axis.
            poseStack.m_85837_(0, 0, PRONE_BODY_HALF);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-90f));
            // Returning here keeps flight and swim tilt from stacking on the prone pose.
            return;
        }
        // Flight owns the orientation while it applies.
        if (FlightRotation.apply(entity, poseStack, partialTick)) {
            // FlightRotation returns true when it applied, and then swim tilt is skipped.
            return;
        }
        SwimRotation.apply(entity, poseStack, partialTick);
    }

    /** Gate the draw on visibility, not just proximity (see {@link EntityOcclusion}). */
    @Override
    public boolean m_5523_(E entity, Frustum frustum, double camX, double camY, double camZ) {
        // The frustum test runs first, so the occlusion test only sees mobs that are already in
        // view.
        if (!super.m_5523_(entity, frustum, camX, camY, camZ)) return false;
        return EntityOcclusion.visible(entity, camX, camY, camZ);
    }

    /** A speaking mob shows its bubble within 28 blocks (distSqr 784); otherwise only
     *  the local player's own followers get a nameplate. */
    @Override
    protected boolean m_6512_(E entity) {
        // Speech bypasses both the owner rule and the vanilla check: any speaking mob within 28
        // blocks qualifies (28² = 784).
        if (entity.getSpeechText() != null) return f_114476_.m_114471_(entity) < 784.0D;
        if (!super.m_6512_(entity)) return false;
        // Nameplates only for mobs owned by the local player.
        LocalPlayer lp = Minecraft.m_91087_().f_91074_;
        // No local player, or a mob with no owner, means no nameplate.
        return lp != null && entity.getOwnerUUID()
                .map(id -> id.equals(lp.m_20148_()))
                .orElse(false);
    }

    /** Speech — draw the speaker's quote in the Kenshi widget instead of the vanilla nametag. */
    @Override
    protected void m_7649_(E entity, Component displayName, PoseStack poseStack,
                           MultiBufferSource buffer, int packedLight) {
        Component speech = entity.getSpeechText();
        if (speech != null) {
            KenshiSpeechBubble.render(entity, speech, entity.getSpeechMood(), poseStack,
                    buffer, packedLight, m_114481_(), f_114476_);
            // The vanilla nametag is not drawn while the mob is speaking.
            return;
        }
        super.m_7649_(entity, displayName, poseStack, buffer, packedLight);
    }

    /**
     * Times the entity render and reports the LOD tier it was drawn at
     * (see {@link #renderTimed}).
     */
    @Override
    public void m_7392_(E entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        long t0 = RenderPassTimer.beginEntity();
        // Starts at 0 so the timer still gets a tier when renderTimed throws; the finally block
        // always closes the timing.
        int tier = 0;
        try {
            tier = renderTimed(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        } finally {
            RenderPassTimer.endEntity(t0, tier);
        }
    }

    /**
     * LOD dispatch: the crowd path when enabled, a billboard or cube in the CUBE tier,
     * the bare model without layers in the NO_LAYERS tier, otherwise the full path
     * with ghost trail and sleep indicator. Returns the tier ordinal.
     */
    private int renderTimed(E entity, float entityYaw, float partialTick,
                            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Outside the main world pass, take the plain vanilla path.
        if (!MistRenderer.inWorldPass()) {
            // Not counted in LodBudget and always reported as FULL.
            super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
            return LodTier.FULL.ordinal();
        }
        LodBudget.countEntity();
        // Distance is measured from the camera, not the player, so third-person views shift tiers.
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        double distSq = cam.m_82531_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        LodTier tier = LodBudget.getTier(distSq);
        // Instanced crowd path first; falls through when it declines the mob.
        if (KenshiClientConfig.mistRenderer && submitToCrowd(entity, partialTick, packedLight, cam, poseStack, buffer)) {
            // The crowd path wins at every tier; the reported tier is still the LOD tier from
            // distance.
            return tier.ordinal();
        }
        if (tier == LodTier.CUBE) {
            RaceBillboardAtlas.Frame frame = RaceBillboardAtlas.getFrame(this.m_5478_(entity), entity, cam);
            // With no atlas frame, the plain cube is drawn instead.
            if (frame != null) {
                LodCubeRenderer.renderBillboard(entity, frame.texture(), frame.aspect(), poseStack, buffer, cam);
            } else {
                LodCubeRenderer.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
            }
            return tier.ordinal();
        }
        // An empty layer list has nothing to strip, so it falls to the full path below, ghost
        // trail and sleep indicator included.
        if (tier == LodTier.NO_LAYERS && !this.f_115291_.isEmpty()) {
            layerSwap.clear();
            layerSwap.addAll(this.f_115291_);
            this.f_115291_.clear();
            try {
                super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
            } finally {
                // Restored in finally so a throwing render does not leave the renderer without
                // layers for every later frame.
                this.f_115291_.addAll(layerSwap);
                // Cleared so the scratch list holds no layers between frames.
                layerSwap.clear();
            }
            return tier.ordinal();
        }
        // Ghost trail: drawn before super.m_7392_ so the real model draws on top of it.
        GhostTrailRenderer.render(entity, this.m_7200_(), poseStack, buffer, packedLight,
                partialTick, (entity.f_19797_ + partialTick) / 20.0f);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        // Sleep indicator over sleeping mobs.
        if (entity.isAsleep()) {
            SleepZzzRenderer.render(entity, poseStack, buffer, m_114481_(), f_114476_);
        }
        return tier.ordinal();
    }

    /**
     * Instanced crowd path for humanoid models: poses the model when the crowd renderer
     * asks for it, bakes the body matrix and submits the mob with its armor model to
     * {@link MistRenderer}. Remaining layers are then drawn the vanilla way, skipping
     * armor, and beyond {@link #LAYERS_DIST_SQ} everything but weapons. Returns false
     * when the crowd path did not take the mob.
     */
    @SuppressWarnings("unchecked")
    private boolean submitToCrowd(E entity, float partialTick, int light, Vec3 cam, PoseStack ps,
                                  MultiBufferSource buffers) {
        // Non-humanoid models never take the crowd path and fall through to the LOD paths.
        if (this.m_7200_() instanceof HumanoidModel<?> hum) {
            float ageInTicks = entity.f_19797_ + partialTick;
            float limbSwing = entity.f_267362_.m_267590_(partialTick);
            float limbAmount = entity.f_267362_.m_267711_(partialTick);
            float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
            // Head yaw relative to the body: body 90°, head 120° gives 30.
            float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_) - bodyYaw;
            float headPitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
            float nowSeconds = ageInTicks / 20.0f;
            // posed tells MistRenderer.submit whether the model was set up for this mob in this
            // frame.
            boolean posed = MistRenderer.needsPose(entity.m_19879_(), entity.m_20238_(cam), nowSeconds);
            if (posed) {
                long poseT0 = MistRenderer.beginPose();
                HumanoidModel<E> typed = (HumanoidModel<E>) hum;
                typed.m_6839_(entity, limbSwing, limbAmount, partialTick);
                typed.m_6973_(entity, limbSwing, limbAmount, ageInTicks, headYaw, headPitch);
                // Runs after both vanilla setup calls, so its changes are not overwritten.
                KenshiAnimEngine.apply(entity, hum, limbSwing, limbAmount, ageInTicks, headYaw, headPitch);
                MistRenderer.endPose(poseT0);
            }
            // Armor model from the first layer that provides one.
            HumanoidModel<?> armor = null;
            // Only the first ArmorModelSource counts; any later one is ignored.
            for (RenderLayer<E, M> layer : this.f_115291_) {
                if (layer instanceof ArmorModelSource src) {
                    armor = src.mistArmorModel();
                    break;
                }
            }
            if (armor != null) {
                this.m_7200_().m_102624_((HumanoidModel<E>) armor);
            }
            // Bake the camera-relative body matrix the same way the vanilla render does.
            double px = entity.f_19790_ + (entity.m_20185_() - entity.f_19790_) * partialTick;
            double py = entity.f_19791_ + (entity.m_20186_() - entity.f_19791_) * partialTick;
            double pz = entity.f_19792_ + (entity.m_20189_() - entity.f_19792_) * partialTick;
            bodyPose.m_166856_();
            bodyPose.m_85836_();
            bodyPose.m_85837_(px - cam.f_82479_, py - cam.f_82480_, pz - cam.f_82481_);
            // These steps must match those on ps below; a change to one set belongs in both.
            this.m_7523_(entity, bodyPose, ageInTicks, bodyYaw, partialTick);
            bodyPose.m_85841_(-1.0f, -1.0f, 1.0f);
            this.m_7546_(entity, bodyPose, partialTick);
            bodyPose.m_252880_(0.0f, -1.501f, 0.0f);
            // Copied before the pop. The same Matrix4f is reused for every mob this renderer
            // submits.
            bodyMatrix.set(bodyPose.m_85850_().m_252922_());
            bodyPose.m_85849_();
            // Nothing has been drawn yet when this fails, so the caller's LOD paths still draw the
            // mob.
            if (!MistRenderer.submit(entity, hum, armor, bodyMatrix, this.m_5478_(entity), light, posed, nowSeconds)) {
                return false;
            }
            // With items off, MistItems.submit is not called and weapons stay with the vanilla
            // layer.
            boolean weaponsDone = MistRenderer.itemsOn() && MistItems.submit(entity, bodyMatrix, light);
            // 256 is 16 blocks squared.
            boolean far = entity.m_20238_(cam) > LAYERS_DIST_SQ;
            if (far && weaponsDone) {
                // Far and weapons done: armor went with the crowd submit and every other layer is
                // skipped, so nothing is left.
                return true;
            }
            // No camera translation here; ps arrives already placed at the entity, as for the
            // vanilla call.
            ps.m_85836_();
            this.m_7523_(entity, ps, ageInTicks, bodyYaw, partialTick);
            ps.m_85841_(-1.0f, -1.0f, 1.0f);
            this.m_7546_(entity, ps, partialTick);
            ps.m_252880_(0.0f, -1.501f, 0.0f);
            for (RenderLayer<E, M> layer : this.f_115291_) {
                if (layer instanceof ArmorModelSource) {
                    // Armor already went to MistRenderer along with the body.
                    continue;
                }
                boolean weapons = layer instanceof KenshiWeaponLayer;
                // Weapon layers skip only when MistItems drew them; all other layers skip only
                // when far.
                if (weapons ? weaponsDone : far) {
                    continue;
                }
                layer.m_6494_(ps, buffers, light, entity, limbSwing, limbAmount, partialTick, ageInTicks,
                        headYaw, headPitch);
            }
            ps.m_85849_();
            return true;
        }
        return false;
    }

    // Reused scratch pose stack and matrix for the crowd path's body transform.
    private final PoseStack bodyPose = new PoseStack();
    /**
     * Per-renderer scratch, reset for each mob in submitToCrowd.
     */
    private final org.joml.Matrix4f bodyMatrix = new org.joml.Matrix4f();
}

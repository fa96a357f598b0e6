/*
 * Shared base renderer for the mod's mobs. It adds body poses for death, scaling, lying flat,
 * flight and swimming. It also adds an occlusion check, speech bubbles in place of name tags, and
 * level-of-detail drawing. m_7392_ wraps the buffers for crowd batching, times the draw and
 * delegates to renderTimed. renderTimed picks a path. Outside the world pass, or when ragdoll
 * handling asks for it, the full vanilla draw runs. Otherwise a distance tier decides between a
 * billboard or cube, a layerless draw, a crowd capture with pose replay, or a plain full draw.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.BloodStainState;
import com.alvidor.client.diag.RenderPassTimer;
import com.alvidor.client.layer.KenshiElytraLayer;
import com.alvidor.client.lod.EntityOcclusion;
import com.alvidor.client.lod.LodBudget;
import com.alvidor.client.lod.LodCubeRenderer;
import com.alvidor.client.lod.LodTier;
import com.alvidor.client.lod.RaceBillboardAtlas;
import com.alvidor.client.ragdoll.RagdollManager;
import com.alvidor.client.render.WorldPass;
import com.alvidor.client.render.crowd.CrowdBatch;
import com.alvidor.client.ui.Ui;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.entity.KenshiMobBase;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public abstract class KenshiMobRenderer<E extends KenshiMobBase, M extends EntityModel<E>>
        extends MobRenderer<E, M> {

    /** Speech bubbles show within 28 blocks. */
    private static final double SPEECH_DIST_SQ = 784.0;
    /**
     * Scratch list that holds the layers only during a NO_LAYERS draw; it is empty at all other
     * times.
     */
    private final List<RenderLayer<E, M>> layerSwap = new ArrayList<>();

    protected KenshiMobRenderer(EntityRendererProvider.Context ctx, M model, float shadowRadius) {
        super(ctx, model, shadowRadius);
        this.m_115326_(new KenshiElytraLayer<>(this, ctx.m_174027_()));
    }

    @Override
    protected void m_7523_(E entity, PoseStack pose, float bob, float bodyYaw, float partialTicks) {
        // Dead bodies keep their yaw instead of the vanilla death flip.
        if (entity.m_21224_()) {
            // Dead mobs take only this yaw turn and skip the super rotation, so no death flip is
            // applied.
            pose.m_252781_(Axis.f_252436_.m_252977_(180f - bodyYaw));
        } else super.m_7523_(entity, pose, bob, bodyYaw, partialTicks);
        // Synced model height scale.
        float s = entity.getModelHeightScale();
        // Skipped at scale 1 to avoid a needless matrix multiply.
        if (s != 1f) pose.m_85841_(s, s, s);
        // Carried, knocked out, lying still or crawling: lay the body flat.
        if (entity.getCarrierId() >= 0 || entity.isKnockedOut() || entity.isLyingStill() || entity.isCrawling()) {
            // Shifts the pose 0.85 along z and then tips it by -90 degrees, so the body lies flat.
            // This shift and tip come after the height scale.
            pose.m_85837_(0, 0, 0.85F);
            pose.m_252781_(Axis.f_252529_.m_252977_(-90f));
        } else if (FlightRotation.apply(entity, pose, partialTicks)) {
            // airborne: flight rotation replaces the swim rotation
        } else SwimRotation.apply(entity, pose, partialTicks);
    }

    @Override
    public boolean m_5523_(E entity, Frustum frustum, double camX, double camY, double camZ) {
        // The vanilla frustum test runs first; the occlusion query only runs for entities that
        // pass it.
        if (!super.m_5523_(entity, frustum, camX, camY, camZ)) {
            return false;
        }
        return EntityOcclusion.visible(entity, camX, camY, camZ);
    }

    @Override
    protected boolean m_6512_(E entity) {
        // No tags of any kind while Ui.guiEntity is set.
        if (Ui.guiEntity) {
            return false;
        }
        if (entity.getSpeechText() != null) {
            // A mob that is talking shows its tag within 28 blocks (784 is 28 squared), even where
            // the super check would hide it.
            return f_114476_.m_114471_(entity) < SPEECH_DIST_SQ;
        }
        if (!super.m_6512_(entity)) {
            return false;
        }
        // Name tags otherwise only for the local player's own mobs.
        LocalPlayer lp = Minecraft.m_91087_().f_91074_;
        // A missing local player or an owner UUID that is absent or different gives false.
        return lp != null && entity.getOwnerUUID().map(id -> id.equals(lp.m_20148_())).orElse(false);
    }

    @Override
    protected void m_7649_(E entity, Component displayName, PoseStack poseStack, MultiBufferSource buffer,
                           int packedLight) {
        Component speech = entity.getSpeechText();
        if (speech != null) {
            // The speech bubble replaces the name tag text entirely while speech is set.
            KenshiSpeechBubble.render(entity, speech, entity.getSpeechMood(), poseStack, buffer, packedLight,
                    m_114481_(), f_114476_);
            return;
        }
        super.m_7649_(entity, displayName, poseStack, buffer, packedLight);
    }

    @Override
    public void m_7392_(E entity, float entityYaw, float partialTick, PoseStack ps, MultiBufferSource buffers,
                        int packedLight) {
        long t0 = RenderPassTimer.beginEntity();
        // Wraps the buffers before any path runs, so every branch of renderTimed draws through the
        // wrapped buffers.
        buffers = CrowdBatch.wrap(buffers, entity);
        // Stays 0 if renderTimed throws, so the timer still closes with a tier value.
        int tier = 0;
        try {
            tier = renderTimed(entity, entityYaw, partialTick, ps, buffers, packedLight);
        } finally {
            RenderPassTimer.endEntity(t0, tier);
        }
    }

    /** Blood stain strength for an entity, 0 when blood is off or the stain is faint. */
    static float bloodOf(LivingEntity e) {
        if (!KenshiClientConfig.bloodEnabled) {
            return 0.0F;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return 0.0F;
        }
        float s = BloodStainState.levelOf(e.m_19879_(), level.m_46467_());
        // Faint stains under 0.04 read as 0 and strong ones are capped. For example, 0.02 gives 0,
        // 0.5 gives 0.5 and 0.9 gives 0.85.
        return s < 0.04F ? 0.0F : Math.min(0.85F, s);
    }

    /** Hash of what changes the look of a cached crowd pose: limbs, equipment and body state. */
    private static int signature(KenshiMobBase e) {
        // Identity hashes change when a new limbs or equipment object is set, even if its contents
        // are equal.
        int h = System.identityHashCode(e.getLimbs());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            h = h * 31 + System.identityHashCode(e.m_6844_(slot));
        }
        // Four body flags are folded in as bits 1, 2, 4 and 8, so each combination of flags gives
        // a different term.
        h = h * 31 + (e.m_20159_() ? 1 : 0) + (e.isCrawling() ? 2 : 0) + (e.isKnockedOut() ? 4 : 0)
                + (e.m_20145_() ? 8 : 0);
        return h;
    }

    /** Draws the entity at its LOD tier and returns the tier's ordinal. */
    private int renderTimed(E entity, float entityYaw, float partialTick, PoseStack ps,
                            MultiBufferSource buffers, int packedLight) {
        // Outside the world pass, no LOD tier or budget counting is applied.
        if (!WorldPass.inside()) {
            // outside the world pass: full detail, direct draw.
            super.m_7392_(entity, entityYaw, partialTick, ps, buffers, packedLight);
            return LodTier.FULL.ordinal();
        }
        // Ragdoll-owned bodies may skip the draw; others may need the vanilla path.
        if (RagdollManager.owns(entity)) {
            // A ragdoll-owned body that is not skipped falls through to the normal tier logic
            // below.
            if (RagdollManager.skipsRender(entity)) return LodTier.FULL.ordinal();
        } else if (RagdollManager.needsVanillaPath(entity)) {
            super.m_7392_(entity, entityYaw, partialTick, ps, buffers, packedLight);
            return LodTier.FULL.ordinal();
        }
        // Only entities that reach the tier choice are counted toward the budget.
        LodBudget.countEntity();
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        double distSq = cam.m_82531_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        // the crowd capture always draws at full detail.
        LodTier tier = CrowdBatch.capturing() ? LodTier.FULL : LodBudget.getTier(distSq);
        if (tier == LodTier.CUBE) {
            // a race billboard frame if one is available, else the LOD cube.
            RaceBillboardAtlas.Frame frame = RaceBillboardAtlas.getFrame(m_5478_(entity), entity, cam);
            if (frame != null) {
                LodCubeRenderer.renderBillboard(entity, frame.texture(), frame.aspect(), ps, buffers, cam);
            } else {
                LodCubeRenderer.render(entity, entityYaw, partialTick, ps, buffers, packedLight);
            }
            return tier.ordinal();
        }
        // MID tier: draw without the render layers, restoring them afterwards.
        if (tier == LodTier.NO_LAYERS && !f_115291_.isEmpty()) {
            layerSwap.clear(); layerSwap.addAll(f_115291_); f_115291_.clear();
            try { super.m_7392_(entity, entityYaw, partialTick, ps, buffers, packedLight); }
            finally { f_115291_.addAll(layerSwap); layerSwap.clear(); }
            return tier.ordinal();
        }
        GhostTrailRenderer.render(entity, m_7200_(), ps, buffers, packedLight, partialTick,
            (entity.f_19797_ + partialTick) / 20f);
        if (CrowdBatch.capturing()) {
            float now = (entity.f_19797_ + partialTick) / 20f;
            // pose update interval in frames grows with distance.
            int every = distSq < 24f * 24f ? 1 : distSq < 48f * 48f ? 2 : 4;
            // calm entities may replay their cached pose between updates.
            boolean plain = every > 1 && entity.f_20916_ == 0 && entity.f_20919_ == 0
                && !entity.isAsleep() && entity.getSpeechText() == null && !m_6512_(entity);
            if (entity.crowdCache == null) entity.crowdCache = new CrowdBatch.EntityCache();
            CrowdBatch.EntityCache crCache = (CrowdBatch.EntityCache) entity.crowdCache;
            int sig = signature(entity);
            // Blood is set before both the replay and the fresh capture, and it is cleared after
            // each of them.
            CrowdBatch.setBlood(bloodOf(entity), entity.m_20148_().hashCode(),
                BloodStainState.colorOf(entity.m_19879_()));
            // A replay is attempted only when a pose is not due; if the replay fails, the code
            // falls through to a fresh capture.
            if (plain && !CrowdBatch.poseDue(crCache, entity.m_19879_(), every, now, 0.1f)
                && CrowdBatch.replay(crCache, ps.m_85850_(), sig, packedLight)) {
                CrowdBatch.clearBlood();
                return tier.ordinal();
            }
            CrowdBatch.beginEntity(crCache, ps.m_85850_(), now, sig, plain, packedLight);
            // endEntity and clearBlood run in finally, so batch state does not leak to the next
            // entity if the draw throws.
            try { super.m_7392_(entity, entityYaw, partialTick, ps, buffers, packedLight); }
            finally { CrowdBatch.endEntity(); CrowdBatch.clearBlood(); }
            if (entity.isAsleep()) {
                SleepZzzRenderer.render(entity, ps, buffers, m_114481_(), f_114476_);
            }
            return tier.ordinal();
        }
        // Full-tier draw when no crowd capture is active.
        super.m_7392_(entity, entityYaw, partialTick, ps, buffers, packedLight);
        if (entity.isAsleep()) {
            SleepZzzRenderer.render(entity, ps, buffers, m_114481_(), f_114476_);
        }
        return tier.ordinal();
    }
}

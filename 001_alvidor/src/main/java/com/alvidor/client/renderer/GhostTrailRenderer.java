/*
 * Draws afterimages of a humanoid mob by reposing its model and rendering it again as translucent
 * white. Render snapshots the model's part transforms and draws the engine pose at the entity. It
 * then draws each young recorded ghost at its world position, with alpha falling with age, and
 * finally writes the snapshot back. The snapshot and restore bracket every pose change, since each
 * ghost rewrites the parts of the model that was passed in.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.anim.AnimPose;
import com.alvidor.client.anim.GhostTrail;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Afterimage trail: draws recorded ghost poses of a humanoid mob as fading see-through
 * silhouettes at their recorded positions, plus the engine's smooth ghost pose when present.
 * The model's part transforms are restored afterwards.
 */
public final class GhostTrailRenderer {

    private GhostTrailRenderer() {}

    /**
     * Plain white texture, so the silhouette colour comes only from the colour and alpha passed to
     * the draw calls.
     */
    private static final ResourceLocation WHITE = new ResourceLocation("textures/misc/white.png");

    /** Peak alpha of the freshest ghost. */
    private static final float MAX_ALPHA = 0.30f;

    public static void render(LivingEntity entity, EntityModel<?> model, PoseStack poseStack,
                              MultiBufferSource buffers, int packedLight, float partialTick, float now) {
        List<GhostTrail.Ghost> ghosts = GhostTrail.of(entity);
        boolean smoothActive = KenshiAnimEngine.smoothGhostPose(entity) != null;
        // Returns before the snapshot is taken: with nothing to draw there is nothing to restore,
        // and the snapshot reads humanoid parts only.
        if ((ghosts.isEmpty() && !smoothActive) || !(model instanceof HumanoidModel<?>)) return;

        HumanoidModel<?> hm = (HumanoidModel<?>) model;
        PoseSnapshot saved = PoseSnapshot.of(hm);

        // Position interpolated by partialTick; e.g. previous x 10, current x 11 and partialTick
        // 0.25 give 10.25. Ghost offsets below are measured from this point.
        double ex = entity.f_19790_ + (entity.m_20185_() - entity.f_19790_) * partialTick;
        double ey = entity.f_19791_ + (entity.m_20186_() - entity.f_19791_) * partialTick;
        double ez = entity.f_19792_ + (entity.m_20189_() - entity.f_19792_) * partialTick;

        // One consumer serves the engine pose and every recorded ghost.
        VertexConsumer smoothLayer = buffers.m_6299_(RenderType.m_110473_(WHITE));

        // Engine-driven ghost pose, drawn once at the entity's own position.
        AnimPose smooth = KenshiAnimEngine.smoothGhostPose(entity);
        if (smooth != null) {
            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180 - entity.f_20883_));
            poseStack.m_85841_(-1, -1, 1);
            poseStack.m_252880_(0.0F, -1.501F, 0.0F);

            // Head yaw is passed relative to the body: a head yaw of 30 with a body yaw of 10
            // gives 20.
            smooth.applyTo(hm, entity,
                    entity.f_20885_ - entity.f_20883_,
                    entity.m_146909_());

            // Fixed alpha of 0.18, not faded by age and not capped by MAX_ALPHA.
            model.m_7695_(poseStack, smoothLayer, packedLight, OverlayTexture.f_118083_,
                    1.0F, 1.0F, 1.0F, 0.18f);
            poseStack.m_85849_();
        }

        // Recorded ghosts fade out linearly over 0.9 seconds.
        for (GhostTrail.Ghost ghost : ghosts) {
            // Example: born 10.0 and now 10.45 give t 0.5 and alpha 0.15. Ghosts outside the
            // window are skipped here but not removed from the list.
            float t = (now - ghost.born) / 0.9f;
            if (t < 0 || t > 1) continue;
            float a = MAX_ALPHA * (1 - t);
            // Drops ghosts once t passes about 0.967, where 0.30 times (1 minus t) reaches 0.01.
            if (a <= 0.01f) continue;

            poseStack.m_85836_();
            // Offset from the interpolated entity position, so a ghost stays where it was recorded
            // while the mob moves on.
            poseStack.m_85837_(ghost.x - ex, ghost.y - ey, ghost.z - ez);

            // Same body-space transform as the living-entity renderer.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180 - ghost.bodyRot));
            poseStack.m_85841_(-1, -1, 1);
            poseStack.m_252880_(0.0F, -1.501F, 0.0F);

            // Overwrites the model parts; each ghost replaces the previous one's pose, so one
            // restore after the loop suffices.
            ghost.pose.applyTo(hm, entity, ghost.headRot - ghost.bodyRot, ghost.headPitch);
            // Translucent white silhouette; alpha fades with age.
            model.m_7695_(poseStack, smoothLayer, packedLight, OverlayTexture.f_118083_,
                    1.0F, 1.0F, 1.0F, a);
            poseStack.m_85849_();
        }
        // Puts back the pose the model had on entry, so later drawing with this model does not
        // show the last ghost's pose.
        saved.restore(hm);
    }

    /** Saves the humanoid parts' offsets, rotations and scales so the model can be restored after ghost drawing. */
    private record PoseSnapshot(float[][] parts) {
        private static final int FIELDS = 9;

        static PoseSnapshot of(HumanoidModel<?> hm) {
            // Seven parts. This array and the one in restore must list them in the same order,
            // since rows are matched by index.
            ModelPart[] s = {hm.f_102808_, hm.f_102809_, hm.f_102810_, hm.f_102811_,
                    hm.f_102812_, hm.f_102813_, hm.f_102814_};
            float[][] firstParts = new float[s.length][FIELDS];
            for (int i = 0; i < s.length; i++) {
                ModelPart p = s[i];
                firstParts[i] = new float[]{p.f_104200_, p.f_104201_, p.f_104202_,
                        p.f_104203_, p.f_104204_, p.f_104205_,
                        p.f_233553_, p.f_233554_, p.f_233555_};
            }
            return new PoseSnapshot(firstParts);
        }

        void restore(HumanoidModel<?> hm) {
            ModelPart[] s = {hm.f_102808_, hm.f_102809_, hm.f_102810_, hm.f_102811_,
                    hm.f_102812_, hm.f_102813_, hm.f_102814_};
            for (int i = 0; i < s.length; i++) {
                ModelPart p = s[i];
                float[] t = parts[i];
                p.f_104200_ = t[0];
                p.f_104201_ = t[1];
                p.f_104202_ = t[2];
                p.f_104203_ = t[3];
                p.f_104204_ = t[4];
                p.f_104205_ = t[5];
                p.f_233553_ = t[6];
                p.f_233554_ = t[7];
                p.f_233555_ = t[8];
            }
        }
    }
}

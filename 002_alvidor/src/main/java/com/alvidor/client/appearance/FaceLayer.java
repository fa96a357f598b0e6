package com.alvidor.client.appearance;

import com.alvidor.client.ui.Ui;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws eyes and mouth over the head, placed and coloured from the skin's own
 * face pixels ({@link FaceRig}) and animated by {@link FaceState}. Everything is
 * drawn as flat coloured rectangles on the face plane.
 */
public class FaceLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    private static final ResourceLocation WHITE =
            new ResourceLocation("alvidor", "textures/entity/white.png");

    /** Face plane in pixels; the head's front is at z=-4, the face sits a hair in front. */
    private static final float Z = -4.01f;
    /** Squared distance beyond which faces are skipped, except in GUI renders. */
    private static final double DIST_SQ = 24 * 24;

    public FaceLayer(RenderLayerParent<T, M> parent) { super(parent); }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
                       float swing, float speed, float pt, float life, float yaw, float pitch) {
        ModelPart head = m_117386_().f_102808_;
        if (!HairLayer.headShown(entity, head)) return;

        // Skips faces more than 24 blocks from the camera, but always draws them in GUI renders.
        if (entity.m_20238_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()) > DIST_SQ
                && !Ui.guiEntity) return;
        FaceRig rig = FaceRig.of(m_117347_(entity));
        if (rig == null) return;
        FaceState s = FaceState.of(entity, pt);

        // Every early return sits before this push, so the push and pop always pair up.
        pose.m_85836_();
        // From here on, coordinates are head-space pixels divided by 16.
        head.m_104299_(pose);
        Quads q = new Quads(buffers.m_6299_(RenderType.m_110464_(WHITE)),
                pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), light,
                LivingEntityRenderer.m_115338_(entity, 0));

        // Left eye starts at the detected columns; the right eye is its mirror image.
        int c0 = Math.min(rig.whiteCol, rig.irisCol);
        // Mirrors the eye: whiteCol=1 and irisCol=2 give c0=1 and rc0=5, so the right iris at 5
        // also faces the nose.
        int rc0 = 7 - Math.max(rig.whiteCol, rig.irisCol);

        eye(q, rig, c0, s.lidLeft, s);
        eye(q, rig, rc0, s.lidRight, s);
        if (rig.mouthRow >= 0) mouth(q, rig, s);

        pose.m_85849_();
    }

    private static void eye(Quads q, FaceRig r, int c0, float lid, FaceState s) {
        // Face columns 0-7 map to x -4..4, and rows map to y row-8. Each eye is 2x1 px, so eyeRow
        // 4 spans y -4..-3.
        float x0 = c0 - 4, x1 = x0 + 2;
        float y0 = r.eyeRow - 8, y1 = y0 + 1;

        // Upper lid slides down, lower lid rises; the open part lies between them.
        float top = Math.min(1f, lid), bot = Math.min(1f - top, s.lower * 0.5f);
        float openTop = y0 + top, openBot = y1 - bot;
        if (top > 0.01f) {
            if (lid > 0.3f) {
                float lash = Math.max(y0, openTop - 0.16f);
                q.rect(x0, y0, x1, lash, r.lid);
                q.rect(x0, lash, x1, openTop, shade(r.lid, 0.6f)); // crease
            } else {
                q.rect(x0, y0, x1, openTop, r.lid);
            }
        }
        if (bot > 0.01f) q.rect(x0, openBot, x1, y1, r.lid);

        if (openBot - openTop < 0.01f) return; // closed

        // Iris as a square moved sideways by the gaze, clamped inside the eye.
        float size = s.irisSize;
        // The iris centre moves half a pixel per unit of gaze and is clamped so a square of size
        // up to 2 stays inside the eye.
        float cx = Mth.m_14036_(x0 + 1f + s.iris * 0.5f, x0 + size / 2, x1 - size / 2);
        float ix0 = cx - size / 2, ix1 = cx + size / 2;
        float iy0 = Math.max(openTop, y0 + 0.5f - size / 2);
        float iy1 = Math.min(openBot, y0 + 0.5f + size / 2);
        // The whites are drawn around the iris as separate pieces so no two quads overlap on the
        // shared plane.
        q.rect(x0, openTop, ix0, openBot, r.white);
        q.rect(ix1, openTop, x1, openBot, r.white);
        if (iy1 > iy0) {
            if (iy0 > openTop) q.rect(ix0, openTop, ix1, iy0, r.white);
            q.rect(ix0, iy0, ix1, iy1, r.iris);
            if (openBot > iy1) q.rect(ix0, iy1, ix1, openBot, r.white);
        } else {
            q.rect(ix0, openTop, ix1, openBot, r.white); // sliver — just the sclera
        }
    }

    private static void mouth(Quads q, FaceRig r, FaceState s) {
        float y0 = r.mouthRow - 8;
        int dark = shade(r.mouth, 0.4f);
        if (s.grimace > 0.05f) {
            // grimace 0.5 gives a bar from x -1.5 to 1.5, 0.4 px tall.
            float w = 1 + s.grimace; // grit
            q.rect(-w, y0 + 0.3f, w, y0 + 0.7f, dark);
        } else if (s.mouthOpen > 0.05f) {
            q.rect(-1, y0, 1, y0 + Math.min(1.6f, s.mouthOpen), dark);
        }
    }

    /** Coloured quads on the face plane. */
    private record Quads(VertexConsumer v, Matrix4f pose, Matrix3f n, int light, int overlay) {
        void rect(float x0, float y0, float x1, float y1, int rgb) {
            // -4.01 px is -0.250625 model units.
            float z = Z * 0.0625f; // pixels to model units
            float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
            vertex(x0 / 16, y0 / 16, z, r, g, b);
            vertex(x0 / 16, y1 / 16, z, r, g, b);
            vertex(x1 / 16, y1 / 16, z, r, g, b);
            vertex(x1 / 16, y0 / 16, z, r, g, b);
        }

        private void vertex(float x, float y, float z, float r, float g, float b) {
            v.m_252986_(pose, x, y, z)
                    .m_85950_(r, g, b, 1f)
                    .m_7421_(0.5f, 0.5f)
                    .m_86008_(overlay)
                    .m_85969_(light)
                    .m_252939_(n, 0, 0, -1)
                    .m_5752_();
        }
    }

    /**
     * Scales each channel; with k in 0..1 the result stays in byte range, so 0x808080 at 0.5 gives
     * 0x404040.
     */
    private static int shade(int rgb, float k) {
        return (((int) (((rgb >> 16) & 0xFF) * k)) << 16)
                | (((int) (((rgb >> 8) & 0xFF) * k)) << 8)
                | ((int) ((rgb & 0xFF) * k));
    }
}

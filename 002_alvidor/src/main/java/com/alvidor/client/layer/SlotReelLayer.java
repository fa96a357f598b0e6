package com.alvidor.client.layer;

import com.alvidor.client.model.SlotMachineModel;
import com.alvidor.slot.SlotMachineEntity;
import com.alvidor.slot.SlotMath;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The three slot reels, drawn as faceted prisms in the model's body space so they follow the body part's transform.
 * Each reel has {@link SlotMath#FACES} faces, each showing one slice of the strip texture. A reel spinning faster than
 * {@link #BLUR_SPEED} uses the motion-blur texture instead.
 */
public class SlotReelLayer extends RenderLayer<SlotMachineEntity, SlotMachineModel> {

    /**
     * Slice j of the strip covers v from j/FACES to (j+1)/FACES.
     */
    private static final ResourceLocation STRIP = new ResourceLocation("alvidor",
            "textures/entity/slot_reel.png");
    private static final ResourceLocation BLUR = new ResourceLocation("alvidor",
            "textures/entity/slot_reel_blur.png");

    // Reel geometry in model pixels (1/16 block): radius R, half width HW, axis at (AXIS_Y, AXIS_Z), reel centres CX.
    private static final float R = 4.4f;
    private static final float HW = 2.1f;
    private static final float AXIS_Y = 9f;
    private static final float AXIS_Z = -3.2f;
    private static final float[] CX = { -4.6f, 0f, 4.6f };
    /**
     * APO is the distance from the axis to a face centre and HH is half a face's height. With 8
     * faces, APO ≈ 4.07 and HH ≈ 1.68.
     */
    private static final float APO = R * (float) Math.cos(Math.PI / SlotMath.FACES);
    private static final float HH = R * (float) Math.sin(Math.PI / SlotMath.FACES);
    /**
     * Compared against reelSpeed; at or below this value the sharp strip is used.
     */
    private static final float BLUR_SPEED = 0.3f;

    public SlotReelLayer(RenderLayerParent<SlotMachineEntity, SlotMachineModel> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buf, int light, SlotMachineEntity e, float limb,
            float limbAmt, float partial, float age, float headYaw, float headPitch) {
        SlotMachineModel m = m_117386_();
        // Pushed so the body transform applied next does not leak into later layers; popped after
        // all reels.
        ps.m_85836_();
        m.body().m_104299_(ps); // follow the body part's transform
        float strip = 1f / SlotMath.FACES;
        // Three reels, one for each entry in CX.
        for (int i = 0; i < 3; i++) {
            // Chosen per reel, so one reel can blur while the others stay sharp.
            boolean blur = m.reelSpeed[i] > BLUR_SPEED;
            VertexConsumer vc = buf.m_6299_(RenderType.m_110458_(blur ? BLUR : STRIP));
            Matrix4f pose = ps.m_85850_().m_252922_();
            Matrix3f nrm = ps.m_85850_().m_252943_();

            for (int j = 0; j < SlotMath.FACES; j++) {
                // Faces are spaced 2π/FACES apart, offset by the reel's current angle.
                float a = m.reelAngle[i] + j * (float) (2 * Math.PI / SlotMath.FACES);
                float sa = (float) Math.sin(a), ca = (float) Math.cos(a);
                float dy = sa, dz = ca; // outward normal in YZ; skip faces turned away
                // The cutoff lies slightly past edge-on, so faces just turning away are still
                // drawn.
                if (dz < -0.2f) continue;
                // Shade runs from 0.45 at edge-on up to 1.0 facing straight out; faces between
                // -0.2 and 0 clamp to 0.45.
                float shade = 0.45f + 0.55f * Math.max(0f, dz); // facing shade with an ambient floor

                // AXIS_Y is negated because model-space Y points down, which puts the axis 9 px
                // up.
                float cy = -AXIS_Y + APO * dy, cz = AXIS_Z + APO * dz; // face centre
                float ty = ca, tz = -sa; // tangent (across)
                float v0 = j * strip, v1 = v0 + strip;
                float x0 = CX[i] - HW, x1 = CX[i] + HW;
                float top_y = cy - HH * ty, top_z = cz - HH * tz;
                float bot_y = cy + HH * ty, bot_z = cz + HH * tz;
                // Corners go top-left, top-right, bottom-right, bottom-left; u spans the full
                // strip width across the reel.
                quad(vc, pose, nrm, light, shade, dy, dz, x0, top_y, top_z, 0f, v0, x1, top_y, top_z, 1f, v0,
                        x1, bot_y, bot_z, 1f, v1, x0, bot_y, bot_z, 0f, v1);
            }
        }
        ps.m_85849_();
    }

    private static void quad(VertexConsumer vc, Matrix4f pose, Matrix3f nrm, int light, float shade,
            float ny, float nz, float ax, float ay, float az, float au, float av, float bx, float by, float bz,
            float bu, float bv, float cx, float cy, float cz, float cu, float cv, float dx, float dy,
            float dz, float du, float dv) {
        v(vc, pose, nrm, light, shade, ny, nz, ax, ay, az, au, av);
        v(vc, pose, nrm, light, shade, ny, nz, bx, by, bz, bu, bv);
        v(vc, pose, nrm, light, shade, ny, nz, cx, cy, cz, cu, cv);
        v(vc, pose, nrm, light, shade, ny, nz, dx, dy, dz, du, dv);
    }

    private static void v(VertexConsumer vc, Matrix4f pose, Matrix3f nrm, int light, float shade, float ny,
            float nz, float x, float y, float z, float u, float vv) {
        // Positions divided by 16 convert pixels to blocks; the normal has no X part because every
        // face turns about the X axis.
        vc.m_252986_(pose, x / 16f, y / 16f, z / 16f).m_85950_(shade, shade, shade, 1f).m_7421_(u, vv)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(nrm, 0f, ny, nz).m_5752_();
    }
}

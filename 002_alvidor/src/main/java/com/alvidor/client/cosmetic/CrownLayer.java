package com.alvidor.client.cosmetic;

import com.alvidor.client.HaloState;
import com.alvidor.client.anim.Skeleton;
import com.alvidor.client.appearance.HairMesh;
import com.alvidor.client.camera.FirstPersonBody;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Draws the voxel crown on top of a crowned player's head. The skull's box comes from the loaded
 *  model itself ({@link Skeleton#largestCube}), so the crown follows the head's size. Skipped while
 *  the player's own body is drawn in first person. */
public class CrownLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    public CrownLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    /** RGB tint per material id (gold/ruby/sapphire/pearl). */
    private static final float[][] COLOR = {
            {1.0f, 0.80f, 0.22f}, {0.92f, 0.10f, 0.16f}, {0.20f, 0.42f, 0.96f}, {1f, 1f, 1f}};

    /** Memo of each head part's skull box, so the cube search isn't repeated every frame. Weak keys. */
    private static final Map<ModelPart, float[]> SKULL = new WeakHashMap<>();

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
                        float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch) {
        if (!(entity instanceof Player player) || !HaloState.crownOn(player)) return;
        ModelPart head = ((HumanoidModel<?>) m_117386_()).f_102808_;
        if (!head.f_104207_ || entity.m_20145_() || FirstPersonBody.drawingOwnBody(entity)) return;

        float[] box = skull(head);
        if (box == null) return;

        // Scale the crown to the skull's width, clamped.
        float scale = Math.max(0.6f, Math.min(3.0f, (box[3] - box[0]) / 8f));

        // Matched by the pop at the end; every early return happens before this push.
        pose.m_85836_();
        head.m_104299_(pose); // into head space, then onto the skull box
        // Dividing the sum by 32 takes the midpoint and converts pixels to blocks; the Y offset is
        // the box's minimum corner.
        pose.m_252880_((box[0] + box[3]) / 32f, box[1] / 16f, (box[2] + box[5]) / 32f); // top center of the box
        pose.m_85841_(scale, scale, scale);

        // Block light raised to at least 9 so the crown never goes dark.
        int block = Math.max(LightTexture.m_109883_(light), 9);
        int lit = LightTexture.m_109885_(block, LightTexture.m_109894_(light));
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(HairMesh.PALETTE));
        int overlay = LivingEntityRenderer.m_115338_(entity, 0f);
        Matrix4f mat = pose.m_85850_().m_252922_();
        Matrix3f nrm = pose.m_85850_().m_252943_();

        CrownMesh mesh = CrownMesh.get();
        for (int m = 0; m < CrownMesh.MATERIALS; m++) {
            CrownMesh.Quads quads = mesh.byMaterial[m];
            float r = COLOR[m][0], g = COLOR[m][1], b = COLOR[m][2];
            for (int q = 0; q < quads.count(); q++) {
                // Each quad record holds 16 floats: normal and u at offsets 0 to 3, then three
                // floats per vertex from offset 4.
                int o = q * 16;
                float[] d = quads.data();
                for (int k = 0; k < 4; k++) {
                    int v = o + 4 + k * 3;
                    // v is fixed at 0.5 and u comes from the quad record, while the material tint
                    // is applied as vertex color.
                    vc.m_252986_(mat, d[v], d[v + 1], d[v + 2]).m_85950_(r, g, b, 1f)
                            .m_7421_(d[o + 3], 0.5f).m_86008_(overlay).m_85969_(lit)
                            .m_252939_(nrm, d[o], d[o + 1], d[o + 2]).m_5752_();
                }
            }
        }
        pose.m_85849_();
    }

    /** The skull box of this head (its largest cube), cached per part; null if it has none. */
    static float[] skull(ModelPart head) {
        // WeakHashMap is not thread-safe, hence the lock; a null result is not stored, so a head
        // without cubes is searched again each call.
        synchronized (SKULL) {
            float[] hit = SKULL.get(head);
            if (hit != null) return hit;
            float[] skull = Skeleton.largestCube(head);
            if (skull != null) SKULL.put(head, skull);
            return skull;
        }
    }
}

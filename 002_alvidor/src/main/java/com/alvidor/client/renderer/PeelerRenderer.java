/*
 * Renders the peeler block from a shared baked rig, turning two named parts in opposite directions
 * about their vertical axes. The angle comes from level game time plus partial tick, at a faster
 * rate while the block entity reports a victim. The pose is reset each frame because one model
 * instance serves every peeler.
 */
package com.alvidor.client.renderer;

import com.alvidor.block.peeler.PeelerBlockEntity;
import com.alvidor.client.model.RigLibrary;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * The peeler — {@code spin_y_l}/{@code spin_y_r} counter-rotate, slowly when idle and
 * faster with a victim in the cage.
 */
public class PeelerRenderer implements BlockEntityRenderer<PeelerBlockEntity> {

    private final RigLibrary.RigModel model;

    public PeelerRenderer(BlockEntityRendererProvider.Context ctx) {
        this.model = RigLibrary.bake(ctx.m_173585_(), "peeler");
    }

    @Override
    public void m_6922_(PeelerBlockEntity be, float pt, PoseStack ps, MultiBufferSource src,
                        int light, int overlay) {
        long time = be.m_58904_() != null ? be.m_58904_().m_46467_() : 0;
        float speed = be.victim() != null ? 14.0F : 6.0F; // deg/tick
        // 0.017453292 converts degrees to radians; at time 100, pt 0.5 and 6°/tick the angle is
        // 603° ≈ 10.52 rad. Without a level, time is 0 and only pt moves it.
        float angle = (time + pt) * speed * 0.017453292F;
        model.resetPose();
        ModelPart l = model.part("spin_y_l");
        // Either part may be absent from the rig, so each is posed only if found.
        if (l != null) {
            l.f_104204_ = angle;
        }
        ModelPart r = model.part("spin_y_r");
        if (r != null) {
            r.f_104204_ = -angle;
        }
        ps.m_85836_();
        // Centres on the block and lifts 1.5, then flips x and y to match the rig's model-space
        // axes.
        ps.m_85837_(0.5, 1.5, 0.5);
        ps.m_85841_(-1.0F, -1.0F, 1.0F);
        model.m_7695_(ps, src.m_6299_(model.m_103119_(model.def.texture())), light,
                OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        ps.m_85849_();
    }
}

/*
 * Draws each storage piece from a rig model baked once per storage type and shared across pieces,
 * setting the visibility of up to four fill parts from the entity's fill level before drawing. The
 * pose is reset every frame because the shared model keeps whatever the previous piece set; the
 * rig is then centred, turned by the facing's frame rotation, raised one block and mirrored in x
 * and y.
 */
package com.alvidor.client.renderer;

import com.alvidor.block.MountFrame;
import com.alvidor.client.model.RigLibrary;
import com.alvidor.production.StorageBlock;
import com.alvidor.production.StorageBlockEntity;
import com.alvidor.production.StorageType;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Renders storage pieces from their rig models, showing the fill parts
 * ({@code fill0}..{@code fill3}) according to how full the storage is.
 */
public class StorageRenderer implements BlockEntityRenderer<StorageBlockEntity> {

    private final Map<StorageType, RigLibrary.RigModel> models = new EnumMap<>(StorageType.class);
    private final BlockEntityRendererProvider.Context ctx;

    public StorageRenderer(BlockEntityRendererProvider.Context ctx) { this.ctx = ctx; }

    @Override
    public void m_6922_(StorageBlockEntity be, float pt, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        StorageType t = be.type();
        RigLibrary.RigModel m = models.computeIfAbsent(t,
            k -> RigLibrary.bake(ctx.m_173585_(), k.rig()));
        m.resetPose();
        float fill = be.fill();
        for (int i = 0; i < 4; i++) {
            // Each fill part shows once the fill passes its quarter.
            ModelPart p = m.part("fill" + i);
            if (p != null) {
                // The 0.001 margin hides a part at exactly its threshold: fill 0.5 shows fill0 and
                // fill1 but not fill2, and fill 0 shows none; fill parts the rig lacks are
                // skipped.
                p.f_104207_ = fill > i * 0.25f + 0.001f;
            }
        }
        pose.m_85836_();
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_252781_(MountFrame.rotation(be.m_58900_().m_61143_(StorageBlock.FACING)));
        pose.m_85837_(0.0, 1.0, 0.0);
        pose.m_85841_(-1.0f, -1.0f, 1.0f);
        m.m_7695_(pose, buffers.m_6299_(m.m_103119_(m.def.texture())), light, OverlayTexture.f_118083_,
            1, 1, 1, 1);
        pose.m_85849_();
    }
}

/*
 * Renders directional prop blocks with one rig per prop type, baked on first use from the stored
 * renderer context. Each frame resets the shared pose and gives an optional sway part a slow sine
 * roll. The rig is then drawn centred in the block and rotated by the block's facing.
 */
package com.alvidor.client.renderer;

import com.alvidor.block.MountFrame;
import com.alvidor.client.model.RigLibrary;
import com.alvidor.production.PropBlock;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

/**
 * Renders the directional props. Each rig is baked lazily per prop type and oriented via
 * {@link MountFrame}; the pose is reset every frame and a {@code shake_board} part, if
 * present, gets a gentle sway.
 */
public class PropRenderer implements BlockEntityRenderer<PropBlock.Entity> {

    /**
     * Filled lazily by type; the context is kept only so later frames can bake missing rigs.
     */
    private final Map<PropBlock.Type, RigLibrary.RigModel> models = new EnumMap<>(PropBlock.Type.class);
    private final BlockEntityRendererProvider.Context ctx;

    public PropRenderer(BlockEntityRendererProvider.Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void m_6922_(PropBlock.Entity be, float pt, PoseStack ps, MultiBufferSource src,
                        int light, int overlay) {
        // Skips rendering when the current state's block is not a prop, since the type is read
        // from it.
        if (!(be.m_58900_().m_60734_() instanceof PropBlock block)) {
            return;
        }
        RigLibrary.RigModel model = models.computeIfAbsent(block.type,
                t -> RigLibrary.bake(ctx.m_173585_(), t.id()));
        model.resetPose();
        ModelPart board = model.part("shake_board");
        if (board != null && be.m_58904_() != null) {
            float time = be.m_58904_().m_46467_() + pt
                    + (be.m_58899_().hashCode() & 63); // per-board phase offset
            // Amplitude 0.04 rad is about 2.3°; rate 0.05 per tick gives a period near 126 ticks.
            board.f_104205_ = Mth.m_14031_(time * 0.05F) * 0.04F;
        }

        ps.m_85836_();
        ps.m_85837_(0.5, 0.5, 0.5);
        // Rotation happens about the block centre before the lift and axis flip, so every facing
        // pivots in place.
        ps.m_252781_(MountFrame.rotation(be.m_58900_().m_61143_(PropBlock.FACING)));
        ps.m_85837_(0.0, 1.0, 0.0);
        ps.m_85841_(-1.0F, -1.0F, 1.0F);
        model.m_7695_(ps, src.m_6299_(model.m_103119_(model.def.texture())),
                light, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
        ps.m_85849_();
    }
}

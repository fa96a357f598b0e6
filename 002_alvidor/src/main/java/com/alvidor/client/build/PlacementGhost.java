package com.alvidor.client.build;

import com.alvidor.block.MountFrame;
import com.alvidor.block.MultiblockMaster;
import com.alvidor.client.model.RigLibrary;
import com.alvidor.production.StationBlock;
import com.alvidor.production.StationType;
import com.alvidor.production.StorageBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only listener that draws a placement preview for multiblock items: a tinted rig model for
 * stations and an outline box for every cell.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PlacementGhost {
    private PlacementGhost() {}

    /**
     * Rig models are baked the first time a station type is previewed and kept for the rest of the
     * session.
     */
    private static final Map<StationType, RigLibrary.RigModel> MODELS = new EnumMap<>(StationType.class);

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // The event fires once per stage, so this keeps the preview to a single draw per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui) return;
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;

        // The main hand wins when both hands hold block items.
        InteractionHand hand = mc.player.getMainHandItem().getItem() instanceof BlockItem ? InteractionHand.MAIN_HAND
                : mc.player.getOffhandItem().getItem() instanceof BlockItem ? InteractionHand.OFF_HAND : null;
        if (hand == null) return;
        BlockItem item = (BlockItem) mc.player.getItemInHand(hand).getItem();
        if (!(item.getBlock() instanceof MultiblockMaster master)) return;

        BlockPlaceContext ctx = new BlockPlaceContext(new UseOnContext(mc.player, hand, hit));
        if (!ctx.canPlace()) return;
        BlockPos origin = ctx.getClickedPos();
        BlockState state0 = item.getBlock().getStateForPlacement(ctx);
        // Whether placement was accepted. It sets the tint: greenish when accepted, reddish when
        // refused.
        boolean full = state0 != null;
        BlockState state = state0 != null ? state0 : item.getBlock().defaultBlockState();
        if (state0 == null) {
            // Placement was refused: still preview the block facing the way it would be placed
            boolean flip = item.getBlock() instanceof StationBlock || item.getBlock() instanceof StorageBlock;
            // Station and storage blocks face back toward the player, so their fallback facing is
            // reversed.
            Direction dir = flip ? ctx.getHorizontalDirection().getOpposite() : ctx.getHorizontalDirection();
            if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
                state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, dir);
            else if (state.hasProperty(BlockStateProperties.FACING))
                state = state.setValue(BlockStateProperties.FACING, dir);
        }

        int[][] cells = master.cells(state);
        // Single-cell and empty layouts get no preview.
        if (cells.length <= 1) return;
        Direction facing = master.cellFacing(state);

        PoseStack pose = event.getPoseStack();
        Vec3 cam = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        pose.pushPose();
        // Shifts world coordinates to camera-relative ones.
        pose.translate(-cam.x, -cam.y, -cam.z);

        if (item.getBlock() instanceof StationBlock st) {
            RigLibrary.RigModel model = MODELS.computeIfAbsent(st.type, t -> RigLibrary.bake(mc.getEntityModels(), t.rig()));
            pose.pushPose();
            pose.translate(origin.getX() + 0.5, origin.getY() + 0.5, origin.getZ() + 0.5);
            pose.mulPose(MountFrame.rotation(facing));
            // The model is raised one block, then mirrored on X and Y so it renders upright.
            pose.translate(0.0, 1.0, 0.0);
            pose.scale(-1.0f, -1.0f, 1.0f);
            model.resetPose();
            VertexConsumer buf = buffers.getBuffer(RenderType.entityTranslucent(model.def.texture()));
            // Lighting is fixed at full brightness. Accepted placement tints (0.75, 1, 0.75) and
            // refused placement tints (1, 0.55, 0.55), both at half alpha.
            model.m_7695_(pose, buf, 0xF000F0, OverlayTexture.NO_OVERLAY, full ? 0.75f : 1f, full ? 1f : 0.55f, full ? 0.75f : 0.55f, 0.5f);
            pose.popPose();
            // The model batch is flushed here, before any line vertices are queued.
            buffers.endBatch(RenderType.entityTranslucent(model.def.texture()));
        }

        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        for (int i = 0; i < cells.length; i++) {
            int[] c = cells[i];
            BlockPos pos = MountFrame.cell(origin, facing, c[0], c[1], c[2]);
            // Cell 0 is the clicked position, already checked by canPlace, so it always shows as
            // free.
            boolean free = i == 0 || mc.level.getBlockState(pos).canBeReplaced(ctx);
            float r = free ? 0.45f : 0.95f, g = free ? 0.95f : 0.3f, b = free ? 0.45f : 0.3f;
            // A negative deflate grows the box by 0.002 on each side, so the outline sits just
            // outside the block faces.
            LevelRenderer.renderLineBox(pose, lines, new AABB(pos).deflate(-0.002), r, g, b, free ? 0.55f : 0.9f);
        }
        buffers.endBatch(RenderType.lines());
        pose.popPose();
    }
}

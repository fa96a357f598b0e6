/*
 * Draws a client-side preview of a multiblock placement once per frame. It runs only when the
 * crosshair is on a block and either hand holds a block item whose block is a MultiblockMaster. It
 * builds the same placement context the item would use, takes the state the block would get, and
 * asks the master for its cell offsets and cell facing. Station blocks also get a translucent rig
 * model, tinted greenish if the block accepted the placement and reddish if it refused. Every cell
 * gets a wireframe box, green when free and red when blocked.
 */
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
 * Registered on the Forge bus for the client only, so onRender receives render events without
 * manual registration.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PlacementGhost {
    private PlacementGhost() {}

    /**
     * Baked rig models keyed by station type, filled lazily on the first preview of each type and
     * never cleared, so later frames reuse the bake.
     */
    private static final Map<StationType, RigLibrary.RigModel> MODELS = new EnumMap<>(StationType.class);

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // The event fires for several stages per frame; drawing only after translucent blocks
        // keeps the ghost to one pass, on top of the world.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        if (!(mc.f_91077_ instanceof BlockHitResult hit) || hit.m_6662_() != HitResult.Type.BLOCK) return;

        // The main hand wins when both hands hold block items; hand stays null when neither does.
        InteractionHand hand = mc.f_91074_.m_21205_().m_41720_() instanceof BlockItem ? InteractionHand.MAIN_HAND
                : mc.f_91074_.m_21206_().m_41720_() instanceof BlockItem ? InteractionHand.OFF_HAND : null;
        if (hand == null) return;
        BlockItem item = (BlockItem) mc.f_91074_.m_21120_(hand).m_41720_();
        if (!(item.m_40614_() instanceof MultiblockMaster master)) return;

        // Built from the real hit result, so the origin and state match where the item's own
        // placement would land.
        BlockPlaceContext ctx = new BlockPlaceContext(new UseOnContext(mc.f_91074_, hand, hit));
        if (!ctx.m_7059_()) return;
        BlockPos origin = ctx.m_8083_();
        BlockState state0 = item.m_40614_().m_5573_(ctx);
        // full records whether the block accepted the placement; it only picks the rig tint below.
        boolean full = state0 != null;
        BlockState state = state0 != null ? state0 : item.m_40614_().m_49966_();
        if (state0 == null) {
            // Placement was refused: still preview the block facing the way it would be placed
            boolean flip = item.m_40614_() instanceof StationBlock || item.m_40614_() instanceof StorageBlock;
            Direction dir = flip ? ctx.m_8125_().m_122424_() : ctx.m_8125_();
            // The first of the two facing properties the state has is set; a state with neither
            // keeps its default orientation.
            if (state.m_61138_(BlockStateProperties.f_61374_))
                state = state.m_61124_(BlockStateProperties.f_61374_, dir);
            else if (state.m_61138_(BlockStateProperties.f_61372_))
                state = state.m_61124_(BlockStateProperties.f_61372_, dir);
        }

        int[][] cells = master.cells(state);
        // A master with one cell or none has nothing to outline, so nothing is drawn.
        if (cells.length <= 1) return;
        Direction facing = master.cellFacing(state);

        PoseStack pose = event.getPoseStack();
        Vec3 cam = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Outer pose, shifted by the negated camera position so world block coordinates can be
        // used directly; it is popped only after both the model and the outlines are drawn.
        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        if (item.m_40614_() instanceof StationBlock st) {
            // Baked on the first preview of this station type, then reused from MODELS.
            RigLibrary.RigModel model = MODELS.computeIfAbsent(st.type, t -> RigLibrary.bake(mc.m_167973_(), t.rig()));
            // Inner pose: centre of the origin block, rotate to the cell facing, lift one block,
            // then mirror X and Y.
            pose.m_85836_();
            pose.m_85837_(origin.m_123341_() + 0.5, origin.m_123342_() + 0.5, origin.m_123343_() + 0.5);
            pose.m_252781_(MountFrame.rotation(facing));
            pose.m_85837_(0.0, 1.0, 0.0);
            pose.m_85841_(-1.0f, -1.0f, 1.0f);
            model.resetPose();
            VertexConsumer buf = buffers.m_6299_(RenderType.m_110473_(model.def.texture()));
            // Colour arguments are red, green, blue and alpha: accepted gives (0.75, 1, 0.75) and
            // refused gives (1, 0.55, 0.55), both at alpha 0.5.
            model.m_7695_(pose, buf, 0xF000F0, OverlayTexture.f_118083_, full ? 0.75f : 1f, full ? 1f : 0.55f, full ? 0.75f : 0.55f, 0.5f);
            pose.m_85849_();
            // Flushes the model batch at once, before the line buffer is opened.
            buffers.m_109912_(RenderType.m_110473_(model.def.texture()));
        }

        VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
        for (int i = 0; i < cells.length; i++) {
            int[] c = cells[i];
            BlockPos pos = MountFrame.cell(origin, facing, c[0], c[1], c[2]);
            // Cell 0 is the origin, which the placement context already checked, so it always
            // counts as free; every other cell is free when its current block allows replacement
            // under this context.
            boolean free = i == 0 || mc.f_91073_.m_8055_(pos).m_60629_(ctx);
            // Free draws (0.45, 0.95, 0.45) at alpha 0.55; blocked draws (0.95, 0.3, 0.3) at a
            // more opaque 0.9.
            float r = free ? 0.45f : 0.95f, g = free ? 0.95f : 0.3f, b = free ? 0.45f : 0.3f;
            // Each box is shrunk by 0.002 per side so its lines sit just inside the block outline.
            LevelRenderer.m_109646_(pose, lines, new AABB(pos).m_82406_(-0.002), r, g, b, free ? 0.55f : 0.9f);
        }
        // Lines are flushed before the outer pose is popped, while the camera offset still
        // applies.
        buffers.m_109912_(RenderType.m_110504_());
        pose.m_85849_();
    }
}

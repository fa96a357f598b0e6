package com.alvidor.client.renderer;

import com.alvidor.block.turret.BallistaTurretBlock;
import com.alvidor.block.turret.BallistaTurretBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders the mounted Ballista: a wooden base with a post on the mount face,
 * and a bolt-loaded crossbow held on the post that turns with the turret's
 * 16-step heading and recoils briefly when it fires.
 */
public class BallistaTurretRenderer implements BlockEntityRenderer<BallistaTurretBlockEntity> {

    /** Maximum model turn per partial tick, in degrees. */
    private static final float TURN_SPEED = 12F;

    /** One crossbow instance, always drawn loaded. */
    private static final ItemStack CROSSBOW = makeLoaded();

    /**
     * Marked charged so the shared stack always renders drawn and loaded.
     */
    private static ItemStack makeLoaded() {
        ItemStack stack = new ItemStack(Items.f_42717_);
        CrossbowItem.m_40884_(stack, true);
        return stack;
    }

    public BallistaTurretRenderer(BlockEntityRendererProvider.Context ctx) { }

    @Override
    public void m_6922_(BallistaTurretBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockState state = be.m_58900_();
        Direction mount = state.m_61143_(BallistaTurretBlock.FACING);

        // Smoothed turn toward the block's heading (16 steps of 22.5°).
        float targetYaw = state.m_61143_(BallistaTurretBlock.ROTATION) * 22.5f;
        // On the first frame the model snaps to the heading, so a turret coming into view does not
        // sweep round from 0°.
        if (!be.renderYawInit) {
            be.renderYaw = targetYaw;
            be.renderYawInit = true;
        }
        // Signed shortest difference, so turning from 337.5° to a heading of 0° moves +22.5°
        // rather than back through -337.5°.
        float delta = Mth.m_14118_(be.renderYaw, targetYaw);
        // The step is capped at TURN_SPEED × partialTick and never overshoots the target;
        // renderYaw lives on the block entity so the turn carries across frames.
        be.renderYaw += Math.signum(delta) * Math.min(Math.abs(delta), TURN_SPEED * partialTick);

        // Recoil: the crossbow kicks back for a few ticks after each shot.
        long now = be.m_58904_() != null ? be.m_58904_().m_46467_() : 0;
        float since = (now - be.lastFireTick()) + partialTick;
        // Linear decay over 5 ticks: since = 2.5 gives (1 - 2.5/5) × 0.18 = 0.09 blocks of kick; a
        // negative since, with lastFireTick ahead of world time, gives none.
        float recoil = since >= 0 && since < 5 ? (1f - since / 5f) * 0.18f : 0f;

        // All drawing below is about the block centre; the matching pop is at the end.
        pose.m_85836_();
        pose.m_85837_(0.5, 0.5, 0.5);
        orientToMount(pose, mount);

        BlockRenderDispatcher brd = Minecraft.m_91087_().m_91289_();
        BlockState plank = Blocks.f_50745_.m_49966_();
        BlockState post = Blocks.f_50009_.m_49966_();

        // A thin base sits on the mount face, with a post standing out from it.
        renderBox(pose, buffers, brd, plank, 0f, -0.44f, 0f, 0.62f, 0.10f, 0.62f, packedLight);
        // The post spans -0.43 to -0.01, overlapping the base top at -0.39 so no gap shows between
        // them.
        renderBox(pose, buffers, brd, post,  0f, -0.22f, 0f, 0.22f, 0.42f, 0.22f, packedLight);

        // Heading + recoil back along local -Z.
        pose.m_252781_(Axis.f_252436_.m_252977_(be.renderYaw));
        // Applied after the heading rotation, so the recoil pushes back along the turned barrel,
        // not a world axis.
        pose.m_85837_(0.0, 0.06, -recoil);

        // Stand the crossbow up and turn it to face forward.
        pose.m_252781_(Axis.f_252529_.m_252977_(90f));
        pose.m_252781_(Axis.f_252436_.m_252977_(180f));
        pose.m_85841_(1.5f, 1.5f, 1.5f);

        Minecraft.m_91087_().m_91291_().m_269128_(
                CROSSBOW, ItemDisplayContext.FIXED, packedLight,
                OverlayTexture.f_118083_, pose, buffers, be.m_58904_(), 0);

        pose.m_85849_();
    }

    /** Renders a block state scaled to a box centered at (cx,cy,cz). */
    private static void renderBox(PoseStack pose, MultiBufferSource buffers, BlockRenderDispatcher brd,
                                  BlockState block, float cx, float cy, float cz,
                                  float sx, float sy, float sz, int light) {
        pose.m_85836_();
        pose.m_252880_(cx, cy, cz);
        pose.m_85841_(sx, sy, sz);
        // Translate, scale, then shift by -0.5 so the 0..1 block model is scaled about its centre:
        // the base (cy -0.44, sy 0.10) spans -0.49 to -0.39.
        pose.m_252880_(-0.5f, -0.5f, -0.5f);
        brd.m_110912_(block, pose, buffers, light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    /** Rotates model space so the model stands out from the mount face. */
    private static void orientToMount(PoseStack pose, Direction mount) {
        // The model is built pointing up (+Y); each case turns +Y to point out of the mount face,
        // e.g. SOUTH maps +Y to +Z.
        switch (mount) {
            case SOUTH -> pose.m_252781_(Axis.f_252529_.m_252977_(90f));
            case NORTH -> pose.m_252781_(Axis.f_252529_.m_252977_(-90f));
            case EAST  -> pose.m_252781_(Axis.f_252403_.m_252977_(-90f));
            case WEST  -> pose.m_252781_(Axis.f_252403_.m_252977_(90f));
            case UP    -> { /* identity */ }
            case DOWN  -> pose.m_252781_(Axis.f_252529_.m_252977_(180f));
        }
    }
}

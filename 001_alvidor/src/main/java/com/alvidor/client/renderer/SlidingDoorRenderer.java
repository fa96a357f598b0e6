package com.alvidor.client.renderer;

import com.alvidor.block.door.AbstractSlidingDoorBlockEntity;
import com.alvidor.block.door.DoorSlide;
import com.alvidor.block.door.SlidingDoor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders an {@link AbstractSlidingDoorBlockEntity}'s panel from the master block.
 *
 * <h3>Animation</h3>
 * <ul>
 *   <li><b>Pop out</b> — in the first 15% of the open progress the panel translates
 *       along its facing by up to {@link #POP_DIST}, giving a brief "extend" before it
 *       slides.</li>
 *   <li><b>Slide</b> — in the remaining 85% the panel travels UP, RIGHT or LEFT by
 *       almost its full height or width. The progress is run through smoothstep so the
 *       motion eases in and out instead of starting and stopping dead.</li>
 * </ul>
 *
 * <p>The panel is a closed box — two face quads plus four UV-continuous edge strips —
 * textured with the door's sprite from the block atlas.
 */
public class SlidingDoorRenderer<T extends AbstractSlidingDoorBlockEntity>
        implements BlockEntityRenderer<T> {

    /** Panel thickness, in blocks. */
    private static final float T3 = 0.1875f;

    /** Peak pop-out distance, in blocks. */
    private static final float POP_DIST = 0.08f;

    public SlidingDoorRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(T be, float partialTick, PoseStack pose, MultiBufferSource buffers,
                        int packedLight, int packedOverlay) {
        BlockState state = be.m_58900_();
        // Only the master block draws, so a multi-block door gets one panel.
        if (!(state.m_60734_() instanceof SlidingDoor door) || !door.isMaster(state)) return;

        Direction facing = state.m_61143_(BlockStateProperties.f_61374_);
        // Falls back to UP when the state has no SLIDE property.
        DoorSlide slide = state.m_61138_(DoorSlide.SLIDE)
                ? state.m_61143_(DoorSlide.SLIDE) : DoorSlide.UP;
        int w = door.doorWidth();
        int h = door.doorHeight();

        // --- Animation progress, smoothed so it eases in and out ---
        float anim = smoothstep(be.getSmoothedAnim(partialTick));
        // The first 15% of progress is the pop. An anim of 0.075 gives popT 0.5.
        float popT = anim / 0.15f;
        if (popT > 1) popT = 1;
        // The last 85% maps to 0..1. An anim of 0.575 gives slideT 0.5.
        float slideT = anim <= 0.15f ? 0 : (anim - 0.15f) / 0.85f;

        float pop = smoothstep(popT) * POP_DIST;
        float ffx = 0, ffz = 0;
        switch (facing) {
            case NORTH -> ffz = -pop;
            case SOUTH -> ffz = pop;
            case EAST  -> ffx = pop;
            default    -> ffx = -pop; // WEST
        }

        // Slide along the door's column axis (or up), stopping just short of the full
        // door height or width.
        Direction col = DoorSlide.colDir(facing);
        // Eased a second time on top of the smoothstep already applied to anim.
        float overdrive = smoothstep(slideT);
        float sdx = 0, sdy = 0, sdz = 0;
        switch (slide) {
            // The slide stops 0.04 short. A 3-high door rises 2.96, so a sliver stays in the
            // frame.
            case UP -> sdy = overdrive * (h - 0.04f);
            case RIGHT -> { sdx = col.m_122429_() * overdrive * (w - 0.04f); sdz = col.m_122431_() * overdrive * (w - 0.04f); }
            case LEFT -> { sdx = -col.m_122429_() * overdrive * (w - 0.04f); sdz = -col.m_122431_() * overdrive * (w - 0.04f); }
        }

        // Columns extending in the negative direction of col shift the panel's origin back.
        float extraX = Math.min(0, col.m_122429_() * (w - 1));
        float extraZ = Math.min(0, col.m_122431_() * (w - 1));

        TextureAtlasSprite sprite = sprite(door);
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110457_());

        pose.m_85836_();
        // The translations add up: column origin, then pop along facing, then slide.
        pose.m_252880_(extraX + ffx + sdx, sdy, extraZ + ffz + sdz);
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        switch (facing) {
            case NORTH -> renderNS(m, n, vc, sprite, 0.0f, w, h, false, packedLight);
            // SOUTH and EAST put the panel against the far face of the block, NORTH and WEST
            // against the near one.
            case SOUTH -> renderNS(m, n, vc, sprite, 1.0f - T3, w, h, true, packedLight);
            case EAST  -> renderEW(m, n, vc, sprite, 1.0f - T3, w, h, false, packedLight);
            default    -> renderEW(m, n, vc, sprite, 0.0f, w, h, true, packedLight); // WEST
        }
        pose.m_85849_();
    }

    // ---- Panel geometry: one closed box ----------

    private void renderNS(Matrix4f m, Matrix3f n, VertexConsumer vc, TextureAtlasSprite sp,
                          float z0, float w, float h, boolean flip, int light) {
        float z1 = z0 + T3;
        float u0 = sp.m_118409_(), u1 = sp.m_118410_();
        float v0 = sp.m_118411_(), v1 = sp.m_118412_();
        // The share of the sprite that matches the panel thickness, so edge strips show real
        // texture. A width of 2 gives 0.09375 of the U span.
        float eu = (u1 - u0) * T3 / w, ev = (v1 - v0) * T3 / h;

        // Front / back — mirrored for the far side so both read correctly from outside.
        quad(m, n, vc, sp, light, 0,0,z0, 0,h,z0, w,h,z0, w,0,z0, 0,0,-1, 1, flip);
        quad(m, n, vc, sp, light, 0,0,z1, w,0,z1, w,h,z1, 0,h,z1, 0,0,1, 2, !flip);
        // Edge strips — UV-continuous with the face border, so no seams.
        strip(m, n, vc, light, 0,0,z0, 0,0,z1, 0,h,z1, 0,h,z0, -1,0,0, u0,v1, u0+eu,v1, u0+eu,v0, u0,v0);
        strip(m, n, vc, light, w,0,z1, w,0,z0, w,h,z0, w,h,z1, 1,0,0, u1-eu,v1, u1,v1, u1,v0, u1-eu,v0);
        strip(m, n, vc, light, 0,h,z0, 0,h,z1, w,h,z1, w,h,z0, 0,1,0, u0,v0, u0,v0+ev, u1,v0+ev, u1,v0);
        strip(m, n, vc, light, 0,0,z1, 0,0,z0, w,0,z0, w,0,z1, 0,-1,0, u0,v1, u0,v1-ev, u1,v1-ev, u1,v1);
    }

    private void renderEW(Matrix4f m, Matrix3f n, VertexConsumer vc, TextureAtlasSprite sp,
                          float x0, float w, float h, boolean flip, int light) {
        float x1 = x0 + T3;
        float u0 = sp.m_118409_(), u1 = sp.m_118410_();
        float v0 = sp.m_118411_(), v1 = sp.m_118412_();
        float eu = (u1 - u0) * T3 / w, ev = (v1 - v0) * T3 / h;

        // Same box as renderNS along the X axis, with width laid out on Z.
        quad(m, n, vc, sp, light, x0,0,0, x0,0,w, x0,h,w, x0,h,0, -1,0,0, 2, !flip);
        quad(m, n, vc, sp, light, x1,0,0, x1,h,0, x1,h,w, x1,0,w, 1,0,0, 1, flip);
        strip(m, n, vc, light, x1,0,0, x0,0,0, x0,h,0, x1,h,0, 0,0,-1, u0,v1, u0+eu,v1, u0+eu,v0, u0,v0);
        strip(m, n, vc, light, x0,0,w, x1,0,w, x1,h,w, x0,h,w, 0,0,1, u1-eu,v1, u1,v1, u1,v0, u1-eu,v0);
        strip(m, n, vc, light, x0,h,0, x0,h,w, x1,h,w, x1,h,0, 0,1,0, u0,v0, u1,v0, u1,v0+ev, u0,v0+ev);
        strip(m, n, vc, light, x1,0,0, x1,0,w, x0,0,w, x0,0,0, 0,-1,0, u0,v1, u1,v1, u1,v1-ev, u0,v1-ev);
    }

    /** One quad; {@code rot} rotates which texture corner each input corner takes, and
     *  {@code mirror} flips the texture horizontally. */
    private void quad(Matrix4f m, Matrix3f n, VertexConsumer vc, TextureAtlasSprite sp,
                      int light, float x0, float y0, float z0, float x1, float y1, float z1,
                      float x2, float y2, float z2, float x3, float y3, float z3,
                      float nx, float ny, float nz, int rot, boolean mirror) {
        float u0 = sp.m_118409_(), u1 = sp.m_118410_();
        float v0 = sp.m_118411_(), v1 = sp.m_118412_();
        float uL = mirror ? u1 : u0, uR = mirror ? u0 : u1;
        float[] cu = {uL, uR, uR, uL};        // U: left,right,right,left
        float[] cv = {v0, v0, v1, v1};        // V: top,top,bottom,bottom
        float[] X = {x0, x1, x2, x3}, Y = {y0, y1, y2, y3}, Z = {z0, z1, z2, z3};
        for (int i = 0; i < 4; i++) {
            // The double modulo keeps k in 0..3 when i < rot. With rot 1, corner 0 takes texture
            // corner 3.
            int k = (((i - rot) % 4) + 4) % 4;
            v(m, n, vc, light, X[i], Y[i], Z[i], cu[k], cv[k], nx, ny, nz);
        }
    }

    /** A 4-corner strip on one side face, each corner carrying an explicit UV. */
    private void strip(Matrix4f m, Matrix3f n, VertexConsumer vc, int light,
                       float x0, float y0, float z0, float x1, float y1, float z1,
                       float x2, float y2, float z2, float x3, float y3, float z3,
                       float nx, float ny, float nz,
                       float ua, float va, float ub, float vb, float uc, float vcv, float ud, float vd) {
        v(m, n, vc, light, x0, y0, z0, ua, va, nx, ny, nz);
        v(m, n, vc, light, x1, y1, z1, ub, vb, nx, ny, nz);
        v(m, n, vc, light, x2, y2, z2, uc, vcv, nx, ny, nz);
        v(m, n, vc, light, x3, y3, z3, ud, vd, nx, ny, nz);
    }

    private void v(Matrix4f m, Matrix3f n, VertexConsumer vc, int light,
                   float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        vc.m_252986_(m, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(n, nx, ny, nz).m_5752_();
    }

    /** Cubic ease-in-out, with the input clamped to [0, 1]. */
    private static float smoothstep(float t) {
        // Clamped, so progress outside 0..1 still maps to 0 or 1.
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    private static TextureAtlasSprite sprite(SlidingDoor door) {
        // The door texture must be in the block atlas, because the sprite is looked up there.
        TextureAtlas atlas = Minecraft.m_91087_().m_91304_().m_119428_(InventoryMenu.f_39692_);
        return atlas.m_118316_(door.doorTexture());
    }

    /**
     * Keeps rendering when the master block is off screen, since the panel spans several blocks.
     */
    @Override public boolean m_5932_(T be) { return true; }

    /**
     * View distance for this renderer, in blocks.
     */
    public int m_142163_() { return 64; }
}

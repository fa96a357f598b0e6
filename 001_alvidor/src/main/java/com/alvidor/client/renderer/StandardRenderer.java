package com.alvidor.client.renderer;

import com.alvidor.block.StandardBlock;
import com.alvidor.block.StandardBlockEntity;
import com.alvidor.block.StandardMount;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Cloth-on-pole Standard renderer: a wooden pole suited to the mount (ground,
 * wall or ceiling), a horizontal arm, and a waving banner cloth hanging from it.
 */
public class StandardRenderer implements BlockEntityRenderer<StandardBlockEntity> {

    // Cloth — two-wave breeze (otherwise flat) hanging off the arm.
    private static final int   SEGMENTS    = 8;                       // rows of cloth
    private static final float CLOTH_W     = 10.0f;
    private static final float CLOTH_H     = 16.0f;
    private static final float CLOTH_SCALE = 1.8f;                    // cloth height in blocks
    private static final float POLE_H      = 2.6f;                    // ground pole height
    private static final float PX          = 1.0f / 16.0f;
    // Two-wave breeze: sum of a fast ripple + a slow swell, phase offset per row
    // so the flag curls along its length; it fades toward the arm so the top stays pinned.
    private static final float W1 = 0.1f, W2 = 0.05f; // fast ripple + slower swell
    private static final float PHASE_PER_SEG = 0.7f;
    /**
     * Both breeze sines finish whole cycles at this t: 0.1 × 40π = 4π and 0.05 × 40π = 2π, so
     * wrapping t here causes no jump in the wave.
     */
    private static final float WAVE_PERIOD = 40.0f * (float) Math.PI; // both sines wrap seamlessly at this t

    public StandardRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public int m_142163_() { return 64; }

    @Override
    public void m_6922_(StandardBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockState state = be.m_58900_();
        // A state without FACING or MOUNT falls back to north and the ground mount instead of
        // failing.
        Direction facing = state.m_61138_(StandardBlock.FACING) ? state.m_61143_(StandardBlock.FACING) : Direction.NORTH;
        StandardMount mount = state.m_61138_(StandardBlock.MOUNT) ? state.m_61143_(StandardBlock.MOUNT) : StandardMount.GROUND;

        // Without a level the time is 0, so the cloth pose then depends on partialTick alone.
        long time = be.m_58904_() == null ? 0L : be.m_58904_().m_46467_();
        // The game time is cut below 100,000 before partialTick is added, so the float keeps
        // sub-tick precision; t ends up in [0, 40π).
        float t = ((time % 100_000L) + partialTick) % WAVE_PERIOD;
        pose.m_85836_();
        // Moving to the block centre first makes the facing rotation turn about the column's
        // middle, not a block corner.
        pose.m_85837_(0.5, 0.0, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));

        TextureAtlasSprite wood = Minecraft.m_91087_()
            .m_91289_().m_110907_().m_110882_(Blocks.f_50009_.m_49966_());
        VertexConsumer woodVc = buffers.m_6299_(RenderType.m_110458_(wood.m_247685_()));

        // Height of the arm for each mount.
        float mountY = switch (mount) {
            case GROUND  -> POLE_H;
            case WALL    -> 9.5f * PX;
            case CEILING -> 14f * PX;
        };

        // Pole for the mount, then the arm running along +X
        float r = 1.5f * PX, ar = 1.0f * PX;          // pole and arm half-widths
        float clothW = CLOTH_SCALE * CLOTH_W * PX;    // 1.8 * 10px = 18px
        // The cloth starts 1 px past the pole's side: clothX0 = 2.5 px = 0.15625 and clothX1 =
        // 1.28125 blocks.
        float clothX0 = r + 1.0f * PX;
        float clothX1 = clothX0 + clothW;
        // The arm is 2 px thick, its top half a pixel under mountY; for the ground mount armTop =
        // 2.56875 and armBot = 2.44375.
        float armTop = mountY - 0.5f * PX;            // arm top edge
        float armBot = armTop - 2.0f * PX;
        float armMid = (armTop + armBot) * 0.5f;
        switch (mount) {
            case GROUND  -> pole(woodVc, pose, wood, -r, 0.0f,        -r, r, mountY, r, light, overlay);
            // The wall pole is a 3 px stub around the arm, reaching back to z = -0.5, the block
            // edge behind it.
            case WALL    -> pole(woodVc, pose, wood, -r, armMid - r, -0.5f, r, armMid + r, r, light, overlay);
            case CEILING -> pole(woodVc, pose, wood, -r, armMid - r, -r,  r, 1.0f,   r, light, overlay);
        }
        // the arm.
        pole(woodVc, pose, wood, 0f, armBot, -ar, clothX1 + ar, armTop, ar, light, overlay);

        renderCloth(be, pose, buffers, light, overlay, t, armBot, clothX0, clothW);

        pose.m_85849_();
    }

    private static void renderCloth(StandardBlockEntity be, PoseStack pose,
                                    MultiBufferSource buffers, int light, int overlay,
                                    float t, float armBot, float x0, float w) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(be.bannerTexture()));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normals = pose.m_85850_().m_252943_();

        float h = CLOTH_SCALE;
        float x1 = x0 + w;
        // The cloth is 1.8 blocks tall in rows of 0.225; on a wall mount it runs from 0.46875 down
        // to -1.33125, below the block.
        float top = armBot + 0.5f * PX;                // tucked half a pixel into the arm

        float segH = h / SEGMENTS;

        // UV window of the cloth within the banner texture.
        float uL = 0.25f * PX, uR = 2.75f * PX;
        // In UV units u runs 0.015625 to 0.171875 and v 0.03125 to 0.53125, so each of the 8 rows
        // takes 1/16 of v.
        float vT = 0.5f * PX,  vB = 8.5f * PX;
        float dv = (vB - vT) / SEGMENTS;

        for (int i = 0; i < SEGMENTS; i++) {
            float yTop = top - segH * i;
            float yBot = yTop - segH;
            // A row's bottom edge and the next row's top edge use the same wave(t, i + 1) values,
            // so the rows meet without gaps.
            float zTopNear = wave(t, i,     0.15f);
            float zTopFar  = wave(t, i,     1.0f);
            float zBotNear = wave(t, i + 1, 0.15f);
            float zBotFar  = wave(t, i + 1, 1.0f);
            float vTop = vT + dv * i;
            float vBot = vT + dv * (i + 1);

            // Tilt the row's normal by the far edge's slope so the folds shade.
            float ny = (zBotFar - zTopFar) / Math.max(segH, 1e-4f);
            float len = Mth.m_14116_(1.0f + ny * ny);
            vert(vc, matrix, normals, x0, yTop, zTopNear, uL, vTop, light, overlay, 0, ny / len, 1.0f / len);
            vert(vc, matrix, normals, x0, yBot, zBotNear, uL, vBot, light, overlay, 0, ny / len, 1.0f / len);
            vert(vc, matrix, normals, x1, yBot, zBotFar,  uR, vBot, light, overlay, 0, ny / len, 1.0f / len);
            vert(vc, matrix, normals, x1, yTop, zTopFar,  uR, vTop, light, overlay, 0, ny / len, 1.0f / len);
        }
    }

    private static float wave(float t, int seg, float away) {
        // Row 0 gets down = 0, so the top edge stays still. The near edge (away 0.15) moves 15% as
        // far as the far edge. The sines sum to at most 0.13, so the far bottom corner sways
        // within ±0.13 blocks in z.
        float down = (float) seg / SEGMENTS;           // 0 at the arm, 1 at the bottom
        float phase = t - seg * PHASE_PER_SEG;
        float s = Mth.m_14031_(phase * W1) * 0.085f + Mth.m_14031_(phase * W2) * 0.045f;
        return s * down * away;
    }

    /**
     * A box column built from segments up to one block tall: four side faces each, a top cap
     * on the last segment and a bottom cap on the first.
     */
    private static void pole(VertexConsumer vc, PoseStack pose, TextureAtlasSprite sprite, float x0,
                      float y0, float z0, float x1, float y1, float z1, int light, int overlay) {
        // Segments stop at one block so the wood tile repeats instead of stretching. The 2.6 block
        // ground pole becomes 1 + 1 + 0.6, and the last segment uses 9.6 texels of v.
        float step = 1.0f; // one segment per wood tile.
        // The 1e-4 slack stops float rounding from adding a sliver segment at the top.
        for (float y = y0; y < y1 - 1e-4f; y += step) {
            float yb = y, yt = Math.min(y + step, y1);
            float part = (yt - yb) / step;
            // u covers the box width in texels, capped at 16: the 3 px pole uses 3, while the 21.5
            // px arm is capped at 16.
            float u0 = sprite.m_118409_(), u1 = sprite.m_118367_(Math.min(16f, 16f * (x1 - x0)));
            float v0 = sprite.m_118411_(), v1 = sprite.m_118393_(Math.min(16f, 16f * part));
            Matrix4f matrix = pose.m_85850_().m_252922_();
            Matrix3f normals = pose.m_85850_().m_252943_();
            face(vc, matrix, normals, x0, yb, z0,  x1, yt, z0,  u0, v0, u1, v1, light, overlay, 0, 0, -1); // N
            face(vc, matrix, normals, x1, yb, z1,  x0, yt, z1,  u0, v0, u1, v1, light, overlay, 0, 0, 1); // S
            face(vc, matrix, normals, x0, yb, z1,  x0, yt, z0,  u0, v0, u1, v1, light, overlay, -1, 0, 0); // W
            face(vc, matrix, normals, x1, yb, z0,  x1, yt, z1,  u0, v0, u1, v1, light, overlay, 1, 0, 0);  // E
            if (yt >= y1 - 1e-4f) cap(vc, matrix, normals, x0, yt, z0, x1, z1, u0, v0, u1, v1, light, overlay, 1);  // top only on the topmost segment
            if (yb <= y0 + 1e-4f) cap(vc, matrix, normals, x0, yb, z0, x1, z1, u0, v0, u1, v1, light, overlay, -1); // bottom only on the bottom segment
        }
    }

    /**
     * One side face as a quad, wound B-top, B-bottom, A-bottom, A-top.
     */
    private static void face(VertexConsumer vc, Matrix4f matrix, Matrix3f normals,
                      float ax, float ay, float az, float bx, float by, float bz,
                      float u0, float v0, float u1, float v1, int light, int overlay,
                      float nx, float ny, float nz) {
        // The normal passed in only selects the brightness; vertShaded writes an up normal for
        // every vertex.
        float sh = shade(nx, ny, nz);
        vertShaded(vc, matrix, normals, bx, by, bz, u1, v0, light, overlay, sh);
        vertShaded(vc, matrix, normals, bx, ay, bz, u1, v1, light, overlay, sh);
        vertShaded(vc, matrix, normals, ax, ay, az, u0, v1, light, overlay, sh);
        vertShaded(vc, matrix, normals, ax, by, az, u0, v0, light, overlay, sh);
    }

    /**
     * Fixed face brightness from its axis normal: top 1.0, bottom 0.5, north/south 0.8, east/west 0.6.
     */
    private static float shade(float nx, float ny, float nz) {
        if (ny > 0.5f)  return 1.0f;
        if (ny < -0.5f) return 0.5f;
        if (nz != 0f)   return 0.8f;
        return 0.6f;
    }

    /**
     * Top (dir +1) / bottom (dir −1) cap of a column; the bottom winds flipped so it faces down.
     */
    private static void cap(VertexConsumer vc, Matrix4f matrix, Matrix3f normals, float x0,
                     float y, float z0, float x1, float z1, float u0, float v0, float u1,
                     float v1, int light, int overlay, int dir) {
        float sh = shade(0, dir, 0);
        if (dir > 0) { // +Y face: corners ABCD with normal up
            vertShaded(vc, matrix, normals, x0, y, z0, u0, v0, light, overlay, sh);
            vertShaded(vc, matrix, normals, x0, y, z1, u0, v1, light, overlay, sh);
            vertShaded(vc, matrix, normals, x1, y, z1, u1, v1, light, overlay, sh);
            vertShaded(vc, matrix, normals, x1, y, z0, u1, v0, light, overlay, sh);
        } else { // -Y face: ABCD reversed so the winding faces down
            vertShaded(vc, matrix, normals, x0, y, z0, u0, v0, light, overlay, sh);
            vertShaded(vc, matrix, normals, x1, y, z0, u1, v0, light, overlay, sh);
            vertShaded(vc, matrix, normals, x1, y, z1, u1, v1, light, overlay, sh);
            vertShaded(vc, matrix, normals, x0, y, z1, u0, v1, light, overlay, sh);
        }
    }

    /**
     * Vertex tinted grey by the shade factor; its normal always points up.
     */
    private static void vertShaded(VertexConsumer vc, Matrix4f matrix, Matrix3f normals,
                            float x, float y, float z, float u, float v, int light, int overlay,
                            float shade) {
        // Worked: shade 0.8 gives 204, 0.6 gives 153, and 0.5 gives 128 (127.5 rounded).
        int c = Math.round(255f * shade);
        vc.m_252986_(matrix, x, y, z).m_6122_(c, c, c, 255).m_7421_(u, v)
            .m_86008_(overlay).m_85969_(light).m_252939_(normals, 0, 1, 0).m_5752_();
    }

    private static void vert(VertexConsumer vc, Matrix4f matrix, Matrix3f normals,
                      float x, float y, float z, float u, float v, int light, int overlay,
                      float nx, float ny, float nz) {
        vc.m_252986_(matrix, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
            .m_86008_(overlay).m_85969_(light).m_252939_(normals, nx, ny, nz).m_5752_();
    }
}

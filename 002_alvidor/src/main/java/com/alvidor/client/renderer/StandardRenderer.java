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
 * The faction standard: a wooden pole with a crossbar arm and a cloth sheet
 * hanging from the arm that flutters over time.
 *
 * The cloth is a vertical chain of quads, each edge displaced by a wave that
 * is a pure function of game time, so there is no per-standard simulation.
 * The pole is drawn for GROUND, WALL or CEILING mounting, and the whole
 * structure is turned about Y toward the block's facing.
 */
public class StandardRenderer implements BlockEntityRenderer<StandardBlockEntity> {

    /**
     * SEGMENTS sets both the cloth's quad count and the wave's step down the hang. With 8, each
     * segment is 0.225 blocks tall.
     */
    private static final int SEGMENTS = 8;             // along the hang
    private static final float CLOTH_W = 10.0f;        // cloth width, in pixels before scaling
    private static final float CLOTH_H = 16.0f;        // cloth height, in pixels before scaling
    private static final float CLOTH_SCALE = 1.8f;
    private static final float POLE_H = 2.6f;          // the GROUND pole's height, up from the block bottom
    private static final float PX = 0.0625f;           // one pixel, in block units
    /** Angular speeds of the two wave components. */
    private static final float W1 = 0.10f, W2 = 0.05f;
    /** The time wrap: 40π, a whole number of periods of both wave components,
     *  so the wrap leaves no visible jump. */
    private static final float WAVE_PERIOD = 125.663704f;

    public StandardRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void m_6922_(StandardBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockState st = be.m_58900_();
        // A state without FACING or MOUNT falls back to NORTH and GROUND, so any block state still
        // draws.
        Direction facing = st.m_61138_(StandardBlock.FACING)
                ? st.m_61143_(StandardBlock.FACING) : Direction.NORTH;
        StandardMount mount = st.m_61138_(StandardBlock.MOUNT)
                ? st.m_61143_(StandardBlock.MOUNT) : StandardMount.GROUND;
        // Game time folded into one wave period, so the sines stay precise
        // however long the world has run.
        long gt = be.m_58904_() == null ? 0L : be.m_58904_().m_46467_();
        // The time is reduced in double before the float conversion so partialTick's fraction is kept. With
        // no level, gt is 0 and the cloth holds still.
        float t = (float) ((gt + (double) partialTick) % WAVE_PERIOD);

        pose.m_85836_();
        pose.m_85837_(0.5, 0.0, 0.5);              // block centre, origin at the bottom
        pose.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));  // turn toward the facing

        TextureAtlasSprite wood = Minecraft.m_91087_().m_91289_().m_110907_()
                .m_110882_(Blocks.f_50009_.m_49966_());
        VertexConsumer solid = buffers.m_6299_(RenderType.m_110458_(wood.m_247685_()));

        // Sizes are given in pixels and converted to block units here.
        float pole = 1.5f * PX;                     // post half-width, on each axis
        float arm = 2f * PX;                        // mounting-arm thickness
        // The switch has no default, so a new StandardMount value will not compile until it gets
        // an arm height here and a pole case below.
        float armY = switch (mount) {               // the arm's level, from the block bottom
            case GROUND -> POLE_H;
            case WALL -> 9.5f * PX;
            case CEILING -> 14f * PX;
        };
        // Worked example for WALL: armY 0.59375, aUy 0.5625, aLy 0.4375, armM 0.5. For GROUND: aUy
        // 2.56875, aLy 2.44375.
        float aUy = armY - 0.5f * PX;               // arm top face
        float aLy = aUy - arm;                      // arm bottom face, where the cloth hangs from
        float armM = (aUy + aLy) * 0.5f;            // arm centreline
        float postZ = PX;                           // arm half-depth
        // With these constants clothW = 10 × 0.0625 × 1.8 = 1.125 blocks, restX = 0.15625 and
        // hangTip = 1.28125.
        float clothW = CLOTH_W * PX * CLOTH_SCALE;
        float restX = pole + PX;                    // the cloth starts one pixel past the post
        float hangTip = restX + clothW;

        // ---- the pole ----
        switch (mount) {
            // The GROUND post is 2.6 blocks tall, drawn as tiled segments of 1, 1 and 0.6.
            case GROUND -> pole(solid, pose, wood, -pole, 0, -pole, pole, armY, pole, light, overlay);
            // The WALL bracket is a short horizontal bar at the arm's height, running back to z =
            // -0.5 in the turned frame.
            case WALL -> pole(solid, pose, wood, -pole, armM - pole, -0.5f, pole, armM + pole, pole, light, overlay);
            // The CEILING post rises from just under the arm to the block top at 1.
            case CEILING -> pole(solid, pose, wood, -pole, armM - pole, -pole, pole, 1f, pole, light, overlay);
        }
        // the arm reaches one pixel past the cloth's far edge
        pole(solid, pose, wood, 0, aLy, -postZ, hangTip + PX, aUy, postZ, light, overlay);

        // ---- the cloth ----
        renderCloth(be, pose, buffers, light, overlay, t, aLy, restX, clothW);

        pose.m_85849_();
    }

    /** The cloth ribbon: a vertical chain of segments, each edge displaced by the wave. */
    private static void renderCloth(StandardBlockEntity be, PoseStack pose, MultiBufferSource buffers,
                                    int light, int overlay, float t, float aLy, float restX, float clothW) {
        VertexConsumer cloth = buffers.m_6299_(RenderType.m_110458_(be.bannerTexture()));
        Matrix4f mat = pose.m_85850_().m_252922_();
        Matrix3f nrm = pose.m_85850_().m_252943_();
        // hang = 16 × 0.0625 × 1.8 = 1.8 blocks, so dy = 0.225. From a WALL arm the cloth runs
        // from 0.46875 down to -1.33125, below the block's own bottom.
        float hang = CLOTH_H * PX * CLOTH_SCALE;
        float tip = restX + clothW;
        float top = aLy + 0.5f * PX;                // the cloth's top edge, half a pixel above the arm's underside
        float dy = hang / SEGMENTS;

        // banner texture region, in 64ths of the texture
        float uu0 = 1f / 64, uu1 = 11f / 64, v0 = 2f / 64, v1 = 34f / 64, dv = (v1 - v0) / SEGMENTS;
        for (int i = 0; i < SEGMENTS; i++) {
            float yTop = top - dy * i;
            float yBot = yTop - dy;
            // The edge by the pole moves a little, the far edge fully.
            float zTop = wave(t, i, 0.15f), zBot = wave(t, i + 1, 0.15f);
            float zTopT = wave(t, i, 1.0f), zBotT = wave(t, i + 1, 1.0f);
            float vTop = v0 + dv * i, vBot = v0 + dv * (i + 1);
            // One quad per segment, with a normal tilted by the far edge's slope
            // so the folds read in light and shadow.
            float segLen = Math.max(dy, 0.0001f);
            // The normal is (0, nz, 1) scaled to unit length. For example, a far-edge change of
            // 0.0225 over 0.225 gives nz 0.1 and length about 1.005. All four corners share it, so
            // each segment is lit flat.
            float nz = (zBotT - zTopT) / segLen;
            float nl = Mth.m_14116_(1f + nz * nz);
            vert(cloth, mat, nrm, restX, yTop, zTop, uu0, vTop, light, overlay, 0, nz / nl, 1f / nl);
            vert(cloth, mat, nrm, restX, yBot, zBot, uu0, vBot, light, overlay, 0, nz / nl, 1f / nl);
            vert(cloth, mat, nrm, tip, yBot, zBotT, uu1, vBot, light, overlay, 0, nz / nl, 1f / nl);
            vert(cloth, mat, nrm, tip, yTop, zTopT, uu1, vTop, light, overlay, 0, nz / nl, 1f / nl);
        }
    }

    /** The cloth's z displacement at a segment boundary: two sines, phase-shifted
     *  per segment, growing down the hang and scaled by {@code u}, the position
     *  across the cloth's width (1 at the free edge). */
    private static float wave(float t, int segment, float u) {
        // y runs from 0 at the arm to 1 at the bottom boundary, so the sway grows linearly down
        // the hang.
        float y = (float) segment / SEGMENTS;
        // Each segment lags by 0.7 time units, 0.07 rad of the faster sine, which makes the ripple
        // travel down the cloth.
        float phase = t - segment * 0.7f;
        // The amplitude peaks at 0.085 + 0.045 = 0.13 blocks. At the bottom, the edge by the pole
        // moves at most 0.0195.
        float wave = 0.085f * Mth.m_14031_(phase * W1) + 0.045f * Mth.m_14031_(phase * W2);
        return wave * y * u;
    }

    // ---- raw quad helpers ----

    /** A wooden box, built in one-block segments so the sprite tiles up its length. */
    private static void pole(VertexConsumer vc, PoseStack pose, TextureAtlasSprite s,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             int light, int overlay) {
        float V = 1f;
        // Only the box's two ends get caps, not the joins between segments.
        for (float cursor = y0; cursor < y1 - 0.0001f; cursor += V) {
            float y0s = cursor;
            float y1s = Math.min(cursor + V, y1);   // the last segment stops at the box's top
            float sl = (y1s - y0s) / V;             // this segment's share of a full segment
            float su0 = s.m_118409_();
            // The texture width follows the box's x extent in pixels, capped at the sprite's 16.
            // The 0.1875-wide post uses 3 pixels.
            float su1 = s.m_118367_(Math.min(16f, 16f * (x1 - x0)));
            float sv0 = s.m_118411_();
            // A shorter last segment maps a matching part of the sprite, so 0.6 blocks uses 9.6
            // pixels.
            float sv1 = s.m_118393_(Math.min(16f, 16f * sl));
            Matrix4f mat = pose.m_85850_().m_252922_();
            Matrix3f nrm = pose.m_85850_().m_252943_();
            face(vc, mat, nrm, x0, y0s, z0, x1, y1s, z0, su0, sv0, su1, sv1, light, overlay,  0, 0, -1);
            face(vc, mat, nrm, x1, y0s, z1, x0, y1s, z1, su0, sv0, su1, sv1, light, overlay,  0, 0, 1);
            face(vc, mat, nrm, x0, y0s, z1, x0, y1s, z0, su0, sv0, su1, sv1, light, overlay, -1, 0, 0);
            face(vc, mat, nrm, x1, y0s, z0, x1, y1s, z1, su0, sv0, su1, sv1, light, overlay,  1, 0, 0);
            // The same epsilon as the loop bound, so a last segment that stops just short of y1
            // still gets the top cap.
            if (y1s >= y1 - 0.0001f) cap(vc, mat, nrm, x0, y1s, z0, x1, z1, su0, sv0, su1, sv1, light, overlay, 1);
            if (y0s <= y0 + 0.0001f) cap(vc, mat, nrm, x0, y0s, z0, x1, z1, su0, sv0, su1, sv1, light, overlay, -1);
        }
    }

    /** One vertical side of a box, with a fixed shade chosen by its direction. */
    private static void face(VertexConsumer vc, Matrix4f m, Matrix3f n, float ax, float ay, float az,
                             float bx, float by, float bz, float u0, float v0, float u1, float v1,
                             int light, int overlay, float px, float py, float pz) {
        float shade = shade(px, py, pz);
        // Corners go top-b, bottom-b, bottom-a, top-a. Swapping a and b turns the face around, so
        // opposite sides pass their corners in reverse.
        vertShaded(vc, m, n, bx, by, bz, u1, v0, light, overlay, shade);
        vertShaded(vc, m, n, bx, ay, bz, u1, v1, light, overlay, shade);
        vertShaded(vc, m, n, ax, ay, az, u0, v1, light, overlay, shade);
        vertShaded(vc, m, n, ax, by, az, u0, v0, light, overlay, shade);
    }

    /** Fixed brightness per direction: top full, bottom half, z sides 0.8, x sides 0.6. */
    private static float shade(float px, float py, float pz) {
        // py is tested first, so a direction with both py and pz set takes the top or bottom
        // shade.
        return py > 0.5f ? 1f : py < -0.5f ? 0.5f : pz != 0 ? 0.8f : 0.6f;
    }

    /** A horizontal end of a box, facing up for {@code dir > 0}, down otherwise. */
    private static void cap(VertexConsumer vc, Matrix4f m, Matrix3f n, float x0, float y, float z0, float x1, float z1,
                            float u0, float v0, float u1, float v1, int light, int overlay, int dir) {
        float shade = shade(0, dir, 0);
        // The two branches list corners in opposite order, so the up and down caps wind in
        // opposite directions.
        if (dir > 0) {
            vertShaded(vc, m, n, x0, y, z0, u0, v0, light, overlay, shade); vertShaded(vc, m, n, x0, y, z1, u0, v1, light, overlay, shade);
            vertShaded(vc, m, n, x1, y, z1, u1, v1, light, overlay, shade); vertShaded(vc, m, n, x1, y, z0, u1, v0, light, overlay, shade);
        } else {
            vertShaded(vc, m, n, x0, y, z0, u0, v0, light, overlay, shade); vertShaded(vc, m, n, x1, y, z0, u1, v0, light, overlay, shade);
            vertShaded(vc, m, n, x1, y, z1, u1, v1, light, overlay, shade); vertShaded(vc, m, n, x0, y, z1, u0, v1, light, overlay, shade);
        }
    }

    /**
     * The normal is always straight up; each face's brightness is carried in the vertex colour
     * instead.
     */
    private static void vertShaded(VertexConsumer vc, Matrix4f m, Matrix3f nm, float x, float y, float z,
                                   float u, float v, int light, int overlay, float shade) {
        // 0.8 gives 204, 0.6 gives 153 and 0.5 gives 128.
        int l = Math.round(255f * shade);
        vc.m_252986_(m, x, y, z).m_6122_(l, l, l, 255).m_7421_(u, v)
          .m_86008_(overlay).m_85969_(light).m_252939_(nm, 0, 1, 0).m_5752_();
    }

    private static void vert(VertexConsumer vc, Matrix4f m, Matrix3f nm, float x, float y, float z,
                             float u, float v, int light, int overlay, float nx, float ny, float nz) {
        vc.m_252986_(m, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
          .m_86008_(overlay).m_85969_(light).m_252939_(nm, nx, ny, nz).m_5752_();
    }

    @Override
    public int m_142163_() {
        return 64;   // view distance, in blocks
    }

}

package com.alvidor.client.horizon;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Per-chunk mask around the camera that tells the far shader which chunks are
 * already drawn by the regular chunk renderer. Each texel fades towards white
 * while its chunk is rendered and drops to black as soon as it is not.
 */
@OnlyIn(Dist.CLIENT)
final class HorizonChunkMask
{
    private HorizonChunkMask() {}

    private static DynamicTexture texture;
    private static int size;
    private static int originCx;
    private static int originCz;

    /** Time for a texel to fade fully in. */
    private static final float FADE_SECONDS = 0.12f;

    /** Per-chunk fade value the texture is written from. */
    private static float[] gone = new float[0];
    /** Whether the chunk was last found rendered by the chunk renderer. */
    private static boolean[] real = new boolean[0];

    /** The rendered state is re-checked every this many updates. */
    private static final int EVERY = 4;
    private static int bandLo;
    private static int bandHi;

    private static long lastNanos;
    private static int frame;

    static void update(Minecraft mc, double camX, double camZ)
    {
        // Two chunks wider than reach below, so chunks just beyond it still get a texel. Side is
        // always odd, so the camera's chunk is the centre texel: 12 gives radius 14 and a 29 by 29
        // mask.
        int radius = mc.f_91066_.m_193772_() + 2;
        int side = 2 * radius + 1;
        // Floor before the shift keeps negative positions in the right chunk: camX -0.5 floors to
        // -1, which is chunk -1.
        int cx = (int) Math.floor(camX) >> 4;
        int cz = (int) Math.floor(camZ) >> 4;

        // Frame time, clamped so a stall does not complete the fade in one step.
        long now = System.nanoTime();
        // The first call after release has no previous time, so it adds no fade.
        float dt = lastNanos == 0L ? 0f : Math.min(0.25f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;

        // A changed side drops all state, and the fresh arrays start every chunk black.
        if (texture == null || side != size)
        {
            if (texture != null) texture.close();
            texture = new DynamicTexture(side, side, false);
            size = side;
            gone = new float[side * side];
            real = new boolean[side * side];
            originCx = cx - radius;
            originCz = cz - radius;
        }

        // The window follows the camera; state of chunks covered by both the
        // old and the new window is carried over, new chunks start at zero.
        int nx0 = cx - radius;
        int nz0 = cz - radius;
        if (nx0 != originCx || nz0 != originCz)
        {
            float[] moved = new float[side * side];
            boolean[] movedReal = new boolean[side * side];
            for (int z = 0; z < side; ++z) for (int x = 0; x < side; ++x)
            {
                // Position of this texel in the old window. Moving one chunk in +x reads old
                // column x + 1, and positions outside the old window keep zero.
                int ox = x + nx0 - originCx;
                int oz = z + nz0 - originCz;
                if (ox < 0 || oz < 0 || ox >= side || oz >= side) continue;
                moved[z * side + x] = gone[oz * side + ox];
                movedReal[z * side + x] = real[oz * side + ox];
            }
            gone = moved;
            real = movedReal;

            // Re-check every chunk right away after the move.
            frame = 0;
            originCx = nx0;
            originCz = nz0;
        }

        NativeImage img = texture.m_117991_();
        // Returns before the upload, so the texture keeps its last contents and frame does not
        // advance.
        if (img == null || mc.f_91073_ == null) return;

        ClientChunkCache source = mc.f_91073_.m_7726_();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        float step = dt / FADE_SECONDS;
        // Between checks real[] is reused from the last check, while the fade still advances every
        // call.
        boolean check = frame++ % EVERY == 0;
        int reach = mc.f_91066_.m_193772_() * 16;
        net.minecraft.world.phys.Vec3 camPos = mc.f_91063_.m_109153_().m_90583_();
        int bx = (int) Math.floor(camPos.f_82479_);
        int by = (int) Math.floor(camPos.f_82480_);
        int bz = (int) Math.floor(camPos.f_82481_);
        // Vertical band of sections around the camera within render distance.
        bandLo = Math.floorDiv(by - reach + 15, 16) * 16;
        bandHi = Math.floorDiv(by + reach, 16) * 16 + 16;

        for (int z = 0; z < side; ++z) for (int x = 0; x < side; ++x)
        {
            int i = z * side + x;

            if (check)
            {
                int wx = originCx + x;
                int wz = originCz + z;
                boolean loaded = false;

                // Only chunks within render distance of the camera are looked
                // up; the chunk's surface height at its centre, clamped into
                // the band, picks the section asked about.
                int ox = (wx << 4) - bx;
                int oz = (wz << 4) - bz;
                net.minecraft.world.level.chunk.LevelChunk chunk =
                        Math.abs(ox) <= reach && Math.abs(oz) <= reach ? source.m_62227_(wx, wz, false) : null;
                if (chunk != null)
                {
                    int y = chunk.m_5885_(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, 8, 8);
                    // bandHi is exclusive, hence the bandHi - 1 bound.
                    y = Math.max(bandLo, Math.min(bandHi - 1, y));
                    at.m_122178_((wx << 4) + 8, y, (wz << 4) + 8);
                    loaded = mc.f_91060_.m_202430_(at);
                }

                real[i] = loaded;
            }

            // Fade in while the chunk is rendered, drop at once when it is not.
            gone[i] = real[i] ? Math.min(1f, gone[i] + step) : 0f;

            // A fade in 0..1 becomes an opaque grey with v in 0..255: 0.5 gives 128.
            int v = java.lang.Math.round(gone[i] * 255f);
            img.m_84988_(x, z, 0xFF000000 | v << 16 | v << 8 | v);
        }

        // Uploads once, after every texel is written.
        texture.m_117985_();
    }

    /**
     * Binds the mask texture and its placement to the far shader.
     *
     * <p>{@code MaskInfo} carries the camera position relative to the mask
     * origin in blocks, the mask width in chunks and the strength;
     * {@code MaskBand} carries the checked height band relative to the camera.</p>
     */
    static void bind(net.minecraft.client.renderer.ShaderInstance shader, double camX, double camZ)
    {
        if (texture == null)
        {
            // No mask: zero strength.
            shader.m_173356_("MaskInfo").m_5805_(0f, 0f, 0f, 0f);
            return;
        }
        shader.m_173350_("ChunkMask", texture);
        double cy = mc().f_91063_.m_109153_().m_90583_().f_82480_;
        shader.m_173356_("MaskBand").m_7971_(
                (float) (bandLo - cy),
                (float) (bandHi - cy)
        );
        shader.m_173356_("MaskInfo").m_5805_(
                (float) (camX - originCx * 16.0),
                (float) (camZ - originCz * 16.0),
                size,
                1.0f
        );
    }

    private static net.minecraft.client.Minecraft mc()
    {
        return net.minecraft.client.Minecraft.m_91087_();
    }

    static void release()
    {
        // After this the next update rebuilds the texture and arrays, sets the origin again and
        // starts dt at zero.
        if (texture != null)
        {
            texture.close();
            texture = null;
        }
        size = 0;
        gone = new float[0];
        real = new boolean[0];
        lastNanos = 0;
    }
}

package com.alvidor.client.ruin;

import com.alvidor.ruin.DebrisBlock;
import com.alvidor.ruin.DebrisBlockEntity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.pipeline.QuadBakingVertexConsumer;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Makes the {@code alvidor:debris} block look like a pile of irregular
 * rubble: one storey per layer, each storey made of a few rotated box chunks
 * textured with one of the block entity's piece materials, cycling through
 * the list by layer. Without piece data the chunks fall back to a default
 * block's texture.
 */
@OnlyIn(Dist.CLIENT)
public class DebrisModel extends BakedModelWrapper<BakedModel> {

    /** Chunks per storey. */
    private static final int CHUNKS_PER_LAYER = 4;

    /** Height of each storey above the one below. */
    private static final float LAYER_H = 0.125F;

    /**
     * The only render type this model answers to; getQuads returns nothing for any other.
     */
    private static final ChunkRenderTypeSet TYPES =
        ChunkRenderTypeSet.of(RenderType.m_110457_());

    public DebrisModel(BakedModel base) {
        super(base);
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        return TYPES;
    }

    /**
     * Callers without model data have no pieces, so they get the fallback texture.
     */
    @Override
    public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) {
        // Callers without model data get the same geometry with empty data.
        return getQuads(state, side, rand, net.minecraftforge.client.model.data.ModelData.EMPTY, null);
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
                                    RandomSource rand, ModelData data,
                                    @Nullable RenderType renderType) {
        // Only the unculled general list — chunks have no faces to cull — and
        // only on the one layer this model lives on.
        if (side != null || state == null || !(state.m_60734_() instanceof DebrisBlock))
            return List.of();
        // A null render type means the caller wants every layer.
        if (renderType != null && renderType != RenderType.m_110457_()) return List.of();

        // Null when no piece data is attached; the loops below fall back to a default block.
        int[] pieces = data.get(DebrisBlockEntity.PIECES);
        int layers = state.m_61143_(DebrisBlock.LAYERS);
        // Own random seeded from the caller's, for the chunk layout.
        RandomSource r = RandomSource.m_216335_(rand.m_188505_());

        // Six quads per chunk.
        List<BakedQuad> out = new ArrayList<>(layers * CHUNKS_PER_LAYER * 6);
        QuadBakingVertexConsumer qb = new QuadBakingVertexConsumer(out::add);
        qb.setShade(true);
        qb.setHasAmbientOcclusion(true);
        qb.setTintIndex(-1); // no tint: chunks keep the material's own colour

        for (int layer = 0; layer < layers; layer++) {
            // Materials cycle by layer: 3 pieces over 5 layers use indices 0,1,2,0,1.
            BlockState piece = (pieces != null && pieces.length > 0)
                ? Block.m_49803_(pieces[layer % pieces.length])
                : Blocks.f_49994_.m_49966_();
            TextureAtlasSprite sprite = Minecraft.m_91087_().m_91289_()
                .m_110910_(piece).getParticleIcon(ModelData.EMPTY);
            qb.setSprite(sprite);
            for (int i = 0; i < CHUNKS_PER_LAYER; i++) {
                chunk(qb, sprite, r, layer);
            }
        }
        return out;
    }

    // ---- builder: one irregular slab ---------------------------------------

    private static void chunk(QuadBakingVertexConsumer qb, TextureAtlasSprite sprite,
                              RandomSource r, int layer) {
        // Footprints mostly wide and flat.
        float sx = 0.16F + r.m_188501_() * 0.18F;
        float sz = 0.14F + r.m_188501_() * 0.18F;
        float sy = 0.08F + r.m_188501_() * 0.12F;
        // Centres stay 0.2..0.8 so chunks stay near the block even after rotation.
        float cx = 0.2F + r.m_188501_() * 0.6F;
        float cz = 0.2F + r.m_188501_() * 0.6F;
        // Storey base plus 0.45·sy, slightly under half height, so chunks sink a little into the
        // storey below. Layer 2 with sy=0.1 gives 0.295.
        float cy = layer * LAYER_H + sy * 0.45F;

        // Any yaw, but a tilt of at most ±0.45 rad on X and Z keeps slabs roughly flat.
        Matrix3f rot = new Matrix3f()
            .rotateY(r.m_188501_() * (float) Math.PI * 2.0F)
            .rotateX((r.m_188501_() - 0.5F) * 0.9F)
            .rotateZ((r.m_188501_() - 0.5F) * 0.9F);
        float tu = r.m_188501_() * 10.0F;   // base UV offset per chunk: texture patches differ
        float tv = r.m_188501_() * 10.0F;

        // 8 rotated-then-offset corners.
        float[][] c = new float[8][];
        // Bit 0 picks ±x, bit 1 ±y, bit 2 ±z; the face() calls below index corners by this scheme.
        for (int i = 0; i < 8; i++) {
            Vector3f v = new Vector3f(
                ((i & 1) == 0 ? -sx / 2 : sx / 2),
                ((i & 2) == 0 ? -sy / 2 : sy / 2),
                ((i & 4) == 0 ? -sz / 2 : sz / 2));
            rot.transform(v);
            c[i] = new float[]{ cx + v.x, cy + v.y, cz + v.z };
        }
        // 6 faces: corner quad + texel extents taken from the face's own size.
        face(qb, sprite, rot, c, 0, 1, 5, 4,  0,-1, 0, tu, tv, sx, sz);
        face(qb, sprite, rot, c, 2, 6, 7, 3,  0, 1, 0, tu, tv, sx, sz);
        face(qb, sprite, rot, c, 0, 2, 3, 1,  0, 0,-1, tu, tv, sx, sy);
        face(qb, sprite, rot, c, 4, 5, 7, 6,  0, 0, 1, tu, tv, sx, sy);
        face(qb, sprite, rot, c, 0, 4, 6, 2, -1, 0, 0, tu, tv, sz, sy);
        face(qb, sprite, rot, c, 1, 3, 7, 5,  1, 0, 0, tu, tv, sz, sy);
    }

    private static void face(QuadBakingVertexConsumer qb, TextureAtlasSprite sprite,
                             Matrix3f rot, float[][] c, int a, int b, int d, int e,
                             float nx, float ny, float nz, float tu, float tv,
                             float w, float h) {
        Vector3f n = rot.transform(new Vector3f(nx, ny, nz));
        // The rotated normal is snapped to the nearest axis for the quad's direction.
        qb.setDirection(Direction.m_122372_(n.x, n.y, n.z));
        // At least 2 texels a side, clamped to the sprite's 16x16.
        float u0 = sprite.m_118367_(tu), v0 = sprite.m_118393_(tv);
        // For example, tu=9 and w=0.3 span 9..13.8. The 16 cap keeps UVs inside the sprite, even
        // when tu is near 10.
        float u1 = sprite.m_118367_(Math.min(16.0F, tu + Math.max(2.0F, w * 16.0F)));
        float v1 = sprite.m_118393_(Math.min(16.0F, tv + Math.max(2.0F, h * 16.0F)));
        int[] idx = { a, b, d, e };
        float[][] uv = { {u0, v0}, {u0, v1}, {u1, v1}, {u1, v0} };
        for (int k = 0; k < 4; k++) {
            float[] p = c[idx[k]];
            qb.m_5483_(p[0], p[1], p[2])
                .m_6122_(255, 255, 255, 255)
                .m_7421_(uv[k][0], uv[k][1])
                .m_7120_(0, 0)
                .m_5601_(n.x, n.y, n.z)
                .m_5752_();
        }
    }

    /** The particle sprite is the first piece material's own. */
    @Override
    public TextureAtlasSprite getParticleIcon(ModelData data) {
        // Same fallback as getQuads, so particles match an unset pile.
        int[] pieces = data.get(DebrisBlockEntity.PIECES);
        BlockState piece = (pieces != null && pieces.length > 0)
            ? Block.m_49803_(pieces[0]) : Blocks.f_49994_.m_49966_();
        return Minecraft.m_91087_().m_91289_().m_110910_(piece).getParticleIcon(ModelData.EMPTY);
    }
}

/*
 * Converts model geometry into triangle vertices laid out by CrowdLayout and appends them to one
 * shared GL array buffer. It returns CrowdMesh handles that record the first vertex and the vertex
 * count. Model parts come in through ofPart, baked item models with per-stack tint colours through
 * ofItem, and raw quad arrays through ofQuads; each caches its results, so equal input uploads
 * once. All three build through Builder, which splits quads into triangles and calls reserve to
 * grow the pool before writing. A NONE sentinel is cached for input that cannot be converted and
 * reaches callers as null.
 */
package com.alvidor.client.render.crowd;

import static com.alvidor.client.render.crowd.CrowdLayout.VERTEX_FLOATS;

import com.alvidor.AlviDor;
import com.alvidor.client.anim.BendRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

/**
 * Меш толпы, лежащий в общем VBO‑пуле: вершины {@code first .. first + vertices}.
 */
@OnlyIn(Dist.CLIENT)
public final class CrowdMesh {

    /** Номер первой вершины в пуле. */
    final int first;
    /**
     * Builder meshes hold six vertices per quad, since each quad becomes two triangles.
     */
    final int vertices;
    /**
     * Taken from nextId, so ids count up from 0 and are unique per mesh; NONE also takes one.
     */
    final int id;

    int batch, slot;
    private static int nextId = 0;
    /**
     * Becomes a new buffer name whenever reserve grows the pool, so a value read earlier through
     * pool() can go stale after an upload.
     */
    private static int pool = -1;
    private static int poolCapacity = 0;
    /**
     * Bytes written from the start of the pool; only upload advances it and nothing here lowers
     * it.
     */
    private static int poolUsed = 0;

    static int pool() { return pool; }

    private CrowdMesh(int first, int vertices) {
        this.first = first;
        this.vertices = vertices;
        this.id = nextId++;
    }

    /**
     * Меш части модели. Части с одинаковой геометрией делят один меш.
     *
     * @return {@code null}, если часть не переносится в пул
     */
    static CrowdMesh ofPart(ModelPart part, List<ModelPart.Cube> cubes) {
        // The lookup by part object comes first, so the costlier shape comparison runs only on a
        // miss.
        CrowdMesh m = PARTS.get(part);
        if (m == null) {
            Shape shape = Shape.of(cubes);
            // A part whose faces cannot be gathered maps to NONE and is kept in PARTS, so it is
            // not retried; otherwise parts with equal face data share the mesh from SHAPES.
            m = shape == null ? NONE : SHAPES.get(shape);
            if (m == null) { m = buildPart(cubes); SHAPES.put(shape, m); }
            PARTS.put(part, m);
        }
        // NONE stays in the caches to remember a failure but is never handed out.
        return m == NONE ? null : m;
    }

    /** Грани всех кубов, склеенные в одно поле. */
    private record Shape(float[] data, int hash) {
        /**
         * Returns null as soon as any cube yields no faces; otherwise joins each cube's two face
         * arrays in cube order, so cube order affects equality.
         */
        static Shape of(List<ModelPart.Cube> cubes) {
            int n = 0;
            float[][][] faces = new float[cubes.size()][][];
            for (int i = 0; i < cubes.size(); i++) {
                faces[i] = BendRenderer.faces(cubes.get(i));
                if (faces[i] == null) return null;
                n += faces[i][0].length + faces[i][1].length;
            }
            float[] d = new float[n];
            int o = 0;
            for (float[][] f : faces) {
                System.arraycopy(f[0], 0, d, o, f[0].length); o += f[0].length;
                System.arraycopy(f[1], 0, d, o, f[1].length); o += f[1].length;
            }
            return new Shape(d, Arrays.hashCode(d));
        }

        /**
         * Overridden because a record's generated equals would compare the array by reference; the
         * stored hash is a cheap reject before the full element comparison.
         */
        @Override public boolean equals(Object o) {
            return o instanceof Shape s && s.hash == hash && Arrays.equals(s.data, data);
        }
        @Override public int hashCode() { return hash; }
    }

    private static final Map<ModelPart, CrowdMesh> PARTS = new WeakHashMap<>();
    private static final Map<Shape, CrowdMesh> SHAPES = new HashMap<>();

    /**
     * Меш предмета для данного стака.
     *
     * @return {@code null}, если меш не вышел
     */
    static CrowdMesh ofItem(BakedModel model, ItemStack stack) {
        // The same stack with the same model object reuses the last answer, including a null one.
        StackHit hit = BY_STACK.get(stack);
        if (hit != null && hit.model == model) return hit.mesh;
        CrowdMesh found = ofItemSlow(model, stack);
        // Replaces any earlier entry, so a stack that changes model is looked up again and then
        // cached against the new model.
        BY_STACK.put(stack, new StackHit(model, found));
        return found;
    }

    /** Последний найденный для стака меш вместе с моделью. */
    private record StackHit(BakedModel model, CrowdMesh mesh) {}
    private static final Map<ItemStack, StackHit> BY_STACK = new WeakHashMap<>();

    private static CrowdMesh ofItemSlow(BakedModel model, ItemStack stack) {
        // Ключ — модель, а при тинт‑слоях ещё и набор их цветов для этого стака.
        int[] tints = TINTS.computeIfAbsent(model, CrowdMesh::tintIndices);

        // Without tint layers the model alone is the key; with them a TintKey also holds the
        // colours, so two stacks of one model with different colours get separate meshes.
        Object key = model;
        int[] colors = null;
        if (tints.length > 0) {
            ItemColors recolor = Minecraft.m_91087_().getItemColors();
            colors = new int[tints.length];
            for (int i = 0; i < tints.length; i++)
                colors[i] = stack.m_41619_() ? 0xFFFFFFFF
                        : recolor.m_92676_(stack, tints[i]);
            key = new TintKey(model, colors);
        }

        CrowdMesh m = ITEMS.get(key);
        // A failure is cached as NONE under the same key, so each key is refused only once.
        if (m == null) { m = buildItem(model, tints, colors); ITEMS.put(key, m); }
        return m == NONE ? null : m;
    }

    private static final Map<Object, CrowdMesh> ITEMS = new HashMap<>();
    private static final CrowdMesh NONE = new CrowdMesh(0, 0);

    /**
     * The model is compared by identity and the colours by content, which matches hashCode using
     * identityHashCode.
     */
    private record TintKey(BakedModel model, int[] colors) {
        @Override public boolean equals(Object o) {
            return o instanceof TintKey k && k.model == model && Arrays.equals(k.colors, colors);
        }
        @Override public int hashCode() {
            return System.identityHashCode(model) * 31 + Arrays.hashCode(colors);
        }
    }

    /** Индексы тинт‑слоёв модели. */
    private static final Map<BakedModel, int[]> TINTS = new WeakHashMap<>();

    private static int[] tintIndices(BakedModel model) {
        TreeSet<Integer> set = new TreeSet<>();
        RandomSource rnd = RandomSource.m_216327_();
        // Seven passes, one per Direction and then one with null, with the random source re-seeded
        // before each so every pass sees the same sequence.
        for (int d = 0; d <= Direction.values().length; d++) {
            rnd.m_188584_(42L);
            for (BakedQuad q : model.m_213637_(null,
                    d < Direction.values().length ? Direction.values()[d] : null, rnd))
                if (q.m_111304_()) set.add(q.m_111305_());
        }
        // Строгое, без повторов: по нему бинарный поиск в buildItem.
        return set.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Keyed by owner identity, so each distinct owner object gets its own mesh even when its quads
     * equal another's.
     */
    private static final Map<Object, CrowdMesh> QUADS = new IdentityHashMap<>();
    private static int refusals;

    /**
     * Меш из готового массива квадов, один на владельца.
     */
    static CrowdMesh ofQuads(Object owner, float[] quads, int count, int stride) {
        // Cached per owner, so later calls ignore the passed array and its contents.
        CrowdMesh m = QUADS.get(owner);
        if (m == null) {
            Builder b = new Builder();
            for (int q = 0; q < count; q++) {
                int o = q * stride;
                // На квад: нормаль (3), u (1), затем четыре угла по три координаты.
                for (int v = 0; v < 4; v++) {
                    // Corners start after four header floats; for stride 16, quad 2 corner 1 reads
                    // from 32 + 4 + 3 = 39.
                    int p = o + 4 + v * 3;
                    b.vertex(quads[p], quads[p + 1], quads[p + 2], quads[o + 3], 0.5f,
                            quads[o], quads[o + 1], quads[o + 2],
                            1f, 1f, 1f, 1f, 0, 0, 0, -1, 0f, 0f, 0f, 0.0f);
                }
            }
            // With count 0 nothing is uploaded and NONE is cached, so that owner gets null from
            // then on.
            m = b.upload();
            QUADS.put(owner, m);
        }
        return m == NONE ? null : m;
    }

    /** Сбрасывает кеши предметов; сами меши в пуле остаются. */
    static void clearItems() { ITEMS.clear(); TINTS.clear(); BY_STACK.clear(); }

    /**
     * NONE entries are included; QUADS meshes are not counted.
     */
    static int count() { return SHAPES.size() + ITEMS.size(); }

    /** Копит вершины квадами и режет каждый квад на два треугольника. */
    private static final class Builder {
        /**
         * 5120 floats is room for 256 vertices; tri doubles the array when it is full.
         */
        float[] data = new float[5120];
        int verts;
        // Текущий квад: четыре вершины до разбиения.
        final float[] quad = new float[4 * VERTEX_FLOATS];
        /**
         * Vertices must come in groups of four; a trailing partial quad is never emitted.
         */
        int inQuad;

        void vertex(float x, float y, float z, float u, float v,
                    float nx, float ny, float nz,
                    float r, float g, float b, float a,
                    float jx, float jy, float jz, float piece, float dudy, float dvdy, float sign, float bridge) {
            int o = inQuad * VERTEX_FLOATS;
            float[] q = quad;
            q[o] = x; q[o + 1] = y; q[o + 2] = z; q[o + 3] = u; q[o + 4] = v;
            q[o + 5] = nx; q[o + 6] = ny; q[o + 7] = nz;
            q[o + 8] = r; q[o + 9] = g; q[o + 10] = b; q[o + 11] = a;
            q[o + 12] = jx; q[o + 13] = jy; q[o + 14] = jz; q[o + 15] = piece;
            q[o + 16] = dudy; q[o + 17] = dvdy; q[o + 18] = sign; q[o + 19] = bridge;
            // Order 0,1,2 then 2,3,0 gives two triangles sharing the 0–2 diagonal, each keeping
            // the quad's winding.
            if (++inQuad == 4) { inQuad = 0; tri(0); tri(1); tri(2); tri(2); tri(3); tri(0); }
        }

        private void tri(int k) {
            int need = (verts + 1) * VERTEX_FLOATS;
            // One doubling suffices because tri adds a single vertex at a time.
            if (need > data.length) data = Arrays.copyOf(data, data.length * 2);
            System.arraycopy(quad, k * VERTEX_FLOATS, data, verts * VERTEX_FLOATS, VERTEX_FLOATS);
            verts++;
        }

        CrowdMesh upload() {
            if (verts == 0) return NONE;
            int bytes = verts * VERTEX_FLOATS * Float.BYTES;
            // The offset is taken before reserve, which may swap buffers but keeps the used bytes
            // at the same offsets.
            int at = poolUsed;
            reserve(poolUsed + bytes);
            FloatBuffer fb = MemoryUtil.memAllocFloat(verts * VERTEX_FLOATS);
            fb.put(data, 0, verts * VERTEX_FLOATS).flip();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, pool);
            GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, at, fb);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            MemoryUtil.memFree(fb);
            poolUsed = at + bytes;
            // first is a vertex index: at 80 bytes per vertex, at = 960 gives first = 12, and 6
            // vertices advance poolUsed by 480.
            return new CrowdMesh(at / (VERTEX_FLOATS * Float.BYTES), verts);
        }
    }

    /**
     * Гарантирует пулу не меньше {@code bytes} байт: при нехватке заводит буфер вдвое больше
     * и переносит в него уже занятую часть.
     */
    private static void reserve(int bytes) {
        if (pool >= 0 && bytes <= poolCapacity) return;
        // Starts from the larger of 4 MiB and the current capacity, then doubles until it fits; 4
        // MiB held with 5 MiB needed gives 8 MiB.
        int cap = Math.max(4 << 20, poolCapacity);
        while (cap < bytes) cap *= 2;
        int fresh = GL15.glGenBuffers();
        GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, fresh);
        GL15.glBufferData(GL31.GL_COPY_WRITE_BUFFER, cap, GL15.GL_STATIC_DRAW);
        if (pool >= 0) {
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, pool);
            // Only the used prefix is copied, at the same offsets, so the first values of existing
            // meshes stay valid.
            GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, 0, 0, poolUsed);
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, 0);
            GL15.glDeleteBuffers(pool);
        }
        GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);
        pool = fresh; poolCapacity = cap;
    }

    private static CrowdMesh buildPart(List<ModelPart.Cube> cubes) {
        Builder b = new Builder();
        // If template returns false, the builder is dropped without uploading and no pool space is
        // used.
        boolean ok = BendRenderer.template(cubes,
                (x, y, z, u, v, nx, ny, nz, jx, jy, jz, piece, dudy, dvdy, sign, bridge) ->
                        b.vertex(x, y, z, u, v, nx, ny, nz, 1f, 1f, 1f, 1f,
                                jx, jy, jz, piece, dudy, dvdy, sign, bridge ? 1.0f : 0.0f));
        return ok ? b.upload() : NONE;
    }

    /** Переносит квады модели предмета в пул, умножая цвет на цвет тинт‑слоя. */
    private static CrowdMesh buildItem(BakedModel model, int[] tints, int[] colors) {
        Builder b = new Builder();
        RandomSource rnd = RandomSource.m_216327_();
        // 32 байта — вершина vanilla BLOCK: позиция, цвет, UV0, свет (UV2), нормаль.
        ByteBuffer buf = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
        // Mirrors the passes and seeding of tintIndices.
        for (int d = 0; d <= Direction.values().length; d++) {
            rnd.m_188584_(42L);
            List<BakedQuad> quads = model.m_213637_(null,
                    d < Direction.values().length ? Direction.values()[d] : null, rnd);
            for (BakedQuad quad : quads) {
                float tr = 1f, tg = 1f, tb = 1f;
                if (quad.m_111304_()) {
                    // tints is sorted and free of repeats, so the index found also picks the
                    // matching entry of colors, which was filled in the same order.
                    int c = colors[Arrays.binarySearch(tints, quad.m_111305_())];
                    // The tint's alpha is ignored; c = 0xFF8040 gives factors 1.0, about 0.502 and
                    // about 0.251.
                    tr = ((c >> 16) & 0xFF) / 255f;
                    tg = ((c >> 8)  & 0xFF) / 255f;
                    tb = (c & 0xFF) / 255f;
                }
                int[] v = quad.m_111303_();
                // Нормаль грани — запасная, если у вершины своей нет.
                Vec3i face = quad.m_111306_().m_122436_();
                float nx = face.m_123341_(), ny = face.m_123342_(), nz = face.m_123343_();
                // Each vertex is eight ints, copied in native order so the floats, colour bytes
                // and shorts can be read back at their byte offsets.
                for (int k = 0; k < v.length / 8; k++) {
                    buf.clear();
                    buf.asIntBuffer().put(v, k * 8, 8);
                    // Запечённый свет в UV2 не переносим.
                    if (buf.getShort(24) != 0 || buf.getShort(26) != 0)
                        return refuse(model, "запечённый свет");

                    // Signed bytes, 127 giving 1.0; a vertex whose three bytes are zero keeps the
                    // current normal, which is the face normal or the previous vertex's own one.
                    byte bx = buf.get(28), by = buf.get(29), bz = buf.get(30);
                    if (bx != 0 || by != 0 || bz != 0) {
                        nx = bx / 127f; ny = by / 127f; nz = bz / 127f;
                    }
                    // Colour bytes 12–15 become 0..1 and are multiplied by the tint, with alpha
                    // left untinted.
                    b.vertex(
                            buf.getFloat(0), buf.getFloat(4), buf.getFloat(8),
                            buf.getFloat(16), buf.getFloat(20),
                            nx, ny, nz,
                            (buf.get(12) & 0xFF) / 255f * tr, (buf.get(13) & 0xFF) / 255f * tg, (buf.get(14) & 0xFF) / 255f * tb, (buf.get(15) & 0xFF) / 255f,
                            0, 0, 0, -1, 0f, 0f, 0f, 0.0f);
                }
            }
        }
        if (b.verts == 0) return refuse(model, "нет квадов");
        return b.upload();
    }

    private static CrowdMesh refuse(BakedModel model, String why) {
        // The post-increment lets calls 0 to 11 log, twelve warnings in all; later refusals are
        // silent but still return NONE.
        if (refusals++ < 12)
            AlviDor.LOGGER.warn("[толпа] предмет обычным путём ({}): {}", why, model);
        return NONE;
    }
}

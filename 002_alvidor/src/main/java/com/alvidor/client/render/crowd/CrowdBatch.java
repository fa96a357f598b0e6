/*
 * Collects the pieces of crowd models drawn during a pass into a flat per-instance float array,
 * then draws them at flush with instanced OpenGL calls. A pass runs begin or beginWorld, and
 * entity and block rendering goes through wrap or wrapBlock. The wrapping source hands out
 * CrowdConsumer objects, and model code passes them to part, item or quads; any vertex sent one by
 * one falls back to the wrapped source. EntityCache records each body's pieces relative to its
 * root so later frames can replay the pose, and the opaque pieces of a world pass are kept for
 * replayShadow. flush sorts the pieces, uploads them to a texture buffer and issues one instanced
 * draw per run of equal render type and mesh, then resets the per-frame state.
 */
package com.alvidor.client.render.crowd;

import static com.alvidor.client.render.crowd.CrowdLayout.INSTANCE_FLOATS;

import com.alvidor.AlviDor;
import com.alvidor.client.camera.FirstPersonBody;
import com.alvidor.client.gfx.GfxConfig;
import com.alvidor.client.sky.ShaderPackCompat;
import com.alvidor.client.ui.Ui;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

/**
 * Собирает куски моделей толпы за кадр и рисует их инстансингом,
 * по одному вызову на пару «тип отрисовки + сетка».
 */
@OnlyIn(Dist.CLIENT)
public final class CrowdBatch {
    private CrowdBatch() {}

    /**
     * Values sent to the shader as the CrowdMode uniform in setup; modeOf returns -1 for types
     * that are not batched.
     */
    static final int MODE_ENTITY = 0;
    static final int MODE_ENTITY_SOLID = 1;
    static final int MODE_ARMOR = 2;
    static final int MODE_ITEM = 3;

    /**
     * True between begin and flush while batching is available; every recording entry point
     * returns early when it is false.
     */
    private static boolean capturing;
    /**
     * Set in begin when the game's entity shader has a KcCamY uniform; without it, modeOf sends
     * the two plain entity modes down the normal path.
     */
    private static boolean ourEntityShaders;

    /**
     * Per-instance floats, INSTANCE_FLOATS per recorded piece, with room for 4096 pieces at first;
     * record doubles this array and the three parallel arrays below together when count reaches
     * their length.
     */
    private static float[] data = new float[INSTANCE_FLOATS * 4096];
    /**
     * For each recorded piece, its position in MESHES and in TYPES; these are frame-local slots
     * that resetFrame clears.
     */
    private static int[] meshOf = new int[4096];
    private static int[] slotOf = new int[4096];
    /**
     * Sort keys built in flush; the low 21 bits hold the recording index that index() recovers.
     */
    private static long[] order = new long[4096];
    private static int count;

    /**
     * Frame-local lists of distinct meshes and render types; pieces store positions in them so the
     * sort key can pack those positions.
     */
    private static final List<CrowdMesh> MESHES = new ArrayList<>();
    private static final List<RenderType> TYPES = new ArrayList<>();
    private static final Map<RenderType, Integer> TYPE_SLOT = new IdentityHashMap<>();
    /**
     * Caches keyed by render type identity; they live across frames and are emptied only by
     * onResourcesReloaded.
     */
    private static final Map<RenderType, Integer> MODES = new IdentityHashMap<>();
    private static final Map<RenderType, CrowdConsumer> CONSUMERS = new IdentityHashMap<>();

    /**
     * GL names created on the first flush that has pieces; -1 means not yet created.
     */
    private static int vao = -1;
    private static int instanceVbo = -1;
    private static int instanceTex = -1;
    /**
     * Texture unit for the instance buffer; setup binds GL_TEXTURE15 and sets the sampler uniform
     * to this value, so the two must match.
     */
    private static final int INSTANCE_UNIT = 15;
    /**
     * Program whose uniform locations are cached below; the lookup runs again when the shader
     * program changes.
     */
    private static int baseProgram = -1;
    private static int baseLocation = -1;
    private static int texLocation = -1;
    /**
     * Native staging buffer for the upload, sized in bytes (floats times 4); flush frees it and
     * allocates twice the needed size when it is too small.
     */
    private static ByteBuffer upload = MemoryUtil.memAlloc(INSTANCE_FLOATS * 4096 * 4);
    private static int lastInstances;
    private static int lastDraws;
    private static boolean loggedFirst;
    /**
     * Null until the first check, then caches whether the context reports OpenGL 3.1, which
     * glTexBuffer and glDrawArraysInstanced need.
     */
    private static Boolean gl31;
    /**
     * Cache of the body now being recorded for replay, or null when pieces are not kept.
     */
    private static EntityCache capture;

    /**
     * begin and flush both consult this, so if it turns false between them the kept replay data is
     * dropped.
     */
    public static boolean available() {
        return GfxConfig.crowdBatch && CrowdShaders.shader() != null && gl31() && !ShaderPackCompat.shaderPackActive();
    }

    /**
     * The warning is logged at most once, because the result is cached after the first call.
     */
    private static boolean gl31() {
        if (gl31 == null) {
            gl31 = GL.getCapabilities().OpenGL31;
            if (!gl31) AlviDor.LOGGER.warn("[толпа] нет OpenGL 3.1 ({}) — рисуем обычным путём", GL11.glGetString(GL11.GL_VERSION));
        }
        return gl31;
    }

    // ── повтор тела ──────────────────────────────────────────────────────
    //
    // Куски тела хранятся в координатах корня сущности, чтобы в следующий
    // раз повторить прошлую позу, не считая кости заново.
    public static final class EntityCache {
        /**
         * Same float layout as data, but the pose and normal matrices are relative to the body's
         * root; all three arrays start at 48 entries and keepLocal doubles them together.
         */
        float[] local = new float[INSTANCE_FLOATS * 48];
        CrowdMesh[] mesh = new CrowdMesh[48];
        RenderType[] type = new RenderType[48];
        int n;
        /**
         * Cleared by spoilCapture when any piece of the body went down the normal path; replay
         * refuses a cache whose flag is false.
         */
        boolean ok;
        /**
         * Time of the last full recording; the very negative start makes poseDue treat the cache
         * as stale on first use.
         */
        float time = -1e9f;
        /**
         * Caller-supplied value that must match on replay; a mismatch forces a full render.
         */
        int signature;
        /**
         * Packed light at recording time, compared per piece in replay to decide which pieces take
         * the new light.
         */
        int light;
    }

    /**
     * Inverse root pose and transposed root normal matrix, set in beginEntity and used by
     * keepLocal; N3 is scratch space.
     */
    private static final Matrix4f ROOT_INV = new Matrix4f();
    private static final Matrix3f ROOT_INV3 = new Matrix3f();
    private static final Matrix3f N3 = new Matrix3f();

    // ── кровь ────────────────────────────────────────────────────────────
    private static float bloodAmount;
    private static float bloodSeed;
    private static float bloodRgb;


    /**
     * The seed keeps its low 16 bits and is scaled into a float; the colour keeps 24 bits, which a
     * float holds exactly. part copies all three values into every piece it records.
     */
    public static void setBlood(float amount, int seed, int rgb) {
        bloodAmount = amount;
        bloodSeed = (seed & 0xFFFF) * 0.0137f;
        bloodRgb = rgb & 0xFFFFFF;
    }

    /**
     * Only the amount is reset; the seed and colour keep their last values.
     */
    public static void clearBlood() { bloodAmount = 0f; }

    // ── счётчики ─────────────────────────────────────────────────────────
    private static int frameIndex;
    /**
     * Replay statistics since the last replayLine call.
     */
    private static int replays;
    private static int fulls;
    private static int spoiled;

    /** Идёт ли сейчас проход мира. */
    private static boolean worldPass;
    /** Какие типы отрисовки сорвали запись тела и сколько раз. */
    private static final Map<String, Integer> SPOIL_WHY = new HashMap<>();

    /**
     * Returns the text between the first '[' and the first ':' when that colon comes after the
     * bracket, so "RenderType[entity_solid:...]" gives "entity_solid"; in any other case it
     * returns the whole string.
     */
    private static String name(RenderType t) {
        String s = t.toString();
        int open = s.indexOf('['), colon = s.indexOf(':');
        return open >= 0 && colon > open ? s.substring(open + 1, colon) : s;
    }

    /**
     * Reports the counters and the per-type spoil tally and then zeroes them, so each call covers
     * the time since the previous one.
     */
    public static String replayLine() {
        String r = String.format(Locale.ROOT,
                "повтор тел %d, полностью %d, запрещено %d %s", replays, fulls, spoiled, SPOIL_WHY);
        spoiled = fulls = replays = 0;
        SPOIL_WHY.clear();
        return r;
    }

    public static int frameIndex() { return frameIndex; }

    /**
     * Пора ли пересчитать позу, или можно взять прошлую. Счётчик кадров общий,
     * {@code id} разносит пересчёт разных тел по разным кадрам.
     */
    public static boolean poseDue(EntityCache c, int id, int every, float now, float maxStale) {
        // Due when there is no cache, every is 1 or less, the frame falls on this body's turn, the
        // cache is older than maxStale, or time went backwards. Example: every 3, id 1 and
        // frameIndex 5 give (5+1)%3 = 0, so the pose is due; at frameIndex 6 the result is 7%3 =
        // 1, so the old pose may be reused.
        return every <= 1 || c == null
                || (frameIndex + id) % every == 0 || now - c.time >= maxStale || now < c.time;
    }

    /** То же, что {@link #poseDue}, но для следующего кадра. */
    public static boolean poseDueNext(Object cache, int id, int every, float now) {
        // Uses frameIndex + 1 and a fixed staleness of 0.1; an argument that is not an EntityCache
        // counts as no cache, so the answer is true.
        EntityCache c = cache instanceof EntityCache ec ? ec : null;
        return every <= 1 || c == null
                || (frameIndex + 1 + id) % every == 0 || now - c.time >= 0.1f || now < c.time;
    }

    /**
     * Повторяет сохранённые куски тела в новой корневой позе. Подпись должна
     * совпасть с сохранённой.
     */
    public static boolean replay(EntityCache c, PoseStack.Pose root, int signature, int light) {
        // Refuses when not capturing, or when the cache is missing, spoiled, empty or has a
        // different signature; the caller then renders the body in full.
        if (!capturing || c == null || !c.ok || c.n == 0 || c.signature != signature) return false;
        replays++;
        // Each light value splits into its low and high 16-bit halves, matching what put stores at
        // offsets 29 and 30.
        float bl = light & 0xFFFF, sl = (light >> 16) & 0xFFFF;
        float cbl = c.light & 0xFFFF, csl = (c.light >> 16) & 0xFFFF;
        // The copy carries colour, light, bend and blood; then the pose is multiplied by the new
        // root pose and the normal matrix by the new root normal matrix. Only pieces whose stored
        // light equals the body's recorded light take the new light. Example: recorded at
        // 0x00F000F0 and replayed at 0x00A000A0, a piece holding 240 and 240 becomes 160 and 160.
        for (int k = 0; k < c.n; k++) {
            int src = k * INSTANCE_FLOATS;
            int o = record(c.mesh[k], c.type[k]);
            // Из координат корня обратно в координаты кадра.
            System.arraycopy(c.local, src, data, o, INSTANCE_FLOATS);
            TMP.set(c.local, src);
            root.m_252922_().mul(TMP, TMP);
            TMP.get(data, o);
            N3.set(c.local[src+16], c.local[src+17], c.local[src+18], c.local[src+19],
                   c.local[src+20], c.local[src+21], c.local[src+22], c.local[src+23], c.local[src+24]);
            root.m_252943_().mul(N3, N3);
            data[o+16]=N3.m00; data[o+17]=N3.m01; data[o+18]=N3.m02; data[o+19]=N3.m10;
            data[o+20]=N3.m11; data[o+21]=N3.m12; data[o+22]=N3.m20; data[o+23]=N3.m21; data[o+24]=N3.m22;
            // Свет подменяем только у кусков, записанных с общим светом тела.
            if (data[o+29] == cbl && data[o+30] == csl) { data[o+29] = bl; data[o+30] = sl; }
        }
        return true;
    }

    /**
     * Every call counts a full render while capturing, even when nothing is kept. Recording into c
     * starts only if c is given and keep is true; otherwise capture becomes null.
     */
    public static void beginEntity(EntityCache c, PoseStack.Pose root, float now, int signature, boolean keep, int light) {
        fulls += capturing ? 1 : 0;
        if (!capturing || c == null || !keep) { capture = null; return; }
        capture = c;
        c.n = 0; c.ok = true; c.time = now; c.signature = signature; c.light = light;
        // Inverting the root pose lets keepLocal store pieces relative to the root; replay later
        // multiplies by the new root pose to undo this.
        ROOT_INV.set(root.m_252922_()).invert();
        ROOT_INV3.set(root.m_252943_()).transpose();
    }

    /**
     * Must follow the body's pieces, or pieces of later entities would be appended to this cache.
     */
    public static void endEntity() { capture = null; }



    /**
     * Copies the piece just written at offset o into the current cache. It then replaces the pose
     * with ROOT_INV times the pose, and the normal matrix with the transposed root normal matrix
     * times it.
     */
    private static void keepLocal(int o, CrowdMesh mesh, RenderType type) {
        EntityCache c = capture;
        if (c == null) return;
        // When the cache is full, the three arrays double together so index n stays valid in all
        // of them.
        if (c.n == c.mesh.length) {
            c.mesh = Arrays.copyOf(c.mesh, c.n * 2);
            c.type = Arrays.copyOf(c.type, c.n * 2);
            c.local = Arrays.copyOf(c.local, c.n * 2 * INSTANCE_FLOATS);
        }
        int dst = c.n * INSTANCE_FLOATS;
        System.arraycopy(data, o, c.local, dst, INSTANCE_FLOATS);
        TMP.set(data, o);
        ROOT_INV.mul(TMP, TMP);
        TMP.get(c.local, dst);
        N3.set(data[o+16], data[o+17], data[o+18], data[o+19], data[o+20],
               data[o+21], data[o+22], data[o+23], data[o+24]);
        ROOT_INV3.mul(N3, N3);
        c.local[dst+16]=N3.m00; c.local[dst+17]=N3.m01; c.local[dst+18]=N3.m02;
        c.local[dst+19]=N3.m10; c.local[dst+20]=N3.m11; c.local[dst+21]=N3.m12;
        c.local[dst+22]=N3.m20; c.local[dst+23]=N3.m21; c.local[dst+24]=N3.m22;
        c.mesh[c.n] = mesh; c.type[c.n] = type;
        c.n++;
    }

    /**
     * Кусок пошёл обычным путём — запись этого тела для повтора больше не годится.
     */
    private static void spoilCapture() { spoilCapture(null); }

    /**
     * Marks the current cache unusable once; the counter and the per-type tally grow only on a
     * body's first spoil, and a null reason adds no tally entry.
     */
    private static void spoilCapture(RenderType why) {
        if (capture != null && capture.ok) {
            capture.ok = false;
            spoiled++;
            if (why != null) SPOIL_WHY.merge(name(why), 1, Integer::sum);
        }
    }

    // ── повтор в тени ────────────────────────────────────────────────────

    private static final IntOpenHashSet RENDERED = new IntOpenHashSet();   // этот проход мира
    /**
     * Entity ids wrapped during this world pass and during the previous one; beginWorld moves the
     * current set into LAST_RENDERED.
     */
    private static final IntOpenHashSet LAST_RENDERED = new IntOpenHashSet(); // прошлый проход мира

    /**
     * Opaque pieces kept from the last world pass, together with their meshes and types.
     */
    private static float[] replayData = new float[0];
    private static CrowdMesh[] replayMesh = new CrowdMesh[0];
    private static RenderType[] replayType = new RenderType[0];
    private static int replayCount;
    /**
     * Camera position and inverse view rotation of that world pass, used to re-project the kept
     * pieces.
     */
    private static double replayX, replayY, replayZ;
    private static final Matrix4f REPLAY_INV_ROT = new Matrix4f();
    private static final Matrix4f REPLAY_M = new Matrix4f();
    /**
     * Scratch matrix shared by replay, keepLocal and replayShadow; its content matters only within
     * a single loop step.
     */
    private static final Matrix4f TMP = new Matrix4f();

    public static boolean hasReplay() { return replayCount > 0 && available(); }

    /**
     * Unlike begin, this also advances the frame counter used by poseDue and marks the pass as a
     * world pass, whose opaque pieces flush keeps.
     */
    public static void beginWorld() {
        begin();
        frameIndex++;
        worldPass = capturing;
        LAST_RENDERED.clear();
        LAST_RENDERED.addAll(RENDERED);
        RENDERED.clear();
    }

    /** Рисовалась ли сущность в прошлом проходе мира. */
    public static boolean shadowCovered(Entity entity) {
        // True only when replay data exists and the entity was wrapped in the previous world pass.
        return replayCount > 0 && LAST_RENDERED.contains(entity.m_19879_());
    }

    /** Повторяет непрозрачные куски прошлого прохода мира под новым видом. */
    public static void replayShadow(Matrix4f view, Vec3 eye) {
        if (!capturing || replayCount == 0) return;
        // Переход от камеры прохода мира к текущему виду.
        REPLAY_M.set(view)
                .translate((float)(replayX - eye.f_82479_),
                           (float)(replayY - eye.f_82480_),
                           (float)(replayZ - eye.f_82481_))
                .mul(REPLAY_INV_ROT);
        // Each kept piece is recorded again with its pose multiplied by view, then by
        // translate(recorded camera minus eye), then by the recorded inverse view rotation; colour
        // and light stay as recorded.
        for (int i = 0; i < replayCount; i++) {
            int src = i * INSTANCE_FLOATS;
            int o = record(replayMesh[i], replayType[i]);
            System.arraycopy(replayData, src, data, o, INSTANCE_FLOATS);
            TMP.set(replayData, src);
            REPLAY_M.mul(TMP, TMP);
            TMP.get(data, o);
            // Нормали остаются как были.
        }
    }

    /**
     * Called from flush with the piece count of a world pass; it walks the pieces in recording
     * order, not sorted order.
     */
    private static void keepReplay(int n) {
        // All three arrays grow together to twice n, so the same count next time needs no new
        // allocation.
        if (replayData.length < n * INSTANCE_FLOATS) {
            replayData = new float[n * INSTANCE_FLOATS * 2];
            replayMesh = new CrowdMesh[n * 2];
            replayType = new RenderType[n * 2];
        }
        int k = 0;
        // Прозрачное в повтор не берём.
        for (int i = 0; i < n; i++) {
            RenderType t = TYPES.get(slotOf[i]);
            if (translucent(t)) continue;
            System.arraycopy(data, i * INSTANCE_FLOATS, replayData, k * INSTANCE_FLOATS, INSTANCE_FLOATS);
            replayMesh[k] = MESHES.get(meshOf[i]);
            replayType[k] = t;
            k++;
        }
        replayCount = k;
        // Камера и поворот вида, под которыми записаны куски.
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        replayX = cam.f_82479_; replayY = cam.f_82480_; replayZ = cam.f_82481_;
        REPLAY_INV_ROT.set(RenderSystem.getInverseViewRotationMatrix());
    }

    /**
     * Decides whether batching runs, checks the entity shader, empties the recorded pieces and
     * starts a new batch stamp through resetFrame.
     */
    public static void begin() {
        capturing = available();
        if (!capturing) return;
        ShaderInstance s = GameRenderer.m_172667_();
        ourEntityShaders = s != null && s.m_173348_("KcCamY") != null;
        count = 0;
        resetFrame();
    }

    public static boolean capturing() { return capturing; }

    /**
     * Returns the shared wrapper aimed at the given source when the entity is batched; a source
     * that is already the wrapper comes back unchanged, so the wrapper never falls back to itself.
     */
    public static MultiBufferSource wrap(MultiBufferSource source, Entity entity) {
        if (!capturing || Ui.guiEntity || source == BUFFERS || Minecraft.m_91087_().m_91314_(entity)) {
            return source;
        }
        // Своё тело от первого лица идёт обычным путём.
        if (entity instanceof LivingEntity le && FirstPersonBody.drawingOwnBody(le)) return source;
        // Ids are gathered only in a world pass, for shadowCovered.
        if (worldPass) RENDERED.add(entity.m_19879_());
        // BUFFERS is a single shared instance, so its fallback is whichever source was wrapped
        // last.
        BUFFERS.source = source;
        return BUFFERS;
    }

    /**
     * Same as wrap, without the entity checks and without adding to RENDERED.
     */
    public static MultiBufferSource wrapBlock(MultiBufferSource source) {
        if (!capturing || Ui.guiEntity || source == BUFFERS) {
            return source;
        }
        BUFFERS.source = source;
        return BUFFERS;
    }

    private static final CrowdBuffers BUFFERS = new CrowdBuffers();

    /**
     * Gives a CrowdConsumer for each batchable type and forwards any other type to the wrapped
     * source, which spoils the body's recording.
     */
    static final class CrowdBuffers implements MultiBufferSource {
        MultiBufferSource source;

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            if (modeOf(type) >= 0) {
                CrowdConsumer c = CONSUMERS.get(type);
                // One consumer per render type is created and reused across frames; its owner is
                // set on each request so fallbacks reach the current source.
                if (c == null) CONSUMERS.put(type, c = new CrowdConsumer(type));
                c.owner = this;
                return c;
            }
            spoilCapture(type);
            return source.m_6299_(type);
        }
    }

    /**
     * The batching methods read only this consumer's type; any vertex written to it goes to the
     * wrapped source instead.
     */
    public static final class CrowdConsumer implements VertexConsumer {
        final RenderType type;
        CrowdBuffers owner;
        private VertexConsumer target;

        CrowdConsumer(RenderType type) { this.type = type; }

        // Вершины пошли поштучно — отдаём их обычному буферу.
        private VertexConsumer start() {
            spoilCapture(type);
            // Each start fetches a fresh target from the source, and the body can no longer be
            // replayed.
            target = owner.source.m_6299_(type);
            return target;
        }

        /**
         * Calls after a start reuse its target; a call that comes before any start makes one.
         */
        private VertexConsumer t() { return target != null ? target : start(); }

        /**
         * The position call and the full vertex call below always go through start, not t.
         */
        @Override public VertexConsumer m_5483_(double x, double y, double z) { return start().m_5483_(x, y, z); }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return t().m_6122_(r, g, b, a); }
        @Override public VertexConsumer m_7421_(float u, float v) { return t().m_7421_(u, v); }
        @Override public VertexConsumer m_7122_(int u, int v) { return t().m_7122_(u, v); }
        @Override public VertexConsumer m_7120_(int u, int v) { return t().m_7120_(u, v); }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { return t().m_5601_(x, y, z); }
        @Override public void m_5752_() { t().m_5752_(); }
        @Override public void m_7404_(int r, int g, int b, int a) { t().m_7404_(r, g, b, a); }
        @Override public void m_141991_() { t().m_141991_(); }

        @Override
        public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v, int overlay, int light, float nx, float ny, float nz) {
            start().m_5954_(x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz);
        }
    }

    /** -1 — уходит обычным путём. */
    static int modeOf(RenderType type) {
        // Each type is classified once and the result cached; the shader check runs on every call
        // because begin can change ourEntityShaders.
        Integer m = MODES.get(type);
        if (m == null) MODES.put(type, m = classify(type));
        if (m < 0) return -1;
        // Без наших шейдеров сущностей обычные режимы идут обычным путём.
        return m <= MODE_ENTITY_SOLID && !ourEntityShaders ? -1 : m;
    }

    private static int classify(RenderType type) {
        // Only quad types with this one vertex format are batched; the name match then picks the
        // mode.
        if (type.m_173186_() != VertexFormat.Mode.QUADS
                || type.m_110508_() != DefaultVertexFormat.f_85812_) return -1;
        String s = type.toString();
        int open = s.indexOf('['), colon = s.indexOf(':');
        String name = open >= 0 && colon > open ? s.substring(open + 1, colon) : s;
        return switch (name) {
            case "entity_cutout", "entity_cutout_no_cull", "entity_cutout_no_cull_z_offset",
                    "entity_translucent" -> MODE_ENTITY;
            case "entity_solid" -> MODE_ENTITY_SOLID;
            case "armor_cutout_no_cull" -> MODE_ARMOR;
            case "item_entity_translucent_cull", "entity_translucent_cull" -> MODE_ITEM;
            default -> -1;
        };
    }

    private static final Map<RenderType, Boolean> TRANSLUCENT = new IdentityHashMap<>();

    private static boolean translucent(RenderType type) {
        Boolean t = TRANSLUCENT.get(type);
        // A type counts as translucent when its string contains "translucent"; the result is
        // cached by identity until resources reload.
        if (t == null) TRANSLUCENT.put(type, t = type.toString().contains("translucent"));
        return t;
    }

    // ── запись кусков ─────────────────────────────────────────────────────

    public static boolean part(ModelPart part, List<ModelPart.Cube> cubes,
                               float[] bend, PoseStack.Pose pose, CrowdConsumer consumer,
                               int light, int overlay, float r, float g, float b, float a) {
        // Returns false when no mesh can be built, so the caller draws the part normally.
        // Otherwise it writes pose, normal matrix, colour, light, overlay, bend and blood, and
        // copies the piece into the body cache if one is being kept.
        CrowdMesh mesh = CrowdMesh.ofPart(part, cubes);
        if (mesh == null) return false;           // нет сетки — уходит обычным путём

        int o = record(mesh, consumer.type);
        put(o, pose.m_252922_(), pose.m_252943_(), r, g, b, a, light, overlay);
        // Without a bend, the four values are 0, 0, 0 and 1.
        if (bend != null) {
            data[o + 33] = bend[0]; data[o + 34] = bend[1];
            data[o + 35] = bend[2]; data[o + 36] = bend[3];
        } else {
            data[o + 33] = 0f; data[o + 34] = 0f; data[o + 35] = 0f; data[o + 36] = 1f;
        }
        data[o + 37] = bloodAmount;
        data[o + 38] = bloodSeed;
        data[o + 39] = bloodRgb;
        keepLocal(o, mesh, consumer.type);
        return true;
    }

    public static boolean item(BakedModel model, ItemStack stack, PoseStack.Pose pose,
                               CrowdConsumer consumer, int light, int overlay) {
        // Like part, but with white colour, no bend and zero blood.
        CrowdMesh mesh = CrowdMesh.ofItem(model, stack);
        if (mesh == null) return false;

        int o = record(mesh, consumer.type);
        put(o, pose.m_252922_(), pose.m_252943_(), 1f, 1f, 1f, 1f, light, overlay);
        data[o + 33] = 0f; data[o + 34] = 0f; data[o + 35] = 0f; data[o + 36] = 1f;
        // Кровь на предметы не ложится.
        data[o + 37] = 0f; data[o + 38] = 0f; data[o + 39] = 0f;
        keepLocal(o, mesh, consumer.type);
        return true;
    }

    public static boolean quads(Object owner, float[] quads, int count, int stride,
                                PoseStack.Pose pose, CrowdConsumer consumer,
                                int light, int overlay, float r, float g, float b, float a) {
        // The mesh comes from raw quad data; colour comes from the call, with no bend and no
        // blood.
        CrowdMesh mesh = CrowdMesh.ofQuads(owner, quads, count, stride);
        if (mesh == null) return false;

        int o = record(mesh, consumer.type);
        put(o, pose.m_252922_(), pose.m_252943_(), r, g, b, a, light, overlay);
        data[o + 33] = 0f; data[o + 34] = 0f; data[o + 35] = 0f; data[o + 36] = 1f;
        data[o + 37] = 0f; data[o + 38] = 0f; data[o + 39] = 0f;
        keepLocal(o, mesh, consumer.type);
        return true;
    }

    // ── запись ────────────────────────────────────────────────────────────

    private static int record(CrowdMesh mesh, RenderType type) {
        // Appends a piece and returns its offset in data, count times INSTANCE_FLOATS; the fourth
        // piece (count 3) gets offset 3 times INSTANCE_FLOATS.
        if (count == meshOf.length) {
            int n = count * 2;
            data = Arrays.copyOf(data, n * INSTANCE_FLOATS);
            meshOf = Arrays.copyOf(meshOf, n);
            slotOf = Arrays.copyOf(slotOf, n);
            order = Arrays.copyOf(order, n);
        }
        // A mesh gets a slot in MESHES the first time it is used in the current batch; the new
        // stamp from resetFrame makes the next frame assign slots afresh.
        if (mesh.batch != batchStamp) {
            mesh.batch = batchStamp;
            mesh.slot = MESHES.size();
            MESHES.add(mesh);
        }
        // Render types get slots the same way, through TYPE_SLOT.
        Integer ti = TYPE_SLOT.get(type);
        if (ti == null) {
            ti = TYPES.size();
            TYPES.add(type);
            TYPE_SLOT.put(type, ti);
        }
        meshOf[count] = mesh.slot;
        slotOf[count] = ti;
        return count++ * INSTANCE_FLOATS;
    }

    /**
     * Layout of one piece: 0 to 15 hold the 4x4 pose, 16 to 24 the 3x3 normal matrix, 25 to 28 the
     * colour, 29 to 32 the light and overlay halves; callers fill 33 to 36 with bend and 37 to 39
     * with blood.
     */
    private static void put(int o, Matrix4f pose, Matrix3f normal, float r, float g, float b, float a, int light, int overlay) {
        float[] d = data;
        d[o]      = pose.m00(); d[o + 1]  = pose.m01(); d[o + 2]  = pose.m02(); d[o + 3]  = pose.m03();
        d[o + 4]  = pose.m10(); d[o + 5]  = pose.m11(); d[o + 6]  = pose.m12(); d[o + 7]  = pose.m13();
        d[o + 8]  = pose.m20(); d[o + 9]  = pose.m21(); d[o + 10] = pose.m22(); d[o + 11] = pose.m23();
        d[o + 12] = pose.m30(); d[o + 13] = pose.m31(); d[o + 14] = pose.m32(); d[o + 15] = pose.m33();
        d[o + 16] = normal.m00(); d[o + 17] = normal.m01(); d[o + 18] = normal.m02();
        d[o + 19] = normal.m10(); d[o + 20] = normal.m11(); d[o + 21] = normal.m12();
        d[o + 22] = normal.m20(); d[o + 23] = normal.m21(); d[o + 24] = normal.m22();
        d[o + 25] = r; d[o + 26] = g; d[o + 27] = b; d[o + 28] = a;
        // Light and overlay are each split into two 16-bit halves stored as floats; light
        // 0x00F000F0 becomes 240 and 240.
        d[o + 29] = light & 0xFFFF;
        d[o + 30] = (light >> 16) & 0xFFFF;
        d[o + 31] = overlay & 0xFFFF;
        d[o + 32] = (overlay >> 16) & 0xFFFF;
    }

    // ── сброс ─────────────────────────────────────────────────────────────

    public static void flush() {
        // Clearing capturing first stops further recording; every exit from here ends in
        // resetFrame.
        if (!capturing) return;
        capturing = false;

        int n = count;
        count = 0;
        // Replay data is taken from the unsorted pieces before drawing.
        if (worldPass) { worldPass = false; keepReplay(n); }
        lastInstances = n;
        lastDraws = 0;
        // Each early return still calls resetFrame, so the next pass starts with empty type and
        // mesh slots.
        if (n == 0) { resetFrame(); return; }

        ShaderInstance shader = CrowdShaders.shader();
        if (shader == null) { resetFrame(); return; }

        if (!available()) replayCount = 0;

        // Ключ сортировки: прозрачность, тип, сетка, исходный индекс.
        for (int i = 0; i < n; i++) {
            RenderType t = TYPES.get(slotOf[i]);
            // Key layout from high to low: a translucent flag at bit 62, the type slot from bit
            // 42, the mesh slot from bit 21, and the recording index in the low 21 bits. Opaque
            // type slot 2, mesh slot 5 and index 9 give (2<<42)|(5<<21)|9, and every translucent
            // key is larger than every opaque one. The packing needs fewer than 2^21 pieces and
            // meshes and fewer than 2^20 types.
            long tl = (translucent(t) ? 1L << 20 : 0L) | slotOf[i];
            order[i] = (tl << 42) | ((long) meshOf[i] << 21) | i;
        }
        Arrays.sort(order, 0, n);   // прозрачное рисуется последним

        // Pieces are copied in sorted order, so each draw's instances sit next to each other in
        // the upload.
        int bytes = n * INSTANCE_FLOATS * 4;
        if (upload.capacity() < bytes) {
            MemoryUtil.memFree(upload);
            upload = MemoryUtil.memAlloc(bytes * 2);
        }
        upload.clear();
        FloatBuffer fb = upload.asFloatBuffer();
        for (int k = 0; k < n; k++) {
            fb.put(data, index(k) * INSTANCE_FLOATS, INSTANCE_FLOATS);
        }
        upload.limit(bytes);

        // Created with no setup; later, setup attaches the instance buffer to the texture.
        if (vao < 0) {
            vao = GL30.glGenVertexArrays();
            instanceVbo = GL15.glGenBuffers();
            instanceTex = GL11.glGenTextures();
        }
        // Without the shared mesh vertex pool, nothing can be drawn this frame.
        if (CrowdMesh.pool() < 0) { resetFrame(); return; }

        // The sorted instance floats go into a buffer object that setup exposes as an RGBA32F
        // texture buffer.
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, instanceVbo);
        GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, upload, GL15.GL_STREAM_DRAW);
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, 0);

        // Vertex attributes read the mesh pool with a stride of 20 floats (80 bytes), at the
        // offsets listed in CrowdLayout.ATTRS.
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, CrowdMesh.pool());
        int vstride = 20 * 4;
        for (int a = 0; a < CrowdLayout.ATTRS.length; a++) {
            CrowdLayout.Attr at = CrowdLayout.ATTRS[a];
            GL20.glEnableVertexAttribArray(a);
            GL20.glVertexAttribPointer(a, at.size(), GL11.GL_FLOAT, false, vstride, at.offset() * 4L);
        }

        RenderType current = null;
        // Each run of consecutive sorted pieces with the same type slot and mesh slot becomes one
        // instanced draw. Shader state is rebuilt only when the type changes, after the previous
        // type and shader are cleared.
        for (int from = 0; from < n; ) {
            int first = index(from);
            int slot = slotOf[first];
            int mesh = meshOf[first];
            int to = from + 1;
            while (to < n && slotOf[index(to)] == slot && meshOf[index(to)] == mesh) to++;

            RenderType type = TYPES.get(slot);
            if (type != current) {
                if (current != null) { shader.m_173362_(); current.m_110188_(); }
                type.m_110185_();
                setup(shader, modeOf(type));
                current = type;
            }
            // from is the run's position in the sorted upload, which draw sends as CrowdBase.
            draw(shader, MESHES.get(mesh), from, to - from);
            from = to;
        }
        // Clears the last type's state, then unbinds the attributes, vertex array, array buffer
        // and the texture buffer on unit 15, leaving unit 0 active.
        if (current != null) { shader.m_173362_(); current.m_110188_(); }

        for (int a = 0; a < CrowdLayout.ATTRS.length; a++) GL20.glDisableVertexAttribArray(a);
        VertexBuffer.m_85931_();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE15);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
        RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);

        if (!loggedFirst) {
            loggedFirst = true;
            AlviDor.LOGGER.warn("[толпа] пачки работают: {} кусков, {} отрисовок, сеток {}",
                    n, lastDraws, CrowdMesh.count());
        }
        resetFrame();
    }

    /**
     * Recording index of the k-th piece after sorting, taken from the low 21 bits of its key.
     */
    private static int index(int sorted) { return (int) (order[sorted] & 0x1FFFFF); }

    /**
     * Starts at 1; a mesh whose stamp differs has no slot in MESHES for the current batch.
     */
    private static int batchStamp = 1;

    /**
     * Drops the frame-local slots; the new stamp makes record register meshes again.
     */
    private static void resetFrame() {
        batchStamp++;
        TYPES.clear();
        TYPE_SLOT.clear();
        MESHES.clear();
    }

    // ── шейдер ────────────────────────────────────────────────────────────

    private static void setup(ShaderInstance shader, int mode) {
        // Copies the game's current textures, matrices, colour, fog and lights into the crowd
        // shader and sets the mode. It then applies the shader before binding the instance texture
        // buffer on unit 15 and switching back to unit 0.
        for (int i = 0; i < 12; i++) {
            shader.m_173350_("Sampler" + i, RenderSystem.getShaderTexture(i));
        }
        if (shader.f_173308_ != null) shader.f_173308_.m_5679_(RenderSystem.getModelViewMatrix());
        if (shader.f_173309_ != null) shader.f_173309_.m_5679_(RenderSystem.getProjectionMatrix());
        if (shader.f_200956_ != null) shader.f_200956_.m_200759_(RenderSystem.getInverseViewRotationMatrix());
        if (shader.f_173312_ != null) shader.f_173312_.m_5941_(RenderSystem.getShaderColor());
        if (shader.f_173315_ != null) shader.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
        if (shader.f_173316_ != null) shader.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
        if (shader.f_173317_ != null) shader.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
        if (shader.f_202432_ != null) shader.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
        shader.m_173356_("CrowdMode").m_142617_(mode);
        RenderSystem.setupShaderLights(shader);

        shader.m_173363_();

        RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE15);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, instanceTex);
        GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, instanceVbo);
        RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);

        // Uniform locations are looked up only when the program changes.
        if (baseProgram != shader.m_108943_()) {
            baseProgram = shader.m_108943_();
            baseLocation = GL20.glGetUniformLocation(baseProgram, "CrowdBase");
            texLocation = GL20.glGetUniformLocation(baseProgram, "CrowdInstances");
        }
        GL20.glUniform1i(texLocation, INSTANCE_UNIT);
    }

    /**
     * Draws the mesh's vertex range as triangles, instances times, with CrowdBase set to the run's
     * first sorted piece; each call is counted for line().
     */
    private static void draw(ShaderInstance shader, CrowdMesh mesh, int first, int instances) {
        GL20.glUniform1i(baseLocation, first);
        GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, mesh.first, mesh.vertices, instances);
        lastDraws++;
    }

    public static String line() {
        return String.format(Locale.ROOT, "толпа: %s, кусков %d, отрисовок %d, сеток %d",
                available() ? "пачками" : "обычным путём", lastInstances, lastDraws, CrowdMesh.count());
    }

    /**
     * Clears the item meshes and the caches keyed by render type, so types are classified again
     * and consumers are created anew.
     */
    public static void onResourcesReloaded() {
        CrowdMesh.clearItems();
        MODES.clear();
        TRANSLUCENT.clear();
        CONSUMERS.clear();
    }
}

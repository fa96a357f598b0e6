/*
 * Batches humanoid bodies, their armor and items into instanced draws with one shared skeleton
 * buffer per frame. submit computes each body's bone matrices into a growing float array and
 * queues one instance record per body, and one per armor layer, under a Group of mesh, texture and
 * bone range. The frame is bracketed by beginWorldPass and endWorldPass, since ready refuses
 * outside that pass. flush uploads every queued matrix once as a float texture buffer, then draws
 * each group with glDrawElementsInstanced in chunks of at most MAX_BATCH. Any exception while
 * uploading or drawing sets failed, after which ready returns false and callers fall back to
 * vanilla rendering.
 */
package com.alvidor.client.render.mist;

import com.alvidor.AlviDor;
import com.alvidor.client.layer.ArmorTexture;
import com.alvidor.client.layer.LeatherArmor;
import com.alvidor.client.lod.CrowdDetail;
import com.alvidor.client.lod.LodBudget;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.factions.FactionId;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

/**
 * Туман — инстансная отрисовка толпы гуманоидов.
 *
 * <p>Матрицы костей всех тел кадра уходят одним буфером в текстуру, а каждая
 * группа (меш + текстура + диапазон костей) рисуется одним вызовом
 * {@code glDrawElementsInstanced}.
 */
public final class MistRenderer {

    private MistRenderer() {}

    /** Инстансов за один вызов отрисовки. */
    private static final int MAX_BATCH = 2048;

    /** После сбоя туман больше не пробует, рисует ваниль. */
    private static boolean failed;

    // ---- видеокарта (создаётся один раз) -------------------

    /** Буфер данных экземпляров. */
    private static int instanceVbo;
    /** Буфер матриц костей, виден шейдеру через текстуру-буфер. */
    private static int boneVbo;
    /**
     * Texture-buffer object that exposes boneVbo to the shader as RGBA32F texels, so one 4x4
     * matrix occupies four texels.
     */
    private static int boneTexture;
    /**
     * Off-heap copy of boneScratch for upload; reallocated in flushInner only when the frame needs
     * more than its capacity.
     */
    private static FloatBuffer boneData;
    /** Матрицы костей за кадр, по 16 чисел на матрицу. */
    private static float[] boneScratch = new float[16 * 384];
    /** Сколько матриц набрано в кадре. */
    private static int boneCount;
    /** Текстурный юнит матриц костей. */
    private static final int BONE_TEX_UNIT = 3;
    /**
     * Program id whose BoneTex location is cached in boneTexUniform; -1 forces a lookup on the
     * first draw.
     */
    private static int boneTexProgram = -1;
    private static int boneTexUniform = -1;
    /**
     * Off-heap staging buffer for one chunk of instance records; its null state is what makes
     * ready call init.
     */
    private static FloatBuffer instanceData;

    // ---- Очередь -----------------------------------------------------------

    private static final int FLOATS_PER_INSTANCE = MistLayout.instanceFloats();

    /** Данные экземпляров одной группы. */
    private static final class Batch {
        /**
         * Starts with room for 64 instances and doubles on demand; the array is kept across frames
         * and only count is reset.
         */
        float[] data = new float[FLOATS_PER_INSTANCE * 64];
        int count;

        /**
         * Appends one instance record; len is at most FLOATS_PER_INSTANCE, so a single doubling
         * always makes enough room.
         */
        void add(float[] src, int len) {
            // Example: with 64 records stored, adding the 65th doubles the array to room for 128
            // before copying.
            if ((count + 1) * FLOATS_PER_INSTANCE > data.length) {
                float[] bigger = new float[data.length * 2];
                System.arraycopy(data, 0, bigger, 0, data.length);
                data = bigger;
            }
            // Records are packed at a fixed stride of FLOATS_PER_INSTANCE, which lets flushInner
            // copy a chunk with one offset and length.
            System.arraycopy(src, 0, data, count * FLOATS_PER_INSTANCE, len);
            count++;
        }

        void clear() { count = 0; }
    }

    /**
     * Группа отправки. Одинаковый меш+текстура+диапазон костей = одна очередь =
     * один вызов.
     */
    private record Group(int mesh, ResourceLocation texture,
                         int fromBone, int toBone) {}

    /** Кэш групп по числовому ключу; при совпадении ключа у разных групп запись заменяется. */
    private static final Map<Long, Group> GROUP_KEYS = new HashMap<>();

    /**
     * Returns a shared Group for these four values so the QUEUE lookup on the hot path reuses one
     * record instance instead of allocating a new one per call.
     */
    private static Group group(int mesh, ResourceLocation texture,
                               int fromBone, int toBone) {
        // Mesh, texture hash and bone range are packed into one long with shifts and XOR;
        // different groups can produce the same key, which is why the fields are compared below.
        long id = ((long) mesh << 40) ^ ((long) texture.hashCode() << 8)
                ^ (fromBone << 4) ^ toBone;
        // A hit only counts when every field matches; otherwise the entry for this key is
        // overwritten with the new group.
        Group g = GROUP_KEYS.get(id);
        if (g == null || g.mesh() != mesh || !g.texture().equals(texture)
                || g.fromBone() != fromBone || g.toBone() != toBone) {
            g = new Group(mesh, texture, fromBone, toBone);
            GROUP_KEYS.put(id, g);
        }
        return g;
    }

    /**
     * One batch per distinct group; its size is the number of groups seen so far, and batches are
     * emptied, not removed, between frames.
     */
    private static final Map<Group, Batch> QUEUE = new HashMap<>();
    /**
     * Shared record buffer filled by submit, submitItem and armorPiece; armor records reuse the
     * base matrix and light that submit wrote into it.
     */
    private static final float[] SCRATCH = new float[FLOATS_PER_INSTANCE];

    /**
     * Mesh id is the index into MESHES and into VAO_LIST; addMesh appends to both together so the
     * two lists stay aligned.
     */
    private static final List<MobMesh> MESHES = new ArrayList<>();
    private static final List<Integer> VAO_LIST = new ArrayList<>();
    /**
     * Caches the mesh id per model class, including -1 for classes whose capture threw, so capture
     * is tried once per class.
     */
    private static final Map<Class<?>, Integer> MESH_BY_MODEL = new HashMap<>();
    /**
     * Same per-class cache for armor models, kept apart because an armor mesh is captured against
     * the body model's shape.
     */
    private static final Map<Class<?>, Integer> ARMOR_MESH_BY_MODEL = new HashMap<>();

    /** Сколько тел ушло на видеокарту за прошлый кадр. */
    private static int drawnLastFrame;
    /** Сколько вызовов отрисовки ушло за прошлый кадр — одно на очередь. */
    private static int drawCallsLastFrame;
    /** Сколько матриц скелета залито за прошлый кадр. */
    private static int bonesLastFrame;
    /**
     * Wall-clock time of the last probe frame, in milliseconds.
     */
    private static long lastGlCheck;
    /** Раз в пять секунд включаем добавочные проверки. */
    private static boolean probeFrame;
    /** Сколько за кадр ушло на позы. */
    private static long poseNanos;
    /**
     * Pose time of the previous frame, copied from poseNanos in flush and shown by report.
     */
    private static long poseNanosLast;

    /** Сколько тел нарисовал туман в прошлом кадре. */
    public static int drawnLastFrame() { return drawnLastFrame; }
    /** Сколько вызовов отрисовки ушло за прошлый кадр. */
    public static int drawCallsLastFrame() { return drawCallsLastFrame; }

    /** Строка для оверлея бюджета. */
    public static String report() {
        // Locale.ROOT keeps the decimal point fixed regardless of the user's locale; nanoseconds
        // are divided by 1e6 to give milliseconds.
        return String.format(Locale.ROOT,
                "MIST: тел %d, вызовов %d, матриц %d, подготовка %.1f мс",
                drawnLastFrame, drawCallsLastFrame, bonesLastFrame, poseNanosLast / 1.0e6);
    }

    /** Начало замера времени поз. */
    public static long beginPose() { return System.nanoTime(); }

    /** Закрывает начатое {@link #beginPose()}. */
    public static void endPose(long t0) { poseNanos += System.nanoTime() - t0; }

    // ---- Этап отладки ------------------

    /** Этапы включения тумана, для поиска места сбоя. */
    public enum Stage {
        /** Туман выключен, рисует ваниль. */
        OFF,
        /** Только тела. */
        BODIES,
        /** Тела и броня. */
        ARMOR,
        /** Тела, броня и предметы. */
        FULL,
        /** Всё собирается, но ничего не отправляется на видеокарту. */
        DRY,
        /** Один экземпляр на вызов отрисовки. */
        ONE,
        /** Кости без локальных поз: каждой кости — матрица тела. */
        REST,
        /** Всё, кроме самого вызова отрисовки. */
        BLANK
    }

    /**
     * FULL is the default, so bodies, armor and items are all drawn by this path unless a debug
     * stage is chosen.
     */
    private static Stage stage = Stage.FULL;

    public static Stage stage() { return stage; }

    /** Смена этапа сбрасывает очередь. */
    public static void stage(Stage next) {
        // Queued instances and bone matrices are dropped so nothing collected under the previous
        // stage is drawn under the new one.
        stage = next;
        clearQueue();
        boneCount = 0;
    }

    /** Рисует ли туман броню сам. */
    public static boolean armorOn() { return stage == Stage.ARMOR || stage == Stage.FULL || stage == Stage.DRY; }

    /** Рисует ли туман предметы сам; иначе их рисует ваниль. */
    public static boolean itemsOn() { return stage == Stage.FULL || stage == Stage.DRY; }

    // ---- Проход мира -----------------------------------------

    /** Туман работает только внутри прохода мира. */
    private static boolean worldPass;

    /**
     * ready refuses to work outside this pass, so submits made at other times fall back to
     * vanilla.
     */
    public static void beginWorldPass() { worldPass = true; }

    public static void endWorldPass() {
        worldPass = false;
    }

    public static boolean inWorldPass() { return worldPass; }

    /**
     * Готов ли туман. Если шейдера нет или был сбой, тела рисует ваниль.
     */
    public static boolean ready() {
        // The cheap checks come first so init is never attempted after a failure, with the stage
        // OFF, or outside the world pass.
        if (failed || stage == Stage.OFF || !worldPass) return false;
        // Lazy one-time GPU setup on the first ready call inside a world pass; init sets failed if
        // it throws.
        if (instanceData == null) init();
        return !failed && MistShaders.shader() != null;
    }

    /**
     * Queues one body: returns false, leaving nothing queued, when the path is not ready or the
     * model has no mesh, so the caller can draw it the vanilla way.
     */
    public static boolean submit(LivingEntity entity, HumanoidModel<?> model,
                                 HumanoidModel<?> armorModel, Matrix4f bodyMatrix,
                                 ResourceLocation texture,
                                 int light, boolean posed, float nowSeconds) {
        if (!ready()) return false;
        int meshId = meshFor(model);
        if (meshId < 0) return false;

        // Локальные позы костей кэшируются и пересчитываются только когда тело позировано.
        int base = boneCount;
        // Poses are keyed by what entity.m_19879_() returns; marking the key in SEEN keeps its
        // cached pose alive through the next flush.
        float[] local = LOCAL_CACHE.get(entity.m_19879_());
        SEEN.add(entity.m_19879_());
        // A body without a cached pose is always posed, even if the caller passed posed as false,
        // so local is never null after this block.
        if (posed || local == null) {
            if (local == null) {
                local = new float[MobMesh.BONES * 16];
                LOCAL_CACHE.put(entity.m_19879_(), local);
            }
            storeLocal(local, MobMesh.BONE_HEAD, model.f_102808_);
            storeLocal(local, MobMesh.BONE_BODY, model.f_102810_);
            storeLocal(local, MobMesh.BONE_RIGHT_ARM, model.f_102811_);
            storeLocal(local, MobMesh.BONE_LEFT_ARM, model.f_102812_);
            storeLocal(local, MobMesh.BONE_RIGHT_LEG, model.f_102813_);
            storeLocal(local, MobMesh.BONE_LEFT_LEG, model.f_102814_);
            LOCAL_AT.put(entity.m_19879_(), nowSeconds);
        }
        // Every body appends all its bone matrices, cached or fresh, combined with this frame's
        // body matrix; base is the index of the first one.
        for (int b = 0; b < MobMesh.BONES; b++) writeBone(bodyMatrix, local, b);

        // первая матрица, свет, цвет
        SCRATCH[0] = base;
        // The packed light value is split into its low and high 16-bit halves, each scaled by
        // 1/65536; for example 0x00F000F0 gives 240/65536 for both.
        SCRATCH[1] = (light & 0xFFFF) / 65536f;
        SCRATCH[2] = ((light >> 16) & 0xFFFF) / 65536f;
        SCRATCH[3] = SCRATCH[4] = SCRATCH[5] = SCRATCH[6] = 1f; // белый цвет

        // The body is drawn as the whole range from the head bone to the left-leg bone of its
        // mesh.
        batch(group(meshId, texture, MobMesh.BONE_HEAD, MobMesh.BONE_LEFT_LEG)).add(SCRATCH, FLOATS_PER_INSTANCE);

        // Armor is queued after the body record so armorPiece inherits the base index and light
        // still in SCRATCH.
        if (armorModel != null && armorOn()) {
            submitArmor(entity, armorModel, model);
        }
        return true;
    }

    /** Рабочая матрица для локальных поз костей. */
    private static final Matrix4f LOCAL = new Matrix4f();

    /** Локальные позы костей по id сущности, 6 матриц на тело. */
    private static final Map<Integer, float[]> LOCAL_CACHE =
            new HashMap<>();
    /** Когда тело последний раз позировалось. */
    private static final Map<Integer, Float> LOCAL_AT =
            new HashMap<>();
    /** Тела, отправленные с прошлой отрисовки. */
    private static final Set<Integer> SEEN = new HashSet<>();

    /**
     * Надо ли заново позировать тело, или ещё годится закэшированная поза.
     */
    public static boolean needsPose(int entityId, double distSq, float nowSeconds) {
        // The hold time depends on squared distance and on how many bodies were rendered last
        // frame.
        float hold = CrowdDetail.poseIntervalSeconds(distSq,
                LodBudget.renderedLastFrame());
        // A hold of zero or less means the pose is refreshed every frame.
        if (hold <= 0f) return true;
        Float at = LOCAL_AT.get(entityId);
        // Example: hold 0.25 s and last posed at 10.0 s; at 10.2 it returns false, at 10.3 true. A
        // missing cache entry always asks for a fresh pose.
        return at == null || nowSeconds - at >= hold
                || !LOCAL_CACHE.containsKey(entityId);
    }

    /** Закешировать локальную позу кости. */
    private static void storeLocal(float[] out, int bone, ModelPart part) {
        // Uses the shared LOCAL matrix, so this must not run while writeBone is using it.
        LOCAL.identity();
        // The part's position values are divided by 16 before translating.
        LOCAL.translate(part.f_104200_ / 16f, part.f_104201_ / 16f, part.f_104202_ / 16f);
        // Rotations are applied in Z, Y, X order, skipping any zero angle; the order matters
        // because matrix rotations do not commute.
        if (part.f_104205_ != 0f) LOCAL.rotateZ(part.f_104205_);
        if (part.f_104204_ != 0f) LOCAL.rotateY(part.f_104204_);
        if (part.f_104203_ != 0f) LOCAL.rotateX(part.f_104203_);
        // Scaling is skipped when all three factors are exactly 1.
        if (part.f_233553_ != 1f || part.f_233554_ != 1f || part.f_233555_ != 1f) {
            LOCAL.scale(part.f_233553_, part.f_233554_, part.f_233555_);
        }
        // Each bone occupies 16 floats, so bone b is written at offset b * 16.
        LOCAL.get(out, bone * 16);
    }

    /**
     * Матрица кости в буфер. На этапе REST — просто матрица тела.
     */
    private static void writeBone(Matrix4f body, float[] local, int bone) {
        // REST pushes the body matrix unchanged for every bone, which isolates faults in the local
        // poses.
        if (stage == Stage.REST) {
            pushMatrix(body);
        } else {
            // Body matrix times local pose, so the local pose is applied first in the body's
            // space.
            LOCAL.set(local, bone * 16);
            BONE.set(body).mul(LOCAL);
            pushMatrix(BONE);
        }
    }

    /** Рабочая матрица для итоговой кости. */
    private static final Matrix4f BONE = new Matrix4f();

    /**
     * Уложить готовую матрицу в буфер костей, увеличивая его при нужде.
     *
     * @return индекс матрицы в буфере
     */
    static int pushMatrix(Matrix4f m) {
        // The returned index is what instance records and submitItem use as their matrix address.
        int index = boneCount;
        int o = boneCount * 16;
        // Grows by doubling from 384 matrices, preserving earlier matrices so indices already
        // handed out stay valid.
        if (o + 16 > boneScratch.length) {
            float[] bigger = new float[boneScratch.length * 2];
            System.arraycopy(boneScratch, 0, bigger, 0, boneScratch.length);
            boneScratch = bigger;
        }
        m.get(boneScratch, o);
        boneCount++;
        return index;
    }

    /** Предмет на одной матрице из буфера костей. */
    static void submitItem(int mesh, ResourceLocation texture,
                           int matrixIndex, int light) {
        // Unlike a body record, index 0 here is the exact matrix to use rather than the first of a
        // bone range.
        SCRATCH[0] = matrixIndex;
        SCRATCH[1] = (light & 0xFFFF) / 65536f;
        SCRATCH[2] = ((light >> 16) & 0xFFFF) / 65536f;
        SCRATCH[3] = SCRATCH[4] = SCRATCH[5] = SCRATCH[6] = 1f;
        // Items use bone range 0 to 0, so they share a group only with other items of the same
        // mesh and texture.
        batch(group(mesh, texture, 0, 0)).add(SCRATCH, FLOATS_PER_INSTANCE);
    }

    /** Закэшированная локальная поза кости тела. */
    static boolean boneLocal(int entityId, int bone, Matrix4f out) {
        // Returns false when no pose is cached for this key, for example before its first submit
        // or after flush dropped it.
        float[] local = LOCAL_CACHE.get(entityId);
        if (local == null) return false;
        out.set(local, bone * 16);
        return true;
    }

    /**
     * Creates an empty batch the first time a group is seen; later frames reuse it.
     */
    private static Batch batch(Group g) {
        return QUEUE.computeIfAbsent(g, k -> new Batch());
    }

    /**
     * Меш брони по форме тела. Неудача запоминается навсегда.
     */
    private static int meshForArmor(HumanoidModel<?> armor, HumanoidModel<?> body) {
        // A cached -1 also returns here, so a failed capture is never retried.
        Integer known = ARMOR_MESH_BY_MODEL.get(armor.getClass());
        if (known != null) return known;
        try {
            int id = addMesh(MobMesh.of(armor, body));
            ARMOR_MESH_BY_MODEL.put(armor.getClass(), id);
            return id;
        } catch (Exception | LinkageError ex) {
            // Records the failure so later frames skip armor for this model class without throwing
            // again.
            ARMOR_MESH_BY_MODEL.put(armor.getClass(), -1);
            AlviDor.LOGGER.warn("[MIST] броня {} не снялась: {}",
                    armor.getClass().getSimpleName(), ex.toString());
            return -1;
        }
    }

    /**
     * Returns the mesh id for the model's class, capturing and uploading it on first use, or -1 if
     * capture failed.
     */
    private static int meshFor(HumanoidModel<?> model) {
        Integer known = MESH_BY_MODEL.get(model.getClass());
        if (known != null) return known;
        try {
            int id = addMesh(MobMesh.of(model));
            MESH_BY_MODEL.put(model.getClass(), id);
            // Each vertex is 9 floats, so the array length divided by 9 is the vertex count.
            AlviDor.LOGGER.warn("[толпа] снят меш модели {}: вершин {}",
                    model.getClass().getSimpleName(), MESHES.get(id).vertices().length / 9);
            return id;
        } catch (Exception | LinkageError ex) {
            MESH_BY_MODEL.put(model.getClass(), -1);
            AlviDor.LOGGER.warn("[толпа] модель {} не снялась, рисуем ванилью: {}",
                    model.getClass().getSimpleName(), ex.toString());
            return -1;
        }
    }

    /**
     * Броня по слотам, каждый слот — свой диапазон костей.
     */
    private static void submitArmor(LivingEntity e, HumanoidModel<?> armorModel,
                                    HumanoidModel<?> bodyModel) {
        // With no armor mesh the body is still drawn; only the armor is skipped.
        int mesh = meshForArmor(armorModel, bodyModel);
        if (mesh < 0) return;
        // Only CombatMobEntity carries a faction; every other entity uses FactionId.NONE for
        // leather tinting.
        FactionId faction = e instanceof CombatMobEntity c
                ? c.getFactionId() : FactionId.NONE;
        // Each slot draws just its bone range of the shared armor mesh; head uses the head bone
        // alone, chest spans body through left arm.
        armorPiece(e, mesh, faction, EquipmentSlot.HEAD, MobMesh.BONE_HEAD, MobMesh.BONE_HEAD, 1);
        armorPiece(e, mesh, faction, EquipmentSlot.CHEST, MobMesh.BONE_BODY, MobMesh.BONE_LEFT_ARM, 1);
        // Legs use texture layer 2 and every other slot layer 1.
        armorPiece(e, mesh, faction, EquipmentSlot.LEGS, MobMesh.BONE_RIGHT_LEG, MobMesh.BONE_LEFT_LEG, 2);
        armorPiece(e, mesh, faction, EquipmentSlot.FEET, MobMesh.BONE_RIGHT_LEG, MobMesh.BONE_LEFT_LEG, 1);
    }

    /**
     * Один слот брони. Кожаная броня идёт окрашенной основой и белым наложением.
     */
    private static void armorPiece(LivingEntity e, int mesh, FactionId faction,
                                   EquipmentSlot slot, int fromBone, int toBone, int layer) {
        // Empty slots and non-armor items are skipped with no record queued.
        ItemStack stack = e.m_6844_(slot);
        // Checking the item type here keeps ArmorTexture.of from being called on non-armor stacks.
        if (!(stack.m_41720_() instanceof ArmorItem)) return;

        // The last argument picks the overlay texture; false gives the base layer.
        var base = ArmorTexture.of(e, stack, slot, layer, false);
        // Leather produces two records, a tinted base and an untinted overlay, both using the same
        // bone range.
        if (LeatherArmor.isLeather(stack)) {
            float[] c = LeatherArmor.tint(stack, faction);
            SCRATCH[3] = c[0];
            SCRATCH[4] = c[1];
            SCRATCH[5] = c[2];
            batch(group(mesh, base, fromBone, toBone)).add(SCRATCH, FLOATS_PER_INSTANCE);
            // Restores white so the overlay, and any slot queued after this one, is not tinted.
            SCRATCH[3] = SCRATCH[4] = SCRATCH[5] = 1f;
            var overlay = ArmorTexture.of(e, stack, slot, layer, true);
            batch(group(mesh, overlay, fromBone, toBone)).add(SCRATCH, FLOATS_PER_INSTANCE);
        } else {
            // Non-leather pieces use the color already in SCRATCH, which is white here because
            // submit set it and the leather branch restores it.
            batch(group(mesh, base, fromBone, toBone)).add(SCRATCH, FLOATS_PER_INSTANCE);
        }
    }

    // ---- Отправка -------------------------------------------------------

    /**
     * Рисует всё накопившееся за кадр. При сбое туман выключается насовсем.
     */
    public static void flush(Matrix4f modelView, Matrix4f projection) {
        // Counters are reset and last frame's totals copied before any early return, so the
        // overlay always shows this frame's numbers.
        drawnLastFrame = 0;
        drawCallsLastFrame = 0;
        bonesLastFrame = boneCount;
        poseNanosLast = poseNanos;
        poseNanos = 0;
        // Poses of bodies not submitted since the last flush are dropped.
        LOCAL_CACHE.keySet().retainAll(SEEN);
        LOCAL_AT.keySet().retainAll(SEEN);
        SEEN.clear();
        // The pose caches are pruned before this check, so dropped poses are cleared even in a
        // frame that draws nothing.
        if (QUEUE.isEmpty() || !ready()) {
            clearQueue();
            boneCount = 0;
            return;
        }
        // Any exception or linkage error turns this path off for the session instead of crashing
        // the frame.
        try {
            flushInner(modelView, projection);
        } catch (Exception | LinkageError e) {
            failed = true;
            clearQueue();
            boneCount = 0;
            AlviDor.LOGGER.warn("[MIST] сбой своего пути отрисовки, дальше рисуем ванильным: {}", e.toString());
        }
    }

    private static void flushInner(Matrix4f modelView, Matrix4f projection) {
        // DRY empties the queue and bone count without touching the GPU, so everything up to the
        // upload can be tested on its own.
        if (stage == Stage.DRY) {
            // всё собрано, но на видеокарту не отправляется
            clearQueue();
            boneCount = 0;
            return;
        }
        ShaderInstance shader = MistShaders.shader();

        // Матрицы костей — в буфер текстуры.
        if (boneData == null || boneData.capacity() < boneCount * 16) {
            // The old off-heap buffer must be freed explicitly; the new one holds at least 256
            // matrices so small frames do not reallocate repeatedly.
            if (boneData != null) MemoryUtil.memFree(boneData);
            boneData = MemoryUtil.memAllocFloat(Math.max(boneCount * 16, 16 * 256));
        }
        // clear, put, flip leaves position 0 and limit boneCount * 16, so exactly this frame's
        // matrices are uploaded.
        boneData.clear();
        boneData.put(boneScratch, 0, boneCount * 16);
        boneData.flip();

        // The whole matrix array is re-uploaded every frame with STREAM_DRAW.
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, boneVbo);
        GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, boneData, GL15.GL_STREAM_DRAW);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0 + BONE_TEX_UNIT);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, boneTexture);
        // The texture is reattached to boneVbo after each upload, then unit 0 is made active
        // again.
        GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, boneVbo);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);

        // A probe frame runs at most once every five seconds and turns on the matrix checks and GL
        // error checks.
        long nowMs = System.currentTimeMillis();
        // The first flush after launch is always a probe frame since lastGlCheck starts at 0.
        probeFrame = nowMs - lastGlCheck > 5000;
        if (probeFrame) {
            lastGlCheck = nowMs;
            checkMatrices();
            // The uploaded buffer size in bytes is compared with boneCount * 16 floats * 4 bytes.
            int has = GL15.glGetBufferParameteri(GL31.GL_TEXTURE_BUFFER, GL15.GL_BUFFER_SIZE);
            int need = boneCount * 16 * 4;
            if (has < need) {
                AlviDor.LOGGER.warn("[MIST] буфер матриц меньше нужного: {} байт против {}", has, need);
            }
        }

        // Groups are drawn in HashMap order, so draw order between groups is not fixed.
        for (var entry : QUEUE.entrySet()) {
            Batch b = entry.getValue();
            if (probeFrame) checkMatrixRange(entry.getKey(), b);
            // Large batches are split; for example 5000 instances become chunks of 2048, 2048 and
            // 904, giving three draw calls.
            for (int from = 0; from < b.count; from += MAX_BATCH) {
                int count = Math.min(MAX_BATCH, b.count - from);
                // Records for this chunk only are copied into the staging buffer, which holds
                // exactly MAX_BATCH records.
                instanceData.clear();
                instanceData.put(b.data, from * FLOATS_PER_INSTANCE, count * FLOATS_PER_INSTANCE);
                instanceData.flip();
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceVbo);
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, instanceData, GL15.GL_STREAM_DRAW);

                // ONE still uploads the whole chunk but draws just the first instance, and only
                // that one is counted as drawn.
                if (stage == Stage.ONE) count = 1;
                draw(entry.getKey(), count, modelView, projection, shader);
                drawnLastFrame += count;
                drawCallsLastFrame++;
            }
            // The batch keeps its array for the next frame.
            b.clear();
        }
        // Matrix indices restart at 0 next frame, matching the next submits.
        boneCount = 0;
    }

    /**
     * Проверка матриц костей: нечисла, уход за пределы мира, вырожденный масштаб.
     */
    private static void checkMatrices() {
        // Stops at the first faulty matrix, so at most one warning is logged per probe.
        for (int i = 0; i < boneCount; i++) {
            int o = i * 16;
            for (int c = 0; c < 16; c++) {
                // Any NaN or infinity among the 16 values is reported before the other checks.
                if (!Float.isFinite(boneScratch[o + c])) {
                    AlviDor.LOGGER.warn("[MIST] матрица {} содержит нечисло", i);
                    return;
                }
            }
            // Indices 12, 13 and 14 hold the translation in the column-major layout written by
            // Matrix4f.get.
            float tx = boneScratch[o + 12], ty = boneScratch[o + 13], tz = boneScratch[o + 14];
            if (Math.abs(tx) > 2048 || Math.abs(ty) > 2048 || Math.abs(tz) > 2048) {
                AlviDor.LOGGER.warn("[MIST] матрица {} уносит тело за мир: {} {} {}", i, tx, ty, tz);
                return;
            }
            // Each of the first three columns is an axis; a length below 0.001 or above 64 is
            // logged as a collapsed or blown-up scale.
            for (int col = 0; col < 3; col++) {
                float x = boneScratch[o + col * 4];
                float y = boneScratch[o + col * 4 + 1];
                float z = boneScratch[o + col * 4 + 2];
                float len = (float) Math.sqrt(x * x + y * y + z * z);
                if (len < 1.0e-3f || len > 64f) {
                    AlviDor.LOGGER.warn("[MIST] матрица {} растягивает тело: столбец {} длиной {}",
                            i, col, len);
                    return;
                }
            }
        }
    }

    /**
     * Проверка, что все экземпляры группы ссылаются на матрицы внутри буфера.
     */
    private static void checkMatrixRange(Group group, Batch b) {
        // An empty batch has no addresses to check.
        if (b.count == 0) return;
        // Starting below zero means a negative max after the loop signals a bad base address.
        float max = -1f;
        for (int i = 0; i < b.count; i++) {
            float base = b.data[i * FLOATS_PER_INSTANCE];
            if (base > max) max = base;
        }
        // The furthest matrix is the largest base plus the last bone of the range. For example, base
        // 54 and range 1..3 give 57, which must be below boneCount.
        int last = (int) max + group.toBone();
        if (max < 0 || last >= boneCount) {
            AlviDor.LOGGER.warn("[MIST] адрес матрицы вне буфера: меш {}, тел {}, дальний адрес {} при {} матрицах",
                    group.mesh(), b.count, last, boneCount);
        }
    }

    private static void draw(Group group, int count, Matrix4f modelView,
                             Matrix4f projection, ShaderInstance shader) {
        // group.mesh() indexes both MESHES and VAO_LIST, which addMesh keeps in step.
        MobMesh m = MESHES.get(group.mesh());

        RenderSystem.setShaderTexture(0, group.texture());
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();

        // Turns on the light texture for this draw; it is turned off again at the end of the
        // method.
        var lightTexture = Minecraft.m_91087_().f_91063_.m_109154_();
        lightTexture.m_109896_();

        // Sampler0 gets the group's texture and Sampler2 whatever texture is bound on unit 2.
        shader.m_173350_("Sampler0", RenderSystem.getShaderTexture(0));
        shader.m_173350_("Sampler2", RenderSystem.getShaderTexture(2));
        // Each uniform is set only if the shader declares it, so shaders without fog or color
        // inputs still work.
        if (shader.f_173308_ != null) shader.f_173308_.m_5679_(modelView);
        if (shader.f_173309_ != null) shader.f_173309_.m_5679_(projection);
        if (shader.f_173312_ != null) shader.f_173312_.m_5805_(1f, 1f, 1f, 1f);
        if (shader.f_173315_ != null) shader.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
        if (shader.f_173316_ != null) shader.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
        if (shader.f_173317_ != null) shader.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
        // Shader setup is applied before the bone texture is bound, so unit 3 holds the bone
        // buffer when the draw runs.
        shader.m_173363_();

        // Матрицы костей — на свой юнит.
        RenderSystem.activeTexture(GL13.GL_TEXTURE0 + BONE_TEX_UNIT);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, boneTexture);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);

        // Положение uniform ищется заново только при смене программы.
        if (boneTexProgram != shader.m_108943_()) {
            // Looking up the uniform location is skipped while the same program is in use.
            boneTexProgram = shader.m_108943_();
            boneTexUniform = GL20.glGetUniformLocation(boneTexProgram, "BoneTex");
        }
        // A missing BoneTex uniform, -1, is skipped silently.
        if (boneTexUniform >= 0) GL20.glUniform1i(boneTexUniform, BONE_TEX_UNIT);

        // The VAO already holds vertex, index and instance attribute bindings from addMesh.
        GL30.glBindVertexArray(VAO_LIST.get(group.mesh()));

        // Сбросить старые ошибки, чтобы ниже видеть только свою.
        if (probeFrame) while (GL11.glGetError() != 0) { }

        // BLANK does all setup and binding but issues no draw call, separating draw faults from
        // state faults.
        if (stage != Stage.BLANK) {
            // The offset is in bytes, so the start index from rangeStart is multiplied by 4 for
            // unsigned ints.
            GL31.glDrawElementsInstanced(GL11.GL_TRIANGLES,
                    m.rangeCount(group.fromBone(), group.toBone()), GL11.GL_UNSIGNED_INT,
                    (long) m.rangeStart(group.fromBone()) * 4L, count);
        }
        if (probeFrame) {
            int err = GL11.glGetError();
            if (err != 0) {
                AlviDor.LOGGER.warn("[MIST] видеокарта отказала: код {} (меш {}, индексов {}, тел {})",
                        err, group.mesh(), m.rangeCount(group.fromBone(), group.toBone()), count);
            }
        }

        // State is unbound in reverse order so that vanilla rendering after this call starts from
        // a known state.
        releaseVertexArray();
        RenderSystem.activeTexture(GL13.GL_TEXTURE0 + BONE_TEX_UNIT);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        shader.m_173362_();
        lightTexture.m_109891_();
    }

    // ---- Видеокарта --------------------------------------------------------

    private static void init() {
        // Allocates GL objects once; the bone buffer gets its data later, at the first flush.
        try {
            instanceVbo = GL15.glGenBuffers();
            // Fixed size holding one full chunk of MAX_BATCH instance records.
            instanceData = MemoryUtil.memAllocFloat(MAX_BATCH * FLOATS_PER_INSTANCE);
            boneVbo = GL15.glGenBuffers();
            boneTexture = GL20.glGenTextures();
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, boneTexture);
            // Binding the texture to boneVbo here means flush only needs to fill the buffer.
            GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, boneVbo);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
            // Only logs attribute locations; a missing shader is reported but not flagged as a
            // failure here.
            logSetup();
        } catch (Exception | LinkageError e) {
            // failed stops ready from calling init again.
            failed = true;
            AlviDor.LOGGER.warn("[толпа] свой путь отрисовки не поднялся, остаёмся на ванильном: {}", e.toString());
        }
    }

    /**
     * Заливает меш на видеокарту: свой VAO, вершины, индексы и атрибуты экземпляров.
     *
     * @return номер меша
     */
    static int addMesh(MobMesh mesh) {
        // The new id is the list size, so ids are dense and start at 0.
        int meshId = MESHES.size();
        MESHES.add(mesh);
        // Each mesh gets its own VAO so a draw needs only one bind to restore all its attributes.
        VAO_LIST.add(GL30.glGenVertexArrays());
        GL30.glBindVertexArray(VAO_LIST.get(meshId));

        int vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // The staging buffer is off-heap and freed right after the upload, since GL keeps its own
        // copy.
        FloatBuffer verts = MemoryUtil.memAllocFloat(mesh.vertices().length);
        verts.put(mesh.vertices()).flip();
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, verts, GL15.GL_STATIC_DRAW);
        MemoryUtil.memFree(verts);

        // Byte stride between vertices, 9 floats of 4 bytes each.
        int stride = 36; // 9 чисел на вершину
        int index = 0;
        // Vertex attributes take indices 0 onward in MistLayout.VERTEX order, and instance
        // attributes continue from the next index.
        for (MistLayout.Attr a : MistLayout.VERTEX) attrib(index++, a.floats(), stride, a.offset() * 4);

        int ebo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ebo);
        IntBuffer idx = MemoryUtil.memAllocInt(mesh.indices().length);
        idx.put(mesh.indices()).flip();
        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, idx, GL15.GL_STATIC_DRAW);
        MemoryUtil.memFree(idx);

        // Instance attributes point into instanceVbo, which flush refills for every chunk; the VAO
        // keeps the binding, so refilling it needs no re-setup.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, instanceVbo);
        int istride = FLOATS_PER_INSTANCE * 4;
        for (MistLayout.Attr a : MistLayout.INSTANCE) {
            attrib(index, a.floats(), istride, a.offset() * 4);
            // Divisor 1 advances these attributes once per instance instead of once per vertex.
            GL33.glVertexAttribDivisor(index, 1);
            index++;
        }

        // The attribute state is logged once, for the first mesh, while its VAO is still bound.
        if (meshId == 0) logVertexArray();
        // Unbinding goes through the vanilla helper before the array buffer is reset.
        releaseVertexArray();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        return meshId;
    }

    /** Состояние атрибутов текущего VAO в журнал. */
    private static void logVertexArray() {
        // Indices follow the same order addMesh used: vertex attributes first, then instance
        // attributes.
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (MistLayout.Attr a : MistLayout.VERTEX) sb.append(attribInfo(index++, a.name()));
        for (MistLayout.Attr a : MistLayout.INSTANCE) sb.append(attribInfo(index++, a.name()));
        AlviDor.LOGGER.warn("[MIST] входы набора вершин:{}", sb);
    }

    private static String attribInfo(int index, String name) {
        // Queries the currently bound VAO, so it is only meaningful while addMesh has a VAO bound.
        int on = GL20.glGetVertexAttribi(index, GL20.GL_VERTEX_ATTRIB_ARRAY_ENABLED);
        int size = GL20.glGetVertexAttribi(index, GL20.GL_VERTEX_ATTRIB_ARRAY_SIZE);
        int stride = GL20.glGetVertexAttribi(index, GL20.GL_VERTEX_ATTRIB_ARRAY_STRIDE);
        int buffer = GL20.glGetVertexAttribi(index, GL20.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING);
        int step = GL20.glGetVertexAttribi(index, GL33.GL_VERTEX_ATTRIB_ARRAY_DIVISOR);
        return String.format(Locale.ROOT,
                "%n  %d %s: вкл=%d чисел=%d шаг_байт=%d буфер=%d шаг_на_тело=%d",
                index, name, on, size, stride, buffer, step);
    }

    /** Отвязать VAO через ванильный VertexBuffer, чтобы его учёт состояния не сбился. */
    private static void releaseVertexArray() {
        VertexBuffer.m_85931_();
    }

    /** Положения атрибутов шейдера в журнал. */
    private static void logSetup() {
        // Reports attribute locations from the linked program; -1 means that attribute is not
        // active in the shader.
        ShaderInstance shader = MistShaders.shader();
        if (shader == null) {
            AlviDor.LOGGER.warn("[толпа] шейдера нет — рисуем ванильным путём");
            return;
        }
        int id = shader.m_108943_();
        StringBuilder sb = new StringBuilder();
        // The names must match the shader's attribute names exactly for the lookup to find them.
        String[] names = {"Position", "UV0", "Normal",
                "BoneIndex", "BoneBase", "InstanceLight", "InstanceColor"};
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]).append('=')
                    .append(GL20.glGetAttribLocation(id, names[i]))
                    .append(i < names.length - 1 ? ", " : "");
        }
        AlviDor.LOGGER.warn("[толпа] броня снята, атрибуты: {}", sb);
    }

    private static void attrib(int index, int size, int stride, int offset) {
        // Every attribute is uploaded as plain floats without normalization.
        GL20.glEnableVertexAttribArray(index);
        GL20.glVertexAttribPointer(index, size, GL11.GL_FLOAT, false, stride, offset);
    }

    /** Опустошить очереди, не выбрасывая их массивы. */
    public static void clearQueue() {
        // Only counts are reset, so the grown arrays are reused next frame.
        for (Batch b : QUEUE.values()) b.clear();
    }

    public static ByteBuffer debugNoop() {
        return null;
    }
}

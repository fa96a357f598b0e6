package com.alvidor.client.render.mist;

import com.alvidor.mixin.render.AgeableModelPartsInvoker;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Меш гуманоидной модели из 6 костей: вершины каждой кости сняты в её локальной системе,
 * pivot костей хранится отдельно.
 */
public final class MobMesh {

    public static final int BONE_HEAD = 0;
    public static final int BONE_BODY = 1;
    public static final int BONE_RIGHT_ARM = 2;
    public static final int BONE_LEFT_ARM = 3;
    public static final int BONE_RIGHT_LEG = 4;
    public static final int BONE_LEFT_LEG = 5;
    public static final int BONES = 6;

    private final float[] vertices;
    private final int[] indices;
    /** pivot каждой кости (px): {x, y, z} × BONES. */
    private final float[] pivots;
    /** диапазоны индексов костей: {start, count} × BONES. */
    private final int[] boneRanges;

    /** Лимит координат снятого меша модели. */
    private static final float MODEL_LIMIT = 4.0f;

    private MobMesh(float[] vertices, int[] indices, float[] pivots, int[] boneRanges) {
        this.vertices = vertices;
        this.indices = indices;
        this.pivots = pivots;
        this.boneRanges = boneRanges;
    }

    /** Первый индекс кости {@code fromBone}. */
    public int rangeStart(int fromBone) {
        // boneRanges holds one {start, count} pair per bone, at bone * 2.
        return boneRanges[fromBone * 2];
    }

    /** Число индексов костей {@code fromBone..toBone} включительно (диапазоны идут подряд). */
    public int rangeCount(int fromBone, int toBone) {
        // Relies on bones being captured in order with no gaps. Example: head 0 to 36 and body 36
        // to 72 give rangeCount(0, 1) = 72 - 0 = 72.
        int end = boneRanges[toBone * 2] + boneRanges[toBone * 2 + 1];
        return end - boneRanges[fromBone * 2];
    }

    /**
     * Returns the internal array, not a copy. The same is true of indices().
     */
    public float[] vertices() {
        return vertices;
    }

    public int[] indices() {
        return indices;
    }

    public int indexCount() {
        return indices.length;
    }

    public float pivotX(int bone) {
        return pivots[bone * 3];
    }

    public float pivotY(int bone) {
        return pivots[bone * 3 + 1];
    }

    public float pivotZ(int bone) {
        return pivots[bone * 3 + 2];
    }

    /** Всё — в кость 0 (путь предметов), остальные кости пусты, pivot нулевой. */
    public static MobMesh ofSingleBone(MeshBuilder builder) {
        // Empty bones start at indexCount with count 0, so rangeCount over any span still ends at
        // the last index.
        int[] ranges = new int[BONES * 2];
        ranges[0] = 0;
        ranges[1] = builder.indexCount();
        for (int b = 1; b < BONES; b++) {
            ranges[b * 2] = builder.indexCount();
            ranges[b * 2 + 1] = 0;
        }
        return new MobMesh(builder.vertices(), builder.indices(), new float[BONES * 3], ranges);
    }

    /** Меш доспеха на HumanoidModel: внутренний слой с деформацией 0.5, внешний — 1.0. */
    public static MobMesh ofArmor(boolean inner) {
        LayerDefinition layer = LayerDefinition.m_171565_(
                HumanoidModel.m_170681_(new CubeDeformation(inner ? 0.5f : 1.0f), 0.0f), 64, 32);
        return of(new HumanoidModel<>(layer.m_171564_()));
    }

    /** Снимок HumanoidModel; каждая кость модели → своя кость меша. */
    public static MobMesh of(HumanoidModel<?> model) {
        return of(model, model);
    }

    /** Снимок геометрии {@code model}; pivot костей берётся с {@code pivotSource}. */
    public static MobMesh of(HumanoidModel<?> model, HumanoidModel<?> pivotSource) {
        MeshBuilder builder = new MeshBuilder();
        MeshCapture capture = new MeshCapture(builder);
        PoseStack ps = new PoseStack();
        float[] pivots = new float[BONES * 3];
        int[] ranges = new int[BONES * 2];

        ModelPart[] bones = {
                model.f_102808_, model.f_102810_, model.f_102811_,
                model.f_102812_, model.f_102813_, model.f_102814_
        };
        ModelPart[] pivotBones = {
                pivotSource.f_102808_, pivotSource.f_102810_, pivotSource.f_102811_,
                pivotSource.f_102812_, pivotSource.f_102813_, pivotSource.f_102814_
        };
        // сброс поз всех частей к исходным перед снимком
        for (ModelPart bone : bones) {
            bone.m_171331_().forEach(ModelPart::m_233569_);
        }
        for (ModelPart part : extraParts(model, true)) {
            part.m_171331_().forEach(ModelPart::m_233569_);
        }
        for (ModelPart part : extraParts(model, false)) {
            part.m_171331_().forEach(ModelPart::m_233569_);
        }
        for (ModelPart bone : pivotBones) {
            bone.m_171331_().forEach(ModelPart::m_233569_);
        }

        for (int i = 0; i < BONES; i++) {
            pivots[i * 3] = pivotBones[i].f_104200_;
            pivots[i * 3 + 1] = pivotBones[i].f_104201_;
            pivots[i * 3 + 2] = pivotBones[i].f_104202_;
        }

        // каждый extra-парт достаётся ровно одной кости: hat и части головы — голове,
        // части тела — ближайшей кости тела; уже известные парты повторно не снимаются
        List<ModelPart> known = new ArrayList<>(List.of(bones));
        List<List<ModelPart>> extras = new ArrayList<>();
        for (int i = 0; i < BONES; i++) {
            extras.add(new ArrayList<>());
        }
        // Claims are made in this order: f_102809_, then head parts, then body parts. A part found
        // in both lists goes to the head.
        if (model.f_102809_ != null && claim(model.f_102809_, known)) {
            extras.get(BONE_HEAD).add(model.f_102809_);
        }
        for (ModelPart part : extraParts(model, true)) {
            if (claim(part, known)) {
                extras.get(BONE_HEAD).add(part);
            }
        }
        for (ModelPart part : extraParts(model, false)) {
            if (claim(part, known)) {
                extras.get(nearestBodyBone(part, bones)).add(part);
            }
        }

        // The range start is taken before the bone's parts are captured and the count after, so
        // extras fall inside their bone's range.
        for (int i = 0; i < BONES; i++) {
            ranges[i * 2] = builder.indexCount();
            capture.setBone(i);
            captureOne(builder, capture, ps, bones[i]);
            for (ModelPart part : extras.get(i)) {
                captureExtra(capture, ps, part, bones[i]);
            }
            ranges[i * 2 + 1] = builder.indexCount() - ranges[i * 2];
        }

        // A bad capture throws instead of returning a partial mesh. An empty capture also fails
        // sane.
        if (!builder.sane(MODEL_LIMIT)) {
            throw new IllegalStateException("меш снят неправильно: вершин " + builder.vertexCount());
        }
        return new MobMesh(builder.vertices(), builder.indices(), pivots, ranges);
    }

    /** Парт ещё не взят → взять и вернуть {@code true}; уже известный → {@code false}. */
    private static boolean claim(ModelPart part, List<ModelPart> known) {
        for (ModelPart k : known) {
            if (k == part) {
                return false;
            }
        }
        known.add(part);
        return true;
    }

    /** Индекс ближайшей по pivot кости тела (1..5). */
    private static int nearestBodyBone(ModelPart part, ModelPart[] bones) {
        // Uses squared distance, since the ordering is the same without a square root. A tie keeps
        // the lower bone. The head, 0, is never chosen.
        int best = BONE_BODY;
        float bestDist = Float.MAX_VALUE;
        for (int b = 1; b < BONES; b++) {
            float dx = part.f_104200_ - bones[b].f_104200_;
            float dy = part.f_104201_ - bones[b].f_104201_;
            float dz = part.f_104202_ - bones[b].f_104202_;
            float dist = dx * dx + dy * dy + dz * dz;
            if (dist < bestDist) {
                bestDist = dist;
                best = b;
            }
        }
        return best;
    }

    /**
     * Extra-парт без поворота, видимый на время снимка, сдвинутый в систему своей кости
     * (минус pivot кости). Поворот и видимость потом возвращаются.
     */
    private static void captureExtra(MeshCapture capture, PoseStack ps, ModelPart part, ModelPart bone) {
        float rx = part.f_104203_, ry = part.f_104204_, rz = part.f_104205_;
        boolean visible = part.f_104207_;
        // Only rotation is cleared. The part keeps its own position, so it stays offset from its
        // bone.
        part.f_104205_ = 0.0f;
        part.f_104204_ = 0.0f;
        part.f_104203_ = 0.0f;
        // Forced visible so hidden parts are still captured.
        part.f_104207_ = true;
        try {
            ps.m_85836_();
            // Pivots are in pixels and the pose stack is in blocks, hence /16. For example, a
            // pivot y of 12 becomes a shift of -0.75.
            ps.m_252880_(-bone.f_104200_ / 16.0f, -bone.f_104201_ / 16.0f, -bone.f_104202_ / 16.0f);
            part.m_104301_(ps, capture, 15728880, OverlayTexture.f_118083_);
            ps.m_85849_();
        } finally {
            part.f_104203_ = rx;
            part.f_104204_ = ry;
            part.f_104205_ = rz;
            part.f_104207_ = visible;
        }
    }

    /**
     * Кость в локальной системе: смещение и поворот обнуляются, кость на время снимка видима;
     * после снимка всё возвращается.
     */
    private static void captureOne(MeshBuilder builder, MeshCapture capture, PoseStack ps, ModelPart part) {
        float x = part.f_104200_, y = part.f_104201_, z = part.f_104202_;
        float rx = part.f_104203_, ry = part.f_104204_, rz = part.f_104205_;
        boolean visible = part.f_104207_;
        // Position and rotation are zeroed so the bone is captured at its own origin. Its position
        // is kept separately in pivots.
        part.f_104202_ = 0.0f;
        part.f_104201_ = 0.0f;
        part.f_104200_ = 0.0f;
        part.f_104205_ = 0.0f;
        part.f_104204_ = 0.0f;
        part.f_104203_ = 0.0f;
        part.f_104207_ = true;
        try {
            ps.m_85836_();
            part.m_104301_(ps, capture, 15728880, OverlayTexture.f_118083_);
            ps.m_85849_();
        } finally {
            part.f_104200_ = x;
            part.f_104201_ = y;
            part.f_104202_ = z;
            part.f_104203_ = rx;
            part.f_104204_ = ry;
            part.f_104205_ = rz;
            part.f_104207_ = visible;
        }
    }

    /**
     * Дополнительные парты головы ({@code head == true}) или тела, если модель отдаёт их через
     * {@link AgeableModelPartsInvoker}; иначе пусто.
     */
    private static Iterable<ModelPart> extraParts(HumanoidModel<?> model, boolean head) {
        if (model instanceof AgeableModelPartsInvoker inv) {
            return head ? inv.alvidor$headParts() : inv.alvidor$bodyParts();
        }
        return List.of();
    }
}

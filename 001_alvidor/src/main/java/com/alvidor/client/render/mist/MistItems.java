package com.alvidor.client.render.mist;

import com.alvidor.AlviDor;
import com.alvidor.client.layer.CurrentRenderEntity;
import com.alvidor.client.layer.WeaponPlacement;
import com.alvidor.entity.CombatMobEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Предметы в руках мобов через меш-мист. Позицию задаёт {@link WeaponPlacement} — тот же, что и
 * в ванильном пути. Снимок предмета кэшируется ({@link #MESHES}); часть типов рендера при снимке
 * отбрасывается ({@link #DISCARD}).
 */
public final class MistItems {

    private MistItems() {}

    private static final ResourceLocation ATLAS = InventoryMenu.f_39692_;

    /** Лимит границ предмета — при превышении считаем снимок битым и рисуем ванилью. */
    private static final float ITEM_LIMIT = 4.0f;

    /** Слот пуст — рисовать нечего. */
    private static final int EMPTY = -2;

    /** Предмет мистом не нарисовать. */
    private static final int FAILED = -1;

    private record Key(BakedModel model, ItemDisplayContext ctx) {
    }

    /** Снимок по модели и display-контексту: id меша или {@link #FAILED}. */
    private static final Map<Key, Integer> MESHES = new HashMap<>();

    /** Менеджер моделей, для которого собран кэш; при его смене (перезагрузка ресурсов) кэш сбрасывается. */
    private static Object cacheModels;

    /** Рабочий стек матриц для позиции предмета. */
    private static final PoseStack POSE = new PoseStack();

    private static final Matrix4f BONE = new Matrix4f();

    /**
     * Нарисовать оба предмета моба мистом. {@code true} — мист взялся (включая «руки пустые»),
     * вызывающий ничего не делает. {@code false} — хотя бы один предмет нарисовать мистом нельзя,
     * вызывающий рисует ванилью.
     */
    public static <T extends LivingEntity & CombatMobEntity> boolean submit(T entity, Matrix4f bodyMatrix, int light) {
        WeaponPlacement.Held main = WeaponPlacement.mainHand(entity);
        WeaponPlacement.Held off = WeaponPlacement.offHand(entity);
        int mainMesh = resolve(entity, main);
        int offMesh = resolve(entity, off);
        // If either hand fails, nothing is drawn here. The caller then draws both hands the
        // vanilla way, so no hand is drawn twice.
        if (mainMesh == FAILED || offMesh == FAILED) {
            return false;
        }
        // EMPTY and FAILED are negative, so only non-negative results are mesh ids.
        if (mainMesh >= 0) {
            push(entity, main, mainMesh, bodyMatrix, light);
        }
        if (offMesh >= 0) {
            push(entity, off, offMesh, bodyMatrix, light);
        }
        return true;
    }

    /** Id меша для предмета в слоте, {@link #EMPTY} или {@link #FAILED}. */
    private static <T extends LivingEntity & CombatMobEntity> int resolve(T entity, WeaponPlacement.Held held) {
        if (held == null) {
            return EMPTY;
        }
        // boneLocal writes into the shared BONE. A false result means no bone matrix for this
        // entity, so the item falls back.
        if (!MistRenderer.boneLocal(entity.m_19879_(), held.bone(), BONE)) {
            return FAILED;
        }
        BakedModel baked;
        try {
            // Any exception or linkage error is turned into FAILED instead of escaping into the
            // frame.
            baked = Minecraft.m_91087_().m_91291_().m_174264_(held.stack(), entity.m_9236_(), entity, entity.m_19879_());
        } catch (Exception | LinkageError ex) {
            return FAILED;
        }
        if (baked.m_7521_()) {
            return FAILED; // модель со своим рендерером снять нельзя
        }
        return meshFor(baked, held.stack(), held.ctx());
    }

    private static <T extends LivingEntity & CombatMobEntity> void push(T entity, WeaponPlacement.Held held, int mesh, Matrix4f bodyMatrix, int light) {
        // Recomputed because resolving the other hand in submit overwrote BONE after this hand was
        // resolved.
        MistRenderer.boneLocal(entity.m_19879_(), held.bone(), BONE);

        // матрица тела × кость, поверх неё — смещение предмета от WeaponPlacement
        POSE.m_166856_();
        POSE.m_85850_().m_252922_().set(bodyMatrix).mul(BONE);
        // The entity is set only for the call to apply. The finally clears it even if apply
        // throws.
        CurrentRenderEntity.set(entity);
        try {
            WeaponPlacement.apply(POSE, entity, held);
        } finally {
            CurrentRenderEntity.clear();
        }

        MistRenderer.submitItem(mesh, ATLAS, MistRenderer.pushMatrix(POSE.m_85850_().m_252922_()), light);
    }

    private static int meshFor(BakedModel baked, ItemStack stack, ItemDisplayContext ctx) {
        Object models = Minecraft.m_91087_().m_91304_();
        // This is an identity check. A new models object drops every entry, including cached
        // FAILED results.
        if (models != cacheModels) {
            MESHES.clear();
            cacheModels = models;
        }
        // The stack is not part of the key, so stacks that resolve to the same baked model and
        // context share one mesh.
        Key key = new Key(baked, ctx);
        Integer known = MESHES.get(key);
        if (known != null) {
            return known;
        }
        try {
            MeshBuilder builder = new MeshBuilder();
            MeshCapture capture = new MeshCapture(builder);
            capture.setBone(0); // весь предмет — одна кость, мировая позиция задаётся в push
            // полный ванильный рендер предмета с display-трансформом, вершины уходят в capture
            Minecraft.m_91087_().m_91291_().m_115143_(stack, ctx, false, new PoseStack(),
                    new CaptureSource(capture), 15728880 /* полная яркость — снимок не зависит от света */,
                    OverlayTexture.f_118083_, baked);

            // битый снимок (нет индексов или границы выше лимита) запоминается как FAILED
            if (builder.indexCount() == 0 || !builder.sane(ITEM_LIMIT)) {
                // Failures are cached too, so a broken item is captured and logged once per cache
                // lifetime, not every frame.
                MESHES.put(key, FAILED);
                AlviDor.LOGGER.warn("[MIST] предмет {} снят неправильно (вершин {}), рисуем ванилью",
                        stack.m_41720_(), builder.vertexCount());
                return FAILED;
            }

            // ofSingleBone puts all indices in bone 0, which matches setBone(0) above.
            int id = MistRenderer.addMesh(MobMesh.ofSingleBone(builder));
            MESHES.put(key, id);
            return id;
        } catch (Exception | LinkageError ex) {
            MESHES.put(key, FAILED);
            AlviDor.LOGGER.warn("[MIST] предмет {} не снялся: {}", stack.m_41720_(), ex.toString());
            return FAILED;
        }
    }

    /** Буфер снимка: перечисленные типы рендера отбрасываются, остальное пишется в меш. */
    private record CaptureSource(VertexConsumer target) implements MultiBufferSource {
        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // Render types are compared by identity with these shared instances. Any other type
            // goes to the capture.
            if (type == RenderType.m_110490_()
                    || type == RenderType.m_110493_()
                    || type == RenderType.m_110496_()
                    || type == RenderType.m_110499_()
                    || type == RenderType.m_110487_()
                    || type == RenderType.m_110481_()
                    || type == RenderType.m_110484_()) {
                return DISCARD;
            }
            return target;
        }
    }

    /**
     * Each call returns this or does nothing, so chained vertex calls still complete while writing
     * nothing.
     */
    private static final VertexConsumer DISCARD = new VertexConsumer() {
        @Override
        public VertexConsumer m_5483_(double x, double y, double z) { return this; }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }

        @Override
        public VertexConsumer m_7421_(float u, float v) { return this; }

        @Override
        public VertexConsumer m_7122_(int u, int v) { return this; }

        @Override
        public VertexConsumer m_7120_(int u, int v) { return this; }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) { return this; }

        @Override
        public void m_5752_() {
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
        }

        @Override
        public void m_141991_() {
        }
    };
}

package com.alvidor.client.gfx;

import com.alvidor.AlviDor;
import com.alvidor.client.render.crowd.CrowdBatch;
import com.alvidor.mixin.gfx.LevelRendererChunkLayerInvoker;
import com.alvidor.mixin.gfx.RenderChunkStorageAccessor;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Карты теней солнца. Раз в кадр (из {@link ForwardLight}, AFTER_SKY) мир вокруг
 * камеры рисуется со стороны светила в атлас глубины: каскады лежат рядом,
 * каждый res x res. Ближний каскад переводится в размытые моменты
 * ({@link ShadowMoments}) для мягких теней, а своё тело игрока снимается в
 * отдельную мелкую карту для чёткой тени на себе.
 *
 * <p>Пока идут эти проходы, {@link #inShadowPass()} (и {@link #inBodyPass()} для
 * прохода тела) велят остальным обработчикам кадра стоять в стороне.
 */
@OnlyIn(Dist.CLIENT)
public final class SunShadows {

    private SunShadows() {}

    /** Каскадов в атласе: ближний и дальний, рядом по X. */
    private static final int CASCADES = 2;
    /** Дальний каскад во столько раз шире ближнего. */
    private static final float FAR_SCALE = 3.0f;
    /**
     * Запас глубины сверх радиуса каскада: заслоняющее выше камеры (скалы, крыши)
     * тоже попадает в карту.
     */
    private static final float DEPTH_MARGIN = 128.0f;
    /** Ниже этой высоты светила тени не снимаются: свет идёт почти вдоль земли. */
    private static final float MIN_HEIGHT = 0.05f;
    /** Разрешение карты тела. */
    private static final int BODY_RES = 512;
    /** Полуширина коробки вокруг тела, в блоках. */
    private static final float BODY_REACH = 1.5f;
    /** Полуглубина коробки тела вдоль луча, в блоках. */
    private static final float BODY_DEPTH = 4.0f;
    /** Размытие моментов в текселях при мягкости 1. */
    private static final float BLUR_TEXELS = 1.5f;
    /** Полная яркость (блок 15, небо 15): свет в карте глубины не нужен. */
    private static final int FULL_BRIGHT = 0xF000F0;

    /** Атлас глубины: CASCADES x 1 квадратов res x res. Null - ещё не создан. */
    @Nullable
    private static TextureTarget atlas;
    /** Карта тела; null - ещё не создана. */
    @Nullable
    private static TextureTarget body;
    /** Разрешение одного каскада, под которое построен атлас. */
    private static int builtRes;
    /** Каскадов, снятых в последнем кадре. */
    private static int count;
    /** Тело снято в последнем кадре. */
    private static boolean bodyDrawn;
    /** Моменты построены в последнем кадре. */
    private static boolean momentsBuilt;
    /** Светило в последнем кадре - планета (ночь). */
    private static boolean night;

    private static boolean shadowPass;
    private static boolean bodyPass;
    /** Сбой сборки: тени выключены до перезапуска. */
    private static boolean broken;

    /** Радиус, глубина и мир-на-тексель каждого каскада. */
    private static final float[] RADIUS = new float[CASCADES];
    private static final float[] DEPTH = new float[CASCADES];
    private static final float[] TEXEL = new float[CASCADES];

    /** Вид и проекция каждого каскада, относительно камеры. */
    private static final Matrix4f[] VIEW = {new Matrix4f(), new Matrix4f()};
    private static final Matrix4f[] PROJ = {new Matrix4f(), new Matrix4f()};
    /** Из координат относительно камеры в [0..1] текстуры каскада (x, y) и глубину (z). */
    private static final Matrix4f[] SAMPLE = {new Matrix4f(), new Matrix4f()};

    private static final Matrix4f BODY_VIEW = new Matrix4f();
    private static final Matrix4f BODY_PROJ = new Matrix4f();
    private static final Matrix4f BODY_SAMPLE = new Matrix4f();

    /** Переводит клип-пространство [-1..1] в [0..1]. */
    private static final Matrix4f BIAS = new Matrix4f().translate(0.5f, 0.5f, 0.5f).scale(0.5f);

    private static final Vector3f UP = new Vector3f();
    private static final Vector3f RIGHT = new Vector3f();
    private static final Vector3f DIR = new Vector3f();

    /** Чанки в пирамиде видимости кадра, пока на их месте стоят все чанки. */
    private static final ObjectArrayList<Object> SAVED = new ObjectArrayList<>();

    /** Сейчас рисуется карта теней (каскады или тело). */
    public static boolean inShadowPass() {
        return shadowPass;
    }

    /** Сейчас рисуется карта тела. */
    public static boolean inBodyPass() {
        return bodyPass;
    }

    /** Карты созданы и хоть раз сняты. */
    public static boolean ready() {
        return atlas != null && count > 0;
    }

    /** Каскадов в последнем кадре. */
    public static int count() {
        return count;
    }

    /** Сторона одного каскада в пикселях. */
    public static int resolution() {
        return builtRes;
    }

    /** Светило последнего кадра - планета. */
    public static boolean night() {
        return night;
    }

    /**
     * Текстура для KcShadow: размытые моменты ближнего каскада. Пока моментов нет -
     * сам атлас глубины, чтобы привязка оставалась рабочей.
     */
    public static int atlasTexture() {
        int moments = momentsBuilt ? ShadowMoments.texture() : 0;
        if (moments != 0) return moments;
        return atlas != null ? atlas.m_83980_() : 0;
    }

    /** Текстура глубины карты тела; 0 - тело в этом кадре не снято. */
    public static int bodyTexture() {
        return bodyDrawn && body != null ? body.m_83980_() : 0;
    }

    /** Матрица выборки каскада {@code i} (координаты относительно камеры). */
    public static Matrix4f sample(int i) {
        return SAMPLE[i];
    }

    /** Блоков на тексель каскада {@code i}. */
    public static float texel(int i) {
        return TEXEL[i];
    }

    /** Дальность каскада {@code i} от камеры, в блоках. */
    public static float far(int i) {
        return RADIUS[i];
    }

    /** Глубина каскада {@code i} вдоль луча, в блоках. */
    public static float depthRange(int i) {
        return 2.0f * DEPTH[i];
    }

    /** Матрица выборки карты тела. */
    public static Matrix4f bodySample() {
        return BODY_SAMPLE;
    }

    /** Тексель карты тела в UV. */
    public static float bodyTexelUv() {
        return 1.0f / BODY_RES;
    }

    /** Глубина карты тела вдоль луча, в блоках. */
    public static float bodyRange() {
        return 2.0f * BODY_DEPTH;
    }

    /** Полуширина коробки тела, в блоках. */
    public static float bodyReach() {
        return BODY_REACH;
    }

    /** Блоков на тексель карты тела. */
    public static float bodyTexelBlocks() {
        return 2.0f * BODY_REACH / BODY_RES;
    }

    /**
     * Снять карты теней этого кадра. false - теней в этом кадре нет (выключены,
     * светило у горизонта или сборка не удалась).
     */
    public static boolean render(Minecraft mc, ClientLevel level, Camera camera, float partialTick) {
        if (broken) return false;
        if (!GfxConfig.sunShadows) {
            // Released while switched off; the next enabled frame builds them again.
            if (atlas != null) dispose();
            return false;
        }
        night = SunLight.night();
        // A grazing light would stretch every shadow across the map.
        if (SunLight.height() < MIN_HEIGHT) {
            count = 0;
            return false;
        }
        int res = GfxConfig.sunShadowRes;
        if (!ensure(res)) return false;

        Vec3 eye = camera.m_90583_();
        DIR.set(SunLight.dir());
        float near = GfxConfig.sunShadowDistance;
        for (int i = 0; i < CASCADES; i++) {
            float radius = i == 0 ? near : near * FAR_SCALE;
            setup(i, radius, res, eye);
        }

        RenderSystem.backupProjectionMatrix();
        shadowPass = true;
        try {
            // One clear for the whole atlas; each cascade then draws into its own half.
            atlas.m_83954_(Minecraft.f_91002_);
            atlas.m_83947_(false);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            for (int i = 0; i < CASCADES; i++) {
                GL11.glViewport(i * res, 0, res, res);
                if (GfxConfig.shadowTerrain) terrain(mc, i, eye);
                // Bodies cast only in the near cascade; the far one is terrain only.
                if (i == 0 && GfxConfig.shadowEntities) entities(mc, level, i, eye, partialTick);
            }
            count = CASCADES;

            bodyDrawn = GfxConfig.shadowEntities && body(mc, eye, partialTick);
        } catch (Throwable t) {
            AlviDor.LOGGER.error("[gfx] карта теней не снялась - тени выключены до перезапуска", t);
            broken = true;
            count = 0;
            return false;
        } finally {
            bodyPass = false;
            shadowPass = false;
            RenderSystem.restoreProjectionMatrix();
            // Bind the world target back, with its own viewport.
            mc.m_91385_().m_83947_(true);
        }

        // The near cascade occupies the left half of the atlas, so the moments pass samples half
        // the width and the full height.
        float blur = GfxConfig.sunShadowSoft * BLUR_TEXELS;
        momentsBuilt = ShadowMoments.update(atlas.m_83980_(), res,
                1.0f / CASCADES, 1.0f, depthRange(0), blur);
        return true;
    }

    /** Вид, проекция и матрица выборки каскада {@code i}. */
    private static void setup(int i, float radius, int res, Vec3 eye) {
        RADIUS[i] = radius;
        DEPTH[i] = radius + DEPTH_MARGIN;
        TEXEL[i] = 2.0f * radius / res;
        view(VIEW[i]);
        // Texel edges are kept on a fixed world grid across the light, so the map does not
        // shimmer while the camera moves: the bounds move back by the camera's offset into its
        // texel. The radius is a whole number of texels, since res is even. Coordinates are taken
        // in double before the remainder.
        double ex = eye.f_82479_, ey = eye.f_82480_, ez = eye.f_82481_;
        double sx = ex * RIGHT.x() + ey * RIGHT.y() + ez * RIGHT.z();
        double sy = ex * UP.x() + ey * UP.y() + ez * UP.z();
        float ox = (float) (sx - Math.floor(sx / TEXEL[i]) * TEXEL[i]);
        float oy = (float) (sy - Math.floor(sy / TEXEL[i]) * TEXEL[i]);
        PROJ[i].setOrtho(-radius - ox, radius - ox, -radius - oy, radius - oy,
                -DEPTH[i], DEPTH[i]);
        SAMPLE[i].set(BIAS).mul(PROJ[i]).mul(VIEW[i]);
    }

    /** Поворот вида со стороны светила (начало - камера). */
    private static void view(Matrix4f out) {
        // Near-vertical light takes Z as its up axis instead of Y.
        UP.set(0.0f, 1.0f, 0.0f);
        if (Math.abs(DIR.y()) > 0.99f) UP.set(0.0f, 0.0f, 1.0f);
        // Looks from the light towards the camera.
        out.setLookAlong(-DIR.x(), -DIR.y(), -DIR.z(), UP.x(), UP.y(), UP.z());
        // Rows 0 and 1 of the view are the light's right and up axes in world space.
        RIGHT.set(out.m00(), out.m10(), out.m20());
        UP.set(out.m01(), out.m11(), out.m21());
    }

    /**
     * Непрозрачные слои чанков. Вместо чанков в пирамиде видимости кадра на время
     * прохода ставятся все чанки хранилища: тень бросают и чанки за спиной камеры.
     */
    private static void terrain(Minecraft mc, int i, Vec3 eye) {
        LevelRendererChunkLayerInvoker renderer = (LevelRendererChunkLayerInvoker) mc.f_91060_;
        ObjectArrayList<Object> inFrustum = renderer.alvidor$frustumChunks();
        Object storage = renderer.alvidor$chunkStorage().get();
        SAVED.clear();
        SAVED.addAll(inFrustum);
        try {
            if (storage != null) {
                inFrustum.clear();
                inFrustum.addAll(((RenderChunkStorageAccessor) storage).alvidor$renderChunks());
            }
            PoseStack pose = new PoseStack();
            pose.m_252931_(VIEW[i]);
            renderer.alvidor$renderChunkLayer(RenderType.m_110451_(), pose,
                    eye.f_82479_, eye.f_82480_, eye.f_82481_, PROJ[i]);
            renderer.alvidor$renderChunkLayer(RenderType.m_110457_(), pose,
                    eye.f_82479_, eye.f_82480_, eye.f_82481_, PROJ[i]);
            renderer.alvidor$renderChunkLayer(RenderType.m_110463_(), pose,
                    eye.f_82479_, eye.f_82480_, eye.f_82481_, PROJ[i]);
        } finally {
            // The frame's own list is put back whatever happened.
            inFrustum.clear();
            inFrustum.addAll(SAVED);
            SAVED.clear();
        }
    }

    /**
     * Тела в радиусе каскада. Тела, нарисованные толпой в прошлом проходе мира,
     * повторяются из её записи, остальные рисуются обычным путём.
     */
    private static void entities(Minecraft mc, ClientLevel level, int i, Vec3 eye, float partialTick) {
        RenderSystem.setProjectionMatrix(PROJ[i], RenderSystem.getVertexSorting());
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        PoseStack pose = new PoseStack();
        pose.m_252931_(VIEW[i]);
        float radius = RADIUS[i];
        CrowdBatch.begin();
        for (Entity e : level.m_104735_()) {
            if (CrowdBatch.shadowCovered(e) || e.m_5833_()) continue;
            double x = Mth.m_14139_(partialTick, e.f_19790_, e.m_20185_()) - eye.f_82479_;
            double y = Mth.m_14139_(partialTick, e.f_19791_, e.m_20186_()) - eye.f_82480_;
            double z = Mth.m_14139_(partialTick, e.f_19792_, e.m_20189_()) - eye.f_82481_;
            if (x * x + z * z > radius * radius) continue;
            float yaw = Mth.m_14179_(partialTick, e.f_19859_, e.m_146908_());
            dispatcher.m_114384_(e, x, y, z, yaw, partialTick, pose, buffers, FULL_BRIGHT);
        }
        if (CrowdBatch.hasReplay()) CrowdBatch.replayShadow(VIEW[i], eye);
        CrowdBatch.flush();
        buffers.m_109911_();
    }

    /**
     * Своё тело в мелкую карту вокруг него. false - игрока нет или он наблюдатель.
     */
    private static boolean body(Minecraft mc, Vec3 eye, float partialTick) {
        Entity player = mc.f_91074_;
        if (player == null || player.m_5833_()) return false;
        double x = Mth.m_14139_(partialTick, player.f_19790_, player.m_20185_()) - eye.f_82479_;
        double y = Mth.m_14139_(partialTick, player.f_19791_, player.m_20186_()) - eye.f_82480_;
        double z = Mth.m_14139_(partialTick, player.f_19792_, player.m_20189_()) - eye.f_82481_;
        // The box is centred half-way up the body.
        float cy = (float) y + player.m_20206_() * 0.5f;

        view(BODY_VIEW);
        BODY_VIEW.translate(-(float) x, -cy, -(float) z);
        BODY_PROJ.setOrtho(-BODY_REACH, BODY_REACH, -BODY_REACH, BODY_REACH, -BODY_DEPTH, BODY_DEPTH);
        BODY_SAMPLE.set(BIAS).mul(BODY_PROJ).mul(BODY_VIEW);

        bodyPass = true;
        body.m_83954_(Minecraft.f_91002_);
        body.m_83947_(true);
        RenderSystem.setProjectionMatrix(BODY_PROJ, RenderSystem.getVertexSorting());
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        PoseStack pose = new PoseStack();
        pose.m_252931_(BODY_VIEW);
        float yaw = Mth.m_14179_(partialTick, player.f_19859_, player.m_146908_());
        mc.m_91290_().m_114384_(player, x, y, z, yaw, partialTick, pose, buffers, FULL_BRIGHT);
        buffers.m_109911_();
        bodyPass = false;
        return true;
    }

    /** Создать атлас и карту тела под разрешение {@code res}. */
    private static boolean ensure(int res) {
        if (atlas != null && builtRes == res) return true;
        dispose();
        try {
            atlas = new TextureTarget(res * CASCADES, res, true, Minecraft.f_91002_);
            // Depth is read back with a plain linear filter.
            atlas.m_83936_(GL11.GL_LINEAR);
            body = new TextureTarget(BODY_RES, BODY_RES, true, Minecraft.f_91002_);
            body.m_83936_(GL11.GL_LINEAR);
            builtRes = res;
            AlviDor.LOGGER.warn("[gfx] карта теней: {} каскад(ов) по {}x{}, тело {}x{}",
                    CASCADES, res, res, BODY_RES, BODY_RES);
            return true;
        } catch (Exception e) {
            AlviDor.LOGGER.error("[gfx] карта теней не создалась - тени выключены до перезапуска", e);
            broken = true;
            dispose();
            return false;
        }
    }

    /** Освободить карты и моменты. Безопасно, когда ничего не создано. */
    public static void dispose() {
        if (atlas != null) atlas.m_83930_();
        if (body != null) body.m_83930_();
        atlas = null;
        body = null;
        ShadowMoments.dispose();
        builtRes = 0;
        count = 0;
        bodyDrawn = false;
        momentsBuilt = false;
    }
}

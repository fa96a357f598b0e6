/*
 * Renders volumetric clouds each frame in three shader passes: a march into a reduced-size target,
 * a resolve that blends that result with a reprojected history texture, and an apply pass that
 * composites onto the main target with premultiplied alpha. Per-frame state comes from CloudFront
 * (cover, storm, look arrays and seeds) and passes through advanceWind and advanceLayouts into
 * uniforms. The same march shader can first fill a top-down shadow map, which is then reused for
 * several frames. render has to run before packShadow in a frame, because packShadow reads and
 * clears the flags that render sets. prepare builds the targets and shaders lazily, and dispose
 * tears them down on a size or quality change, on failure, or on resource reload.
 */
package com.alvidor.client.sky.cloud;

import com.alvidor.AlviDor;
import com.alvidor.client.diag.FrameProfiler;
import com.alvidor.client.gfx.GfxConfig;
import com.alvidor.client.gfx.HdrFrame;
import com.alvidor.client.gfx.SunLight;
import com.alvidor.client.sky.Astronomy;
import com.alvidor.client.sky.KenshiSkyRenderer;
import com.alvidor.client.sky.atmo.Atmosphere;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL20;

/**
 * Объёмные облака: марш лучей через слой плотности, накопление по кадрам и
 * карта теней на земле.
 */
@OnlyIn(Dist.CLIENT)
public final class VolumetricClouds {

    /**
     * Only static members; never instantiated.
     */
    private VolumetricClouds() {
    }

    /** Делитель каждой стороны экрана по качеству. */
    private static final int[] DIVISOR = { 1, 4, 3, 2 };

    /** Шагов марша по качеству. */
    private static final int[] STEPS = { 0, 36, 48, 64 };

    /** Шагов марша к солнцу для затенения. */
    private static final int[] LIGHT_STEPS = { 0, 4, 5, 6 };

    /** Сторона карты теней в пикселях по качеству. */
    private static final int[] SHADOW_SIZE = { 0, 256, 384, 512 };

    /** Размер области карты теней, метров. */
    private static final float SHADOW_AREA = 8192.0F;

    /** Текстурные юниты под 3D-шум. */
    private static final int SHAPE_UNIT = 6;
    /**
     * The sampler uniforms receive SHAPE_UNIT and DETAIL_UNIT, so the _activeTexture arguments in
     * bindVolumes and unbindVolumes have to stay in step with these two values.
     */
    private static final int DETAIL_UNIT = 7;

    /** Сдвиг пикселя шахматного марша по фазе. */
    private static final float[] CHECKER_X = { 0.0F, 1.0F, 1.0F, 0.0F };
    /**
     * Phase p marches the pixels whose x parity is CHECKER_X[p] and whose y parity is
     * CHECKER_Y[p]. The four pairs (0,0), (1,1), (1,0) and (0,1) cover each pixel of a 2x2 block
     * once over four frames.
     */
    private static final float[] CHECKER_Y = { 0.0F, 1.0F, 0.0F, 1.0F };

    /** Доля нового кадра при шахматном марше. */
    private static final float CHECKER_BLEND = 0.25F;

    /** Последовательность Халтона для субпиксельного дрожания. */
    private static final float[] HALTON_X = { 0.5F, 0.25F, 0.75F, 0.125F, 0.625F, 0.375F, 0.875F, 0.0625F };
    /**
     * Indexed by seq & 7, so the jitter repeats every eight sequence steps; 0.5 is subtracted
     * before upload to centre the offsets in -0.5..0.5.
     */
    private static final float[] HALTON_Y = { 0.333F, 0.667F, 0.111F, 0.444F, 0.778F, 0.222F, 0.556F, 0.889F };

    /**
     * Target the march pass writes into, sized as the main target divided by DIVISOR; prepare
     * treats a non-null raw as a built set.
     */
    @Nullable
    private static TextureTarget raw;
    /** Карта теней: вид на землю сверху, куда каждый пиксель пускает свой луч. */
    @Nullable
    private static TextureTarget shadow;

    /** Две текстуры истории, меняются местами каждый кадр. */
    private static final TextureTarget[] HISTORY = new TextureTarget[2];
    /**
     * Index in HISTORY of the texture holding last frame's resolved clouds; draw reads it as
     * history, writes the other one, then flips.
     */
    private static int current;

    /**
     * Marching shader, also used for the shadow-map pass when ShadowPass is non-zero.
     */
    @Nullable
    private static EffectInstance march;
    /**
     * Temporal resolve shader that mixes the fresh march with reprojected history.
     */
    @Nullable
    private static EffectInstance resolve;
    /**
     * Shader that composites the resolved clouds onto the main target.
     */
    @Nullable
    private static EffectInstance apply;

    /**
     * Quality the current targets were created for; a mismatch in prepare forces a rebuild.
     */
    private static int builtQuality;
    /**
     * Set after a shader build failure or a draw that threw; keeps enabled() false until the
     * reload listener clears it.
     */
    private static boolean broken;
    /**
     * False after a rebuild, skipped(), or an early exit with no clouds. The next drawn frame then
     * marches every pixel and tells the resolve not to use history.
     */
    private static boolean historyValid;

    /** Матрицы прошлого кадра и общая для двух проходов. */
    private static final Matrix4f PREVIOUS = new Matrix4f();
    /**
     * Reused every frame to avoid allocation; INVERSE holds the inverse of VIEW_PROJECTION and
     * feeds both the march and the resolve.
     */
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    private static final Matrix4f INVERSE = new Matrix4f();

    /** Номер текущего кадра: выбирает фазу шахматки и дрожание. */
    private static int frame;

    /** По ним узнаём, что камера прыгнула и историю надо начать заново. */
    private static float lastYaw;
    private static float lastPitch;
    /**
     * The projection's m11 changes with the field of view, so a zoom breaks the exact-equality
     * still test in draw.
     */
    private static float lastProjScale;

    /** Куда дрейф унёс поле, по модулю периода. */
    private static double windX;
    /**
     * Kept within one 16384 period by wrap, so the float cast into originX keeps its precision.
     */
    private static double windZ;
    private static double boilY;

    /**
     * Zero means there was no previous frame, which makes the first wind step last zero seconds.
     */
    private static long lastNanos;

    /** Преобладающее направление ветра, радианы. */
    private static final double PREVAILING = 0.6;
    /**
     * Unit vector of PREVAILING. matrix() aligns the stretched map axis with it, independent of
     * the per-frame wobbling windDirX and windDirZ.
     */
    private static final float AXIS_X = (float) Math.cos(PREVAILING);
    private static final float AXIS_Z = (float) Math.sin(PREVAILING);

    /** Период карты верхнего слоя, метров. */
    private static final float HIGH_PERIOD = 8192.0F;

    /**
     * Размещение карты погоды для одного сида: сдвиг по u и v в долях карты.
     */
    private static final class Layout {
        /**
         * Seed the offsets were placed for; follow compares it against the CloudFront seeds to
         * decide whether to keep, copy or re-place them.
         */
        int seed;
        double u;
        double v;

        /** Ставит размещение: сид кладём, а доли — хэш по (сиду, соли). */
        void place(int newSeed, int salt) {
            seed = newSeed;
            // Mixes seed and salt with multiply and xor-shift steps. The low 24 bits of h give u
            // and the next 24 bits give v, each divided by 2^24, so both land in [0, 1). The same
            // (seed, salt) pair always yields the same offsets.
            long h = (long) newSeed * -7046029254386353131L ^ (long) salt * -4417276706812531889L;
            h ^= h >>> 29;
            h *= -4658895280553007687L;
            h ^= h >>> 32;
            u = (h & 0xFFFFFFL) / 16777216.0;
            v = ((h >>> 24) & 0xFFFFFFL) / 16777216.0;
        }

        /**
         * Copies all three fields, so a layout handed over from target to source keeps the drift
         * it has accumulated instead of jumping to a fresh hash.
         */
        void copy(Layout other) {
            seed = other.seed;
            u = other.u;
            v = other.v;
        }
    }

    /** Два размещения каждого слоя: откуда и куда идёт смешивание. */
    private static final Layout[] LOW = { new Layout(), new Layout() };
    /**
     * Index 0 is the source map and index 1 the target map of the current CloudFront blend.
     */
    private static final Layout[] HIGH = { new Layout(), new Layout() };

    /**
     * NaN marks that there is no previous camera: draw treats it as a cut, and advanceLayouts
     * moves nothing on that frame.
     */
    private static double lastEyeX = Double.NaN;
    private static double lastEyeZ;
    /**
     * Written by advanceWind and read by advanceLayouts in the same frame, so advanceWind has to
     * run first.
     */
    private static double stepX;
    private static double stepZ;
    private static double highStepX;
    private static double highStepZ;

    /** Диапазон высот, который заполняет слой облаков. */
    private static float layerBase = 620.0F;
    /**
     * Defaults until the first draw copies them from CloudFront.look(); after that layerTop is
     * kept at least 100 above layerBase.
     */
    private static float layerTop = 1850.0F;

    /** Последняя молния: где ударила и когда. */
    private static double flashX;
    private static double flashY;
    private static double flashZ;
    private static long flashNanos;
    /**
     * Lifetime of one flash in seconds; flash() returns 0 beyond it.
     */
    private static final float FLASH_SECONDS = 0.7F;

    /** Небо этого кадра рисовали мы. */
    private static boolean skyWasOurs;

    /** Облака только что нарисованы; тени считаются об их же поле. */
    private static boolean cloudsDrawn;

    /** Карта теней годна для этого кадра. */
    private static boolean shadowThisFrame;
    /** Карта снята под луной. */
    private static boolean shadowMoonlit;
    /** Покрытие, по которому считается средняя тень. */
    private static float shadowCover;
    /** Сдвиг центра карты к солнцу. */
    private static float areaX;
    private static float areaZ;

    /** Карту теней перерисовываем раз в столько кадров. */
    private static final int SHADOW_EVERY = 4;
    /**
     * Frames left before the shadow map has to be redrawn; each redraw resets it to SHADOW_EVERY.
     */
    private static int shadowDue;
    /**
     * Set when this frame's map may be reused on the next frame; render copies it into
     * shadowCarried and then clears it.
     */
    private static boolean shadowKept;
    /**
     * The shadow target last drawn into. After dispose the target is replaced, so the comparison
     * fails and a fresh map is drawn.
     */
    @Nullable
    private static TextureTarget shadowDrawnInto;
    /** Камера в момент снятия карты. */
    private static double shadowCameraX;
    /**
     * packShadow combines these with frameCameraX/Z to move the map centre by the camera travel
     * since the map was drawn.
     */
    private static double shadowCameraZ;
    /** Камера этого кадра. */
    private static double frameCameraX;
    private static double frameCameraZ;
    /** Карта осталась с прошлого кадра. */
    private static boolean shadowCarried;

    /** Направление ветра этого кадра. */
    private static float windDirX = 1.0F;
    /**
     * Recomputed from level time in advanceWind and sent to the march shader as WindDir.
     */
    private static float windDirZ;

    /** Буферы цветов для расчёта света, без выделения памяти. */
    private static final float[] ZENITH = new float[3];
    private static final float[] HORIZON = new float[3];
    private static final float[] FOG = new float[3];
    /**
     * Filled fresh each frame in light() and handed to CloudLight.
     */
    private static final float[] SUNLIGHT = new float[3];

    /** Выход CloudLight: четыре цвета по три числа. */
    private static final float[] LIGHT_UNIFORMS = new float[12];

    /** Начало шума и высота камеры. */
    private static float originX;
    /**
     * Eye position plus accumulated wind drift, wrapped by wrap(); this is the origin of the noise
     * lookup.
     */
    private static float originZ;
    /**
     * Also serves as the previous frame's camera height in draw's cut test, because it is compared
     * there before being overwritten.
     */
    private static float cameraY;

    /** Насколько ночью средняя тень светлеет. */
    private static final float NIGHT_OPEN = 0.7F;

    /** Работает ли сейчас эта реализация. */
    public static boolean enabled() {
        // False when quality is zero or after a failure; it does not check whether targets exist.
        return GfxConfig.cloudQuality > 0 && !broken;
    }

    /** Заменяют ли наши облака ванильные в этом кадре. */
    public static boolean replacesVanilla() {
        // skyWasOurs is set at the start of render even when render then returns early, and only
        // skipped() clears it.
        return skyWasOurs && enabled();
    }

    /** Небо рисовали не мы: облаков нет, история сброшена. */
    public static void skipped() {
        // With history invalidated, the next drawn frame marches every pixel instead of blending
        // stale data.
        skyWasOurs = false;
        historyValid = false;
    }

    /** Упала ли реализация; сбрасывается при перезагрузке ресурсов. */
    public static boolean broken() {
        return broken;
    }

    /** Готовы ли шейдеры и цели: проверка без побочки, для анализа. */
    public static boolean prepared() {
        // Builds nothing. prepare sets march and raw together in its success path, and dispose
        // clears them together.
        return march != null && raw != null;
    }

    public static int builtQuality() {
        return builtQuality;
    }

    /**
     * Zero before the first successful prepare or after dispose.
     */
    public static int marchWidth() {
        return raw != null ? raw.f_83915_ : 0;
    }

    public static int marchHeight() {
        return raw != null ? raw.f_83916_ : 0;
    }

    /** Вспышка прямо сейчас, 0..1. */
    public static float flashNow() {
        return flash();
    }

    /** Диапазон слоя в блоках. */
    public static float layerBase() {
        return layerBase;
    }

    public static float layerTop() {
        return layerTop;
    }

    /** Запоминает удар молнии на клиенте для вспышки в облаках. */
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Strikes are recorded only when the level's m_5776_ is true; otherwise the method
        // returns.
        if (!event.getLevel().m_5776_()) {
            return;
        }
        if (event.getEntity() instanceof LightningBolt bolt) {
            // The flash sits at the bolt's horizontal position and at the cloud layer base as it
            // stood at strike time.
            flashX = bolt.m_20185_();
            flashY = layerBase;
            flashZ = bolt.m_20189_();
            flashNanos = System.nanoTime();
        }
    }

    /**
     * Вспышка молнии, 0..1: гаснет за FLASH_SECONDS и мерцает.
     */
    private static float flash() {
        // flashNanos stays 0 until the first bolt, meaning no flash yet.
        if (flashNanos == 0L) {
            return 0.0F;
        }
        float t = (System.nanoTime() - flashNanos) / 1e9F;
        // A negative age never lights up; past FLASH_SECONDS the flash is over.
        if (t < 0.0F || t > FLASH_SECONDS) {
            return 0.0F;
        }
        // Worked example: at t = 0.35 s fade is 0.5, so the result is 0.25 times the wobble
        // factor; squaring fade makes the flash drop off fast.
        float fade = 1.0F - t / FLASH_SECONDS;
        float wobble = 0.65F + 0.35F * Mth.m_14089_(t * 48.0F);
        return Mth.m_14036_(fade * fade * wobble, 0.0F, 1.0F);
    }

    /** Рисует облака в основную цель. */
    public static void render(ClientLevel level, float partialTick, Matrix4f view, Matrix4f projection, Camera camera) {
        // Set before any early exit, so replacesVanilla() reports true even on frames where no
        // clouds end up drawn.
        skyWasOurs = true;
        cloudsDrawn = false;
        shadowThisFrame = false;

        // Карта прошлого кадра может пойти ещё раз, если её не перерисуем.
        shadowCarried = shadowKept;
        // Cleared so that a frame which exits early carries no map over to the next frame.
        shadowKept = false;

        // Settings are reloaded every frame, so config changes take effect without a restart.
        GfxConfig.load();
        // Clamped to 0..3 so it can index DIVISOR, STEPS, LIGHT_STEPS and SHADOW_SIZE.
        int quality = Mth.m_14045_(GfxConfig.cloudQuality, 0, 3);
        if (quality == 0 || broken || !SunLight.hasSky(level)) {
            // Облаков нет: история больше не годится.
            historyValid = false;
            return;
        }
        // Unlike the case above, a missing noise volume returns without invalidating history.
        if (!CloudNoise.ready()) {
            // Шум ещё не готов.
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        // prepare may have just set broken and cleared the shaders, so each field is checked
        // before draw uses it.
        if (!prepare(mc, main, quality) || march == null || resolve == null || apply == null || raw == null) {
            return;
        }

        long profStart = FrameProfiler.begin();
        try {
            draw(level, partialTick, view, projection, camera, main, quality);
        } catch (RuntimeException e) {
            // Выключаем облака до перезагрузки и возвращаем основную цель.
            broken = true;
            historyValid = false;
            // draw may have thrown with another target bound or with depth state changed.
            // Rebinding main restores the state later rendering expects, and a second failure here
            // is swallowed so the logged error stays the first one.
            try {
                main.m_83947_(true);
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
            } catch (RuntimeException ignored) {
            }
            AlviDor.LOGGER.error("[clouds] проход облаков упал, облака выключены до перезапуска", e);
        } finally {
            // Runs after draw on every path, including the exception path.
            FrameProfiler.endInner("облака", profStart);
        }
    }

    private static void draw(ClientLevel level, float partialTick, Matrix4f view,
                             Matrix4f projection, Camera camera, RenderTarget main, int quality) {
        // CloudFront has to be updated before look(), cover(), storm() and the seeds are read
        // below.
        CloudFront.update(level, partialTick);
        float[] look = CloudFront.look();

        advanceWind(level, partialTick, look);
        Vec3 eye = camera.m_90583_();
        float yaw = camera.m_90590_();
        float pitch = camera.m_90589_();
        // A cut is a jump of more than 64 blocks on any axis, or more than 90 degrees of wrapped
        // yaw or pitch difference. lastEye, cameraY, lastYaw and lastPitch still hold last frame's
        // values here, because they are updated after these tests.
        boolean cut = Double.isNaN(lastEyeX)
            || Math.abs(eye.f_82479_ - lastEyeX) > 64.0
            || Math.abs(eye.f_82481_ - lastEyeZ) > 64.0
            || Math.abs(eye.f_82480_ - cameraY) > 64.0
            || Math.abs(Mth.m_14177_(yaw - lastYaw)) > 90.0F
            || Math.abs(Mth.m_14177_(pitch - lastPitch)) > 90.0F;
        // Uses exact equality, so any movement, turn or zoom clears still; the resolve receives it
        // as the Still flag.
        boolean still = historyValid && !cut
            && eye.f_82479_ == lastEyeX && eye.f_82481_ == lastEyeZ
            && (float) eye.f_82480_ == cameraY
            && yaw == lastYaw && pitch == lastPitch
            && projection.m11() == lastProjScale;
        lastProjScale = projection.m11();
        lastYaw = yaw;
        lastPitch = pitch;

        // Shifting the origin by the accumulated wind makes the field drift past a fixed camera.
        originX = (float) wrap(eye.f_82479_ + windX);
        originZ = (float) wrap(eye.f_82481_ + windZ);
        cameraY = (float) eye.f_82480_;

        layerBase = look[0];
        // Example: a look giving base 620 and top 650 yields a top of 720, keeping the layer at
        // least 100 blocks thick.
        layerTop = Math.max(look[1], layerBase + 100.0F);
        // Must follow advanceWind, because it adds that call's wind steps to the camera movement.
        advanceLayouts(eye);

        // Projection times view; the inverse lets the shaders turn screen positions back into
        // world rays.
        Matrix4f viewProjection = VIEW_PROJECTION.set(projection).mul(view);
        Matrix4f inverse = INVERSE.set(viewProjection).invert();

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        EffectInstance m = march;
        m.m_108954_("WeatherMap", CloudNoise::weatherTexture);
        m.m_108960_("InverseViewProjection").m_5679_(inverse);

        // Вспышка: квадрат яркости на силу из настроек.
        float flashNow = flash();
        // Example: a raw flash of 0.5 with cloudFlash 2 gives 0.25 × 2 = 0.5.
        flashNow = flashNow * flashNow * GfxConfig.cloudFlash;

        // Шахматный марш: только при годной истории и без вспышки.
        boolean checker = historyValid && !cut && flashNow <= 0.0F && raw.f_83915_ > 1 && raw.f_83916_ > 1;
        // Checker marching needs valid history to fill the three quarters not marched this frame.
        // A cut, a flash, or a target one pixel wide or tall falls back to a full march. With
        // checker on, the low two frame bits pick the quarter and the remaining bits advance the
        // jitter, so each Halton step holds for one full four-frame cycle.
        int phase = checker ? (frame & 3) : 0;
        int seq = checker ? (frame >> 2) : frame;
        // Субпиксельное дрожание по Халтону.
        int i = seq & 7;
        m.m_108960_("Jitter").m_7971_((HALTON_X[i] - 0.5F), (HALTON_Y[i] - 0.5F));

        m.m_108960_("NoiseOrigin").m_5889_(originX, (float) (cameraY + boilY), originZ);
        m.m_108960_("CameraY").m_5985_(cameraY);
        // Seconds modulo 1024 keep the float small enough to stay precise in the shader.
        m.m_108960_("Time").m_5985_((float) ((System.nanoTime() / 1.0e9) % 1024.0));
        m.m_108960_("WindDir").m_7971_(windDirX, windDirZ);
        m.m_108960_("Cover").m_5985_(CloudFront.cover());
        m.m_108960_("Storm").m_5985_(CloudFront.storm());
        m.m_108960_("CloudBase").m_5985_(layerBase);
        m.m_108960_("CloudTop").m_5985_(layerTop);
        // Плотность: настройка, вид фронта и гроза.
        m.m_108960_("Density").m_5985_(GfxConfig.cloudDensity * look[2] * (1.0F + 0.6F * CloudFront.storm()));
        lookUniforms(m);

        light(m, level, partialTick);
        m.m_108960_("Flash").m_5805_((float) (flashX - eye.f_82479_), (float) (flashY - eye.f_82480_),
            (float) (flashZ - eye.f_82481_), flashNow);
        m.m_108960_("Steps").m_142617_(STEPS[quality]);
        m.m_108960_("LightSteps").m_142617_(LIGHT_STEPS[quality]);
        m.m_108960_("Frame").m_5985_((float) (seq & 1023));
        m.m_108960_("Checker").m_5889_(checker ? 2.0F : 1.0F, CHECKER_X[phase], CHECKER_Y[phase]);
        // Угол одного пикселя марша.
        m.m_108960_("PixelAngle").m_5985_(2.0F / Math.max(0.01F, projection.m11()) / Math.max(1, raw.f_83916_));

        frameCameraX = eye.f_82479_;
        frameCameraZ = eye.f_82481_;
        // Покрытие для средней тени, с учётом верхнего слоя.
        shadowCover = Math.max(CloudFront.cover(), 0.4F * look[16] * look[18]);
        // The mean-shadow cover just above is the larger of the front cover and
        // 0.4·look[16]·look[18]; for example, cover 0.3 with both at 1 gives 0.4. The decrement
        // only runs when the map can be reused, so with SHADOW_EVERY = 4 a redraw sets 4, the next
        // three frames reuse it (3, 2, 1) and the fourth redraws.
        if (GfxConfig.cloudShadows && shadow != null && shadowCarried && shadowDrawnInto == shadow
            && --shadowDue > 0) {
            // Берём карту прошлого кадра.
            shadowKept = true;
            shadowThisFrame = true;
        } else if (GfxConfig.cloudShadows && shadow != null) {
            shadowDue = SHADOW_EVERY;
            shadowDrawnInto = shadow;
            shadowCameraX = eye.f_82479_;
            shadowCameraZ = eye.f_82481_;
            // Солнце под горизонтом: тень от луны.
            shadowMoonlit = Astronomy.sunDir().y() < 0.0F;
            // Сдвигаем карту к свету, чтобы она лежала под облаками, отбрасывающими тень.
            Vector3f light = SunLight.dir();
            // Light y is held at 0.2 or more, so a low sun cannot push the offset toward infinity.
            float lx = light.x(), ly = Math.max(light.y(), 0.2F), lz = light.z();
            float len = Mth.m_14116_(lx * lx + ly * ly + lz * lz);
            // Distance along the light ray from camera height to the layer base; its horizontal
            // part becomes the map centre offset. Example: light (0.6, 0.8, 0), base 620, camera
            // at 70 give reach = 550 / 0.8 = 687.5, so areaX = 412.5 and areaZ = 0. A camera above
            // the base gives a negative reach, which shifts the map away from the light.
            float reach = (layerBase - cameraY) / (ly / len);
            areaX = lx / len * reach;
            areaZ = lz / len * reach;

            shadow.m_83947_(true);
            // 2 tells the shader the map is moonlit and 1 sunlit; the 0 set below returns it to
            // the normal screen march.
            m.m_108960_("ShadowPass").m_142617_(shadowMoonlit ? 2 : 1);
            m.m_108960_("ShadowArea").m_5889_(areaX, areaZ, SHADOW_AREA);
            m.m_108960_("ProjMat").m_5679_(ortho(shadow.f_83915_, shadow.f_83916_));
            m.m_108960_("OutSize").m_7971_((float) shadow.f_83915_, (float) shadow.f_83916_);
            m.m_108966_();
            bindVolumes(m);
            quad(shadow.f_83915_, shadow.f_83916_);
            unbindVolumes();
            m.m_108965_();
            m.m_108960_("ShadowPass").m_142617_(0);
            shadowThisFrame = true;
            shadowKept = true;
        } else {
            m.m_108960_("ShadowPass").m_142617_(0);
        }

        // Count of columns with the phase's parity. Example: width 481 with CHECKER_X 0 gives 482
        // / 2 = 241 columns; with CHECKER_X 1 it gives 481 / 2 = 240.
        int marchWidth = checker ? ((raw.f_83915_ + 1 - (int) CHECKER_X[phase]) / 2) : raw.f_83915_;
        int marchHeight = checker ? ((raw.f_83916_ + 1 - (int) CHECKER_Y[phase]) / 2) : raw.f_83916_;
        m.m_108960_("ShadowPass").m_142617_(0);
        raw.m_83947_(true);
        m.m_108960_("ProjMat").m_5679_(ortho(raw.f_83915_, raw.f_83916_));
        m.m_108960_("OutSize").m_7971_((float) raw.f_83915_, (float) raw.f_83916_);
        m.m_108966_();
        bindVolumes(m);
        quad(marchWidth, marchHeight);
        unbindVolumes();
        m.m_108965_();

        // History is read from last frame's output while the other texture is written, so no pass
        // reads and writes the same target.
        TextureTarget previous = HISTORY[current];
        TextureTarget next = HISTORY[current ^ 1];
        next.m_83947_(true);
        EffectInstance r = resolve;
        r.m_108954_("CurrentSampler", raw::m_83975_);
        r.m_108954_("HistorySampler", previous::m_83975_);
        r.m_108960_("ProjMat").m_5679_(ortho(next.f_83915_, next.f_83916_));
        r.m_108960_("OutSize").m_7971_((float) next.f_83915_, (float) next.f_83916_);
        r.m_108960_("InverseViewProjection").m_5679_(inverse);
        r.m_108960_("PreviousViewProjection").m_5679_(PREVIOUS);
        // A full march keeps more history (12 % fresh); in checker mode a quarter of the result is
        // fresh each frame.
        r.m_108960_("Blend").m_5985_(checker ? CHECKER_BLEND : 0.12F);
        r.m_108960_("HistoryValid").m_142617_(historyValid && !cut ? 1 : 0);
        r.m_108960_("Checker").m_5889_(checker ? 2.0F : 1.0F, CHECKER_X[phase], CHECKER_Y[phase]);
        r.m_108960_("MarchSize").m_7971_((float) marchWidth, (float) marchHeight);
        r.m_108960_("Still").m_142617_(still ? 1 : 0);
        r.m_108966_();
        quad(next.f_83915_, next.f_83916_);
        r.m_108965_();
        // Flips so that the texture just written becomes next frame's history.
        current ^= 1;

        main.m_83947_(true);
        EffectInstance a = apply;
        a.m_108954_("CloudSampler", next::m_83975_);
        a.m_108960_("ProjMat").m_5679_(ortho(main.f_83915_, main.f_83916_));
        a.m_108960_("OutSize").m_7971_((float) main.f_83915_, (float) main.f_83916_);
        a.m_108966_();
        // Облака премножены на альфу.
        RenderSystem.enableBlend();
        // The resolved texture holds premultiplied colour, so the source is added as is and the
        // scene is scaled by one minus cloud alpha.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        quad(main.f_83915_, main.f_83916_);
        a.m_108965_();

        // Stored after the resolve, so next frame reprojects against this frame's matrix.
        PREVIOUS.set(viewProjection);
        historyValid = true;
        frame++;
        cloudsDrawn = true;

        // Leaves the main target bound with depth test and depth writes off, the same state the
        // exception path restores.
        main.m_83947_(true);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Цвета света для марша через CloudLight: солнце, луна, небо и дымка.
     */
    private static void light(EffectInstance effect, ClientLevel level, float partialTick) {
        float height = Astronomy.sunDir().y();
        SunLight.update(level, partialTick);
        Vector3f dir = SunLight.dir();
        effect.m_108960_("SunDirection").m_5889_(dir.x(), dir.y(), dir.z());

        // Лунный свет: ночь, фаза луны, слабее в грозу.
        float storm = CloudFront.storm();
        // Moonlight is present only when the sun is below the horizon; at storm = 1, 20 % of it is
        // left.
        float moon = height < 0.0F
            ? 0.5F * Astronomy.nightAmount() * (1.0F + Mth.m_14089_(Astronomy.planetPhaseAngle()))
                * (1.0F - 0.8F * storm)
            : 0.0F;

        // Цвета неба и тумана копируем в буферы.
        float[] sky = Atmosphere.zenith();
        // Copies into fixed buffers rather than passing the source arrays on; HORIZON and FOG both
        // take the current shader fog colour.
        ZENITH[0] = sky[0];
        ZENITH[1] = sky[1];
        ZENITH[2] = sky[2];
        float[] fog = RenderSystem.getShaderFogColor();
        HORIZON[0] = fog[0];
        HORIZON[1] = fog[1];
        HORIZON[2] = fog[2];
        FOG[0] = fog[0];
        FOG[1] = fog[1];
        FOG[2] = fog[2];
        KenshiSkyRenderer.sunDiscTint(height, SUNLIGHT);

        // Fills LIGHT_UNIFORMS in place; offsets 0, 3, 6 and 9 start the four RGB colours read
        // below. Later, full rain halves HazeDistance.
        float[] u = CloudLight.uniforms(LIGHT_UNIFORMS, ZENITH, HORIZON, FOG, SUNLIGHT,
            height, moon, 0.55F * storm,
            GfxConfig.cloudSunLight, GfxConfig.cloudAmbient, GfxConfig.moonTint);
        effect.m_108960_("SunColour").m_5889_(u[0], u[1], u[2]);
        effect.m_108960_("SkyTop").m_5889_(u[3], u[4], u[5]);
        effect.m_108960_("SkyBottom").m_5889_(u[6], u[7], u[8]);
        effect.m_108960_("HazeColour").m_5889_(u[9], u[10], u[11]);
        // В дождь дымка ближе.
        effect.m_108960_("HazeDistance").m_5985_(GfxConfig.cloudHaze * (1.0F - 0.5F * CloudFront.rain()));
    }

    /**
     * Двигает ветер нижнего и верхнего слоя. Один раз на кадр, чтобы марш и
     * карта теней не разошлись.
     */
    private static void advanceWind(ClientLevel level, float partialTick, float[] look) {
        long now = System.nanoTime();
        // Capped at 0.25 s so a stall does not fling the clouds; zero on the first call.
        double seconds = lastNanos == 0L ? 0.0 : Math.min(0.25, (now - lastNanos) / 1.0e9);
        lastNanos = now;
        // Drift stops while m_91104_ reports true, though the wind direction below still follows
        // level time.
        if (Minecraft.m_91087_().m_91104_()) {
            seconds = 0.0;
        }
        // Level time in thousands of ticks; the two sines let the bearing wander up to 0.5 rad
        // either side of PREVAILING.
        double hours = (level.m_46468_() + partialTick) / 1000.0;
        double bearing = PREVAILING + 0.35 * Math.sin(hours / 7.0) + 0.15 * Math.sin(hours / 2.3);
        windDirX = (float) Math.cos(bearing);
        windDirZ = (float) Math.sin(bearing);
        // Storm raises the speed factor from 0.8 to 1.6.
        double speed = GfxConfig.cloudWind * look[14] * (0.8 + 0.8 * CloudFront.storm());
        stepX = windDirX * speed * seconds;
        stepZ = windDirZ * speed * seconds;
        double high = GfxConfig.cloudWind * look[23];
        highStepX = windDirX * high * seconds;
        highStepZ = windDirZ * high * seconds;
        // Wrapped to stay within one 16384 period, keeping the float origin precise.
        windX = wrap(windX + stepX);
        windZ = wrap(windZ + stepZ);
        // Vertical drift of the noise at the look's rate, added to the Y of NoiseOrigin.
        boilY = wrap(boilY + look[13] * seconds);
    }

    /**
     * Сдвигает размещения карт обоих слоёв вслед за камерой и ветром.
     */
    private static void advanceLayouts(Vec3 eye) {
        // The first frame has no previous eye, so the maps do not move.
        double dx = Double.isNaN(lastEyeX) ? 0.0 : eye.f_82479_ - lastEyeX;
        double dz = Double.isNaN(lastEyeX) ? 0.0 : eye.f_82481_ - lastEyeZ;
        lastEyeX = eye.f_82479_;
        lastEyeZ = eye.f_82481_;

        int seedFrom = CloudFront.seedFrom();
        int seedTo = CloudFront.seedTo();
        // Different salts give the low and high layers unrelated offsets for the same seed.
        follow(LOW, seedFrom, seedTo, 1);
        follow(HIGH, seedFrom, seedTo, 2);

        for (int side = 0; side < 2; side++) {
            float[] l = side == 0 ? CloudFront.lookFrom() : CloudFront.lookTo();
            // matrix returns the shared array, so move uses it before the buffer is rewritten; low
            // and high use separate buffers.
            float[] m = matrix(MATRIX_A, l[3], l[4], CloudNoise.WEATHER_PERIOD);
            // Camera travel plus wind step: the maps scroll with the camera so the field stays
            // fixed in the world, and they also drift with the wind.
            move(LOW[side], m, dx + stepX, dz + stepZ);
            float[] h = matrix(MATRIX_B, l[21], l[22], HIGH_PERIOD);
            move(HIGH[side], h, dx + highStepX, dz + highStepZ);
        }
    }

    private static void follow(Layout[] pair, int seedFrom, int seedTo, int salt) {
        // Nothing changes while both seeds still match.
        if (pair[0].seed == seedFrom && pair[1].seed == seedTo) {
            return;
        }
        // When the old target becomes the new source, its accumulated offset is kept, so the
        // visible field does not jump at the handover.
        if (pair[1].seed == seedFrom) {
            pair[0].copy(pair[1]);
        } else if (pair[0].seed != seedFrom) {
            pair[0].place(seedFrom, salt);
        }
        // Equal seeds share one layout, which lookUniforms detects to force the blend value.
        if (seedTo == seedFrom) {
            pair[1].copy(pair[0]);
        } else {
            pair[1].place(seedTo, salt);
        }
    }

    private static void move(Layout layout, float[] m, double dx, double dz) {
        layout.u += m[0] * dx + m[1] * dz;
        layout.v += m[2] * dx + m[3] * dz;
        // Subtracting the floor keeps u and v in [0, 1) for movement of either sign.
        layout.u -= Math.floor(layout.u);
        layout.v -= Math.floor(layout.v);
    }

    private static final float[] MATRIX_A = new float[4];
    private static final float[] MATRIX_B = new float[4];

    /**
     * Матрица из метров в доли карты; вдоль оси ветра поле растянуто.
     */
    private static float[] matrix(float[] into, float group, float stretch, float period) {
        // Example: period 8192, group 1 and stretch 2 give across = 1/8192 and along = 1/16384, so
        // the map repeats every 16384 m along the prevailing axis and every 8192 m across it.
        // group is held at 0.05 or more and stretch at 1 or more.
        float across = 1.0F / (period * Math.max(0.05F, group));
        float along = across / Math.max(1.0F, stretch);
        // The rows project a metre offset onto the prevailing axis (u) and its perpendicular (v).
        into[0] = AXIS_X * along;
        into[1] = AXIS_Z * along;
        into[2] = -AXIS_Z * across;
        into[3] = AXIS_X * across;
        return into;
    }

    /** Юниформы вида облаков из фронта. */
    private static void lookUniforms(EffectInstance m) {
        float[] l = CloudFront.look();
        float[] a = CloudFront.lookFrom();
        float[] b = CloudFront.lookTo();
        float blend = CloudFront.blend();

        float[] ma = matrix(MATRIX_A, a[3], a[4], CloudNoise.WEATHER_PERIOD);
        float[] mb = matrix(MATRIX_B, b[3], b[4], CloudNoise.WEATHER_PERIOD);
        // Равные сиды — одна карта, без смешивания.
        float mapBlend = LOW[0].seed == LOW[1].seed ? 1.0F : blend;
        // mapBlend is forced to 1 when both low layouts share a seed; otherwise it takes
        // CloudFront's blend.
        m.m_108960_("MapA").m_5805_(ma[0], ma[1], ma[2], ma[3]);
        m.m_108960_("MapAOffset").m_7971_((float) LOW[0].u, (float) LOW[0].v);
        m.m_108960_("MapB").m_5805_(mb[0], mb[1], mb[2], mb[3]);
        m.m_108960_("MapBOffset").m_7971_((float) LOW[1].u, (float) LOW[1].v);
        m.m_108960_("MapBlend").m_5985_(mapBlend);
        m.m_108960_("MapTexel").m_7971_(
            CloudNoise.WEATHER_PERIOD * a[3] / 512.0F,
            CloudNoise.WEATHER_PERIOD * b[3] / 512.0F);

        float billow = l[5];
        float detail = l[6];
        // The three weights always sum to 1: detail takes its share and billow splits the rest.
        // Example: billow 0.25 and detail 0.2 give (0.6, 0.2, 0.2).
        m.m_108960_("Billow").m_5889_((1 - detail) * (1 - billow), (1 - detail) * billow, detail);
        float kindMin = l[7];
        // The upper bound is held at or above the lower one.
        m.m_108960_("KindRange").m_7971_(kindMin, Math.max(kindMin, l[8]));
        m.m_108960_("Sharp").m_5985_(l[9]);
        m.m_108960_("Erosion").m_5985_(l[10]);
        m.m_108960_("Lid").m_5985_(l[11]);
        // Soft is held at 0.02 or more.
        m.m_108960_("Soft").m_5985_(Math.max(0.02F, l[12]));
        m.m_108960_("Shade").m_5985_(l[15]);

        // Верхний слой.
        float[] ha = matrix(MATRIX_A, a[21], a[22], HIGH_PERIOD);
        // ha and hb reuse MATRIX_A and MATRIX_B; ma and mb were already uploaded above, before the
        // buffers are overwritten.
        float[] hb = matrix(MATRIX_B, b[21], b[22], HIGH_PERIOD);
        m.m_108960_("High").m_5805_(l[16], l[17], l[18], l[19]);
        m.m_108960_("HighLook").m_5805_(l[20], HIGH_PERIOD * a[21] / 512.0F,
            HIGH_PERIOD * b[21] / 512.0F, 0.0F);
        m.m_108960_("HighA").m_5805_(ha[0], ha[1], ha[2], ha[3]);
        m.m_108960_("HighAOffset").m_7971_((float) HIGH[0].u, (float) HIGH[0].v);
        m.m_108960_("HighB").m_5805_(hb[0], hb[1], hb[2], hb[3]);
        m.m_108960_("HighBOffset").m_7971_((float) HIGH[1].u, (float) HIGH[1].v);
        m.m_108960_("HighBlend").m_5985_(HIGH[0].seed == HIGH[1].seed ? 1.0F : blend);
    }

    private static double wrap(double value) {
        double period = 16384.0;
        // Example: wrap(-10) = 16374 and wrap(16390) = 6.
        return value - Math.floor(value / period) * period;
    }

    /** Падают ли сейчас тени от облаков. */
    public static boolean castsShadows() {
        // Needs clouds drawn and a shadow map made or reused this frame, so it turns false once
        // packShadow clears the flags.
        return cloudsDrawn && shadowThisFrame && enabled() && GfxConfig.cloudShadows && shadow != null;
    }

    /** Передаёт тени облаков в шейдер и сбрасывает флаги кадра. */
    public static void packShadow(EffectInstance effect) {
        boolean on = castsShadows();
        // The flags are cleared on each call, so a second packShadow in the same frame sends
        // CloudShadowOn = 0.
        cloudsDrawn = false;
        shadowThisFrame = false;

        effect.m_108960_("CloudShadowOn").m_142617_(on ? 1 : 0);
        // When on, CloudArea adds the camera travel since the map was drawn to its offset, so a
        // reused map stays aligned with the world.
        if (!on) {
            return;
        }
        // Центр карты относительно нынешней камеры.
        effect.m_108960_("CloudArea").m_5889_(
            areaX + (float) (shadowCameraX - frameCameraX),
            areaZ + (float) (shadowCameraZ - frameCameraZ),
            SHADOW_AREA);
        effect.m_108960_("CloudCameraY").m_5985_(cameraY);
        effect.m_108960_("CloudLayer").m_7971_(layerBase, layerTop);
        // Средняя освещённость под облаками; ночью светлее.
        float mean = 1.0F - 0.7F * Mth.m_14036_(shadowCover, 0.0F, 1.0F);
        // mean is 1 − 0.7 × cover, for example 0.65 for cover 0.5; when moonlit it moves 70 % of
        // the way toward 1, giving 0.895.
        if (shadowMoonlit) {
            mean = Mth.m_14179_(NIGHT_OPEN, mean, 1.0F);
        }
        effect.m_108960_("CloudMean").m_5985_(mean);
        effect.m_108960_("CloudShadowStrength").m_5985_(GfxConfig.cloudShadowStrength);
        effect.m_108960_("CloudScatter").m_5985_(GfxConfig.cloudScatter);
    }

    /**
     * Привязывает 3D-шум к своим юнитам напрямую через GL; адреса сэмплеров
     * ищутся один раз на шейдер.
     */
    private static void bindVolumes(EffectInstance effect) {
        // Uniform locations are looked up once per shader instance; weak keys let an entry go once
        // its instance is no longer referenced.
        int[] at = VOLUME_LOCATIONS.computeIfAbsent(effect, e -> new int[] {
            GL20.glGetUniformLocation(e.m_108943_(), "ShapeNoise"),
            GL20.glGetUniformLocation(e.m_108943_(), "DetailNoise") });
        // Called after the effect is applied, because glUniform1i writes to the program currently
        // in use.
        GlStateManager._activeTexture(33990);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, CloudNoise.shapeTexture());
        GlStateManager._activeTexture(33991);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, CloudNoise.detailTexture());
        GlStateManager._activeTexture(33984);
        GL20.glUniform1i(at[0], SHAPE_UNIT);
        GL20.glUniform1i(at[1], DETAIL_UNIT);
    }

    private static final Map<EffectInstance, int[]> VOLUME_LOCATIONS =
        new WeakHashMap<>();

    private static void unbindVolumes() {
        // Clears both 3D bindings after each pass, so later draws do not see these volumes.
        GlStateManager._activeTexture(33990);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        GlStateManager._activeTexture(33991);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        GlStateManager._activeTexture(33984);
    }

    /** Полноэкранный квад в пиксельных координатах; z внутри ортопроекции 0.1..1000. */
    private static void quad(int width, int height) {
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        // Positions only, at z = 500, inside the 0.1..1000 depth range of ortho.
        builder.m_5483_(0.0, 0.0, 500.0).m_5752_();
        builder.m_5483_(width, 0.0, 500.0).m_5752_();
        builder.m_5483_(width, height, 500.0).m_5752_();
        builder.m_5483_(0.0, height, 500.0).m_5752_();
        BufferUploader.m_231209_(builder.m_231175_());
    }

    private static final Matrix4f ORTHO = new Matrix4f();

    private static Matrix4f ortho(int width, int height) {
        // Returns one shared matrix that each call overwrites; every caller uploads it before
        // ortho is called again.
        return ORTHO.setOrtho(0.0F, width, 0.0F, height, 0.1F, 1000.0F);
    }

    private static boolean prepare(Minecraft mc, RenderTarget main, int quality) {
        // Example: a 1920×1080 main target at quality 3 (divisor 2) gives 960×540, and at quality
        // 1 (divisor 4) gives 480×270; the minimum is 1×1.
        int width = Math.max(1, main.f_83915_ / DIVISOR[quality]);
        int height = Math.max(1, main.f_83916_ / DIVISOR[quality]);
        // Any resize or quality change discards the whole set and rebuilds it.
        if (raw != null && (raw.f_83915_ != width || raw.f_83916_ != height || builtQuality != quality)) {
            dispose();
        }
        if (raw != null) {
            return true;
        }
        try {
            // The shadow map size depends only on quality.
            shadow = new TextureTarget(SHADOW_SIZE[quality], SHADOW_SIZE[quality], false, Minecraft.f_91002_);
            shadow.m_83936_(GL11.GL_LINEAR);
            raw = HdrFrame.target(width, height, true);
            raw.m_83936_(GL11.GL_LINEAR);
            for (int i = 0; i < 2; i++) {
                HISTORY[i] = HdrFrame.target(width, height, true);
                HISTORY[i].m_83936_(GL11.GL_LINEAR);
            }
            march = new EffectInstance(mc.m_91098_(), "alvidor:clouds");
            resolve = new EffectInstance(mc.m_91098_(), "alvidor:clouds_resolve");
            apply = new EffectInstance(mc.m_91098_(), "alvidor:clouds_apply");
            builtQuality = quality;
            // New history targets hold nothing yet, so the next frame must not blend with them.
            historyValid = false;
            AlviDor.LOGGER.warn("[clouds] объёмные облака готовы: {}x{}, {} шагов марша", width, height, STEPS[quality]);
            return true;
        } catch (Exception e) {
            AlviDor.LOGGER.error("[clouds] шейдеры облаков не собрались, облаков не будет", e);
            // broken is set before dispose so enabled() turns false, and render returns early on
            // later frames until a reload.
            broken = true;
            dispose();
            return false;
        }
    }

    private static void dispose() {
        // Null handles are skipped, so dispose can run on a partly built set, as the failure path
        // in prepare does.
        for (EffectInstance effect : new EffectInstance[] { march, resolve, apply }) {
            if (effect != null) {
                effect.close();
            }
        }
        march = null;
        resolve = null;
        apply = null;
        if (raw != null) {
            raw.m_83930_();
            raw = null;
        }
        if (shadow != null) {
            shadow.m_83930_();
            shadow = null;
        }
        // Forgets the last shadow target, so the next shadow pass redraws instead of reusing.
        shadowDrawnInto = null;
        shadowKept = false;
        shadowThisFrame = false;
        for (int i = 0; i < 2; i++) {
            if (HISTORY[i] != null) {
                HISTORY[i].m_83930_();
                HISTORY[i] = null;
            }
        }
        historyValid = false;
    }

    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // A resource reload releases everything and clears broken, so shaders and targets are
        // rebuilt on the next render.
        event.registerReloadListener((ResourceManagerReloadListener) resources -> {
            dispose();
            broken = false;
        });
    }
}

/*
 * Each frame, after cutout blocks, render() checks config, world and shader state, then advances
 * data loading and GPU uploads around the camera. It then asks the native selector for visible
 * terrain nodes, using frustum planes built from a far-pass projection. The nodes are drawn
 * nearest first into an offscreen color and depth target sized like the main framebuffer, using
 * projFar, whose near plane follows the vanilla view distance. A composite pass then blends that
 * target over the main framebuffer, remapping its depth through proj × inverse(projFar). proj,
 * projFar, planes, nodes and order are static scratch shared by render, drawPass and composite
 * within one call.
 */
package com.alvidor.client.horizon;

import com.alvidor.AlviDor;
import com.alvidor.client.gfx.SunShadows;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/** Рисует дальнюю землю отдельным проходом в свою цель и затем накладывает её на основной кадр. */
@OnlyIn(Dist.CLIENT)
public final class HorizonRenderer {
    private HorizonRenderer() {}

    // Запас дальней плоскости сверх радиуса дали.
    private static final float FAR_MARGIN = 1.3f;
    /**
     * Passed to select() as its range argument, next to the configured radius.
     */
    private static final float RANGE = 448.0f;

    /**
     * proj is the frame projection with only the far plane pushed out. composite() uses it to map
     * far-pass depth into the main depth buffer.
     */
    private static final Matrix4f proj = new Matrix4f();
    /**
     * Projection for the far pass itself: the frame frustum with the extended far plane and a near
     * plane derived from the vanilla view distance. It is also the source of the culling planes.
     */
    private static final Matrix4f projFar = new Matrix4f();

    private static TextureTarget target;
    private static final Matrix4f clip = new Matrix4f(), mv = new Matrix4f();

    /** Шесть плоскостей отсечения, по четыре коэффициента (x, y, z, w) на каждую. */
    private static final float[] planes = new float[24];
    /**
     * Holds four floats per node as written by select(). It is replaced with a larger array when
     * select() reports it too small, and the larger array is kept for later frames.
     */
    private static float[] nodes = new float[4 * 1024];
    private static int lastCount;
    /**
     * projWarned limits the nonstandard-projection warning to one log line. failed, once set by an
     * exception in render(), disables drawing until restart.
     */
    private static boolean projWarned, failed;
    private static int lastCalls;

    /** При смене ресурсов сбрасываются кешированные тинты блоков. */
    public static void resourcesReloaded() {
        BlockTint.clear();
    }

    // Данные и GPU готовы, очередь загрузки пуста.
    public static boolean settled() {
        return HorizonData.ready() && HorizonGpu.ready() && HorizonGpu.queued() == 0;
    }

    static int lastCount() {
        return lastCount;
    }
    static int lastCalls() {
        return lastCalls;
    }

    public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) return;
        // В проходе теней даль не рисуется.
        if (SunShadows.inShadowPass()) return;
        LodConfig.load();
        if (!LodConfig.enabled || failed) return;
        // С активным шейдерпаком даль не рисуется.
        if (com.alvidor.client.sky.ShaderPackCompat.shaderPackActive()) return;
        Minecraft mc = Minecraft.m_91087_();

        if (!HorizonWorldInfo.known() || !activeIn(mc)) return;
        ShaderInstance shader = HorizonShader.terrain();
        if (shader == null) return;
        try {
        Vec3 cam = e.getCamera().m_90583_();

        // start is only invoked while data is not ready, and the second check skips the frame
        // until it reports ready.
        if (!HorizonData.ready()) HorizonData.start(cam.f_82479_, cam.f_82481_);
        if (!HorizonData.ready()) return;

        HorizonColumns.pump(mc, cam.f_82479_, cam.f_82481_);
        HorizonGpu.frame(cam.f_82479_, cam.f_82481_, LodConfig.radiusBlocks);

        // Радиус ванильной прорисовки в блоках.
        int detailRadius = mc.f_91066_.m_193772_() * 16;
        // Passed to select() as feetY, so that argument is always 0 here.
        int hole = 0;

        Matrix4f view = e.getPoseStack().m_85850_().m_252922_();
        // Ближняя плоскость дали зависит от радиуса прорисовки, дальняя — от радиуса дали с запасом.
        float far = LodConfig.radiusBlocks * FAR_MARGIN;
        // Near is a sixth of the detail radius, clamped to 4..48 blocks. For example, 12 chunks
        // give 192/6 = 32, 2 chunks give 32/6 ≈ 5.3, and 32 chunks give 85.3, which clamps to 48.
        float near = Math.max(4f, Math.min(48f, detailRadius / 6f));
        // Both matrices must be derivable. If either fails, proj and projFar fall back to the
        // unmodified frame projection and drawing still proceeds.
        if (!retarget(projFar, e.getProjectionMatrix(), near, far)
                || !extendProjection(e.getProjectionMatrix(), far)) {
            if (!projWarned) {
                projWarned = true;
                AlviDor.LOGGER.warn("[horizon] проекция кадра нестандартная - дальняя плоскость не расширена: {}", e.getProjectionMatrix());
            }
            proj.set(e.getProjectionMatrix());
            projFar.set(proj);
        }
        // Planes come from projFar, so culling uses the far-pass near plane and the extended far
        // distance.
        buildPlanes(view);

        // Если буфера узлов мало, нативка вернёт минус нужное число узлов.
        int n = HorizonNative.select((float) cam.f_82479_, (float) cam.f_82480_, (float) cam.f_82481_, planes, hole, LodConfig.radiusBlocks, RANGE, nodes);
        // Values from -1 to -999 mean the node buffer is too small. The array is then resized to
        // the needed count plus 256 spare nodes, and select runs once more.
        if (n < 0 && n > -1000) {
            nodes = new float[(-n + 256) * 4];
            n = HorizonNative.select((float) cam.f_82479_, (float) cam.f_82480_, (float) cam.f_82481_, planes, hole, LodConfig.radiusBlocks, RANGE, nodes);
        }
        // Any negative result, including errors at or below -1000, is recorded as zero nodes and
        // ends the frame.
        lastCount = Math.max(0, n);
        if (n <= 0) return;

        drawPass(n, cam, view, shader, mc, detailRadius);
        } catch (Throwable t) {
            // Ошибка отключает даль до перезапуска, чтобы не падать каждый кадр.
            failed = true;
            AlviDor.LOGGER.error("[horizon] отрисовка сломалась - даль выключена до перезапуска", t);
        }
    }

    // Даль рисуется только в верхнем мире.
    static boolean activeIn(Minecraft mc) {
        return mc.f_91073_ != null && mc.f_91073_.m_46472_() == net.minecraft.world.level.Level.f_46428_;
    }

    private static boolean extendProjection(Matrix4f p, float far) {
        // nearLimit -1 keeps the near plane recovered from p, so proj changes only its far
        // distance.
        return retarget(proj, p, -1.0f, far);
    }

    /** Переносит дальнюю плоскость перспективной проекции на far; при nearLimit > 0 заменяет и ближнюю. Для непонятной проекции возвращает false. */
    private static boolean retarget(Matrix4f dst, Matrix4f p, float nearLimit, float far) {
        // dst starts as a copy of p, so a false return leaves dst equal to p.
        dst.set(p);
        float m30 = dst.m03(), m31 = dst.m13(), m32 = dst.m23(), m33 = dst.m33();
        float m20 = dst.m02(), m21 = dst.m12(), m22 = dst.m22(), m23 = dst.m32();
        // The variables read the bottom (w) row. peak is that row's largest-magnitude entry among
        // the first three columns, and pz is the z-row entry in the same column, so the divide is
        // found whichever column carries it.
        float peak = Math.abs(m30) > Math.abs(m31) ? m30 : m31;
        float pz = Math.abs(m30) > Math.abs(m31) ? m20 : m21;
        if (Math.abs(m32) > Math.abs(peak)) { peak = m32; pz = m22; }
        // A near-zero peak means there is no perspective divide, as in an orthographic matrix, and
        // such a matrix is rejected.
        if (Math.abs(peak) < 1e-6f) return false;
        // For a standard projection with near 1 and far 3, the w row holds -1 and the z row holds
        // -2 and -3. That gives a = -2, b = -3 and near = -3 / (-2 - 1) = 1, recovering the
        // original near plane.
        float a = -pz / peak;
        float b = m23 + a * m33;
        if (Math.abs(a - 1f) < 1e-6f) return false;
        float near = b / (a - 1f);
        // Rejects a recovered near that is not positive, is infinite, or is not in front of the
        // new far plane. The !(near > 0f) form also rejects NaN.
        if (!(near > 0f) || near >= far || !Float.isFinite(near)) return false;
        if (nearLimit > 0f) near = nearLimit;
        // Rebuilds the z row for the new near/far pair by scaling the w row, so it stays valid
        // whichever column carries the divide. With near 1 and far 10, na = -11/9 and nb = -20/9.
        float na = (far + near) / (near - far);
        float nb = (2f * far * near) / (near - far);
        dst.m02(-na * m30);
        dst.m12(-na * m31);
        dst.m22(-na * m32);
        dst.m32(nb - na * m33);
        return true;
    }

    /** Плоскости отсечения из projFar * view. */
    private static void buildPlanes(Matrix4f view) {
        // Forms the six planes as sums and differences of the w row with the x, y and z rows of
        // projFar × view, in the order left, right, bottom, top, near, far. The planes are not
        // normalized.
        clip.set(projFar).mul(view);
        float ax = clip.m00(), ay = clip.m10(), az = clip.m20(), aw = clip.m30();
        float bx = clip.m01(), by = clip.m11(), bz = clip.m21(), bw = clip.m31();
        float cx = clip.m02(), cy = clip.m12(), cz = clip.m22(), cw = clip.m32();
        float dx = clip.m03(), dy = clip.m13(), dz = clip.m23(), dw = clip.m33();
        set(0, dx + ax, dy + ay, dz + az, dw + aw);
        set(1, dx - ax, dy - ay, dz - az, dw - aw);
        set(2, dx + bx, dy + by, dz + bz, dw + bw);
        set(3, dx - bx, dy - by, dz - bz, dw - bw);
        set(4, dx + cx, dy + cy, dz + cz, dw + cw);
        set(5, dx - cx, dy - cy, dz - cz, dw - cw);
    }

    private static void set(int i, float x, float y, float z, float w) {
        // Plane i occupies planes[4i..4i+3], so i = 5 fills indices 20 to 23, the end of the
        // 24-float array.
        int o = i * 4;
        planes[o] = x;
        planes[o + 1] = y;
        planes[o + 2] = z;
        planes[o + 3] = w;
    }

    /** Рисует выбранные узлы в отдельную цель и накладывает её на основной кадр. */
    private static void drawPass(int count, Vec3 cam, Matrix4f view, ShaderInstance shader, Minecraft mc, int detailRadius) {
        mc.f_91063_.m_109154_().m_109896_();
        shader.m_173356_("HorizonFogEnd").m_5985_(LodConfig.radiusBlocks);
        shader.m_173356_("HorizonSlope").m_5985_(LodConfig.slopeShading ? 1f : 0f);
        // Each camera coordinate is reduced modulo 1024 before the float cast. Java's % keeps the
        // sign, so -1500 becomes -476.
        shader.m_173356_("HorizonCam").m_5889_((float) (cam.f_82479_ % 1024.0), (float) (cam.f_82480_ % 1024.0), (float) (cam.f_82481_ % 1024.0));
        // Координаты спрайта неподвижной воды в атласе блоков.
        TextureAtlasSprite waterSprite = mc.m_91304_()
                .m_119428_(net.minecraft.world.inventory.InventoryMenu.f_39692_)
                .m_118316_(new ResourceLocation("minecraft", "block/water_still"));

        // Passes the sprite bounds as u0, v0, u1, v1, each rounded by q().
        shader.m_173356_("HorizonWater").m_5805_(q(waterSprite.m_118409_()), q(waterSprite.m_118411_()), q(waterSprite.m_118410_()), q(waterSprite.m_118412_()));
        com.alvidor.client.sky.atmo.Atmosphere.update(mc.f_91073_, mc.m_91296_());
        com.alvidor.client.gfx.SunLight.update(mc.f_91073_, mc.m_91296_());
        com.alvidor.client.sky.atmo.Atmosphere.pack(shader);
        com.alvidor.client.gfx.ForwardLight.pack(shader, false);
        HorizonChunkMask.update(mc, cam.f_82479_, cam.f_82481_);
        HorizonChunkMask.bind(shader, cam.f_82479_, cam.f_82481_);

        // Отдельная цель размером с основной кадр.
        RenderTarget main = mc.m_91385_();
        // The target is created lazily with a depth attachment and a transparent clear colour. It
        // is resized whenever the main framebuffer size changes, so its depth texture lines up
        // pixel for pixel in composite().
        if (target == null) {
            target = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            target.m_83931_(0f, 0f, 0f, 0f);
        } else if (target.f_83915_ != main.f_83915_ || target.f_83916_ != main.f_83916_) {
            target.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
        }
        // The target is cleared and then bound with its viewport every frame, so nodes from an
        // earlier frame never remain.
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // Состояние GL задаём явно.
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthFunc(GL11.GL_LEQUAL);
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        int calls = 0;
        try {
            // Текущие текстуры в Sampler0..11, затем атлас блоков в Sampler0.
            for (int t = 0; t < 12; t++)
                shader.m_173350_("Sampler" + t, com.mojang.blaze3d.systems.RenderSystem.getShaderTexture(t));
            // Overrides Sampler0 with the block atlas, which the water sprite UVs above refer to.
            shader.m_173350_("Sampler0", mc.m_91097_().m_118506_(net.minecraft.world.inventory.InventoryMenu.f_39692_).m_117963_());
            // The projection uniform gets projFar, matching the planes used for selection. proj is
            // used only in composite().
            if (shader.f_173309_ != null) shader.f_173309_.m_5679_(projFar);
            if (shader.f_173312_ != null) shader.f_173312_.m_5805_(1f, 1f, 1f, 1f);
            mv.set(view);
            if (shader.f_173308_ != null) shader.f_173308_.m_5679_(mv);
            RenderSystem.setupShaderLights(shader);
            shader.m_173363_();
            // HorizonOffset may be absent from the shader. Nodes are then drawn without a per-node
            // offset.
            Uniform off = shader.m_173348_("HorizonOffset");

            // Узлы сортируются от ближних к дальним.
            if (order.length < count) order = new long[Integer.highestOneBit(count) * 2];
            for (int i = 0; i < count; i++) {
                float cx = nodes[i * 4] + nodes[i * 4 + 2] * 0.5f - (float) cam.f_82479_;
                float cz = nodes[i * 4 + 1] + nodes[i * 4 + 2] * 0.5f - (float) cam.f_82481_;
                // The high 32 bits hold the raw bits of the squared horizontal distance to the
                // node centre, and the low 32 bits hold the node index. Non-negative floats' bit
                // patterns sort like their values, so sorting the longs orders nodes by distance,
                // with ties broken by index. Example: size 64 at x=100, z=200 with the camera at
                // the origin gives centre (132, 232) and distance² 71248.
                order[i] = ((long) Float.floatToRawIntBits(cx * cx + cz * cz) << 32) | i;
            }
            java.util.Arrays.sort(order, 0, count);
            for (int oi = 0; oi < count; oi++) {
                int i = (int) (order[oi] & 0xffffffffL);
                int x = Math.round(nodes[i * 4]), z = Math.round(nodes[i * 4 + 1]);
                int extent = Math.round(nodes[i * 4 + 2]);
                float lfloat = nodes[i * 4 + 3];
                // The fractional level rounds up only above .25, so 2.3 gives 3 and 2.2 gives 2.
                // The mesh is then fetched with step 1 << lod, which is 8 for lod 3.
                int lod = (int) lfloat + (lfloat - (int) lfloat > 0.25f ? 1 : 0);
                HorizonGpu.Mesh m = HorizonGpu.get(x, z, extent, 1 << lod);
                // Nodes with no mesh yet are skipped this frame.
                if (m == null) continue;
                if (off != null) {
                    // The offset is relative to the camera, with y set to -cam.y, and it is
                    // uploaded before each draw.
                    off.m_5889_((float) (x - cam.f_82479_), (float) (-cam.f_82480_), (float) (z - cam.f_82481_));
                    off.m_85633_();
                }
                // calls counts only draws that HorizonGpu.draw reports as done. The total is
                // published as lastCalls after composite.
                if (HorizonGpu.draw(m)) calls++;
            }
            shader.m_173362_();
        } finally {
            // Runs even if drawing throws. It unbinds the vertex buffer and rebinds the main
            // framebuffer, so the exception reaches render() with the main target current.
            VertexBuffer.m_85931_();
            main.m_83947_(true);
        }
        // Composite reads the target's color and depth textures while drawing into the main
        // framebuffer, so it must follow the rebind above.
        composite(main);
        // Restores the states that composite changed to the values used before the far pass.
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        lastCalls = calls;

    }

    /** Накладывает цвет и глубину дальней цели на основной кадр полноэкранным квадом. */
    private static void composite(RenderTarget main) {
        // Without the composite shader, the far target is drawn but never shown.
        ShaderInstance shader = HorizonShader.composite();
        if (shader == null) return;
        shader.m_173350_("FarColor", target.m_83975_());
        shader.m_173350_("FarDepth", target.m_83980_());
        // ToMain takes a far-pass clip position back through the inverse far projection and into
        // the main projection, so far depth becomes comparable with the main depth buffer.
        shader.m_173356_("ToMain").m_5679_(new Matrix4f(proj).mul(new Matrix4f(projFar).invert()));
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        // Culling is off so the quad's winding does not matter.
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> shader);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        // Four vertices at the clip-space corners -1..1 cover the whole screen. The quad carries
        // only positions, matching the format the composite shader was registered with.
        bb.m_5483_(-1, -1, 0).m_5752_();
        bb.m_5483_(1, -1, 0).m_5752_();
        bb.m_5483_(1, 1, 0).m_5752_();
        bb.m_5483_(-1, 1, 0).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /** Округляет UV до шага 1/65535. */
    private static float q(float x) {
        // Example: 0.5 becomes round(32767.5) = 32768, and 32768 / 65535 ≈ 0.500008.
        return Math.round(x * 65535f) / 65535f;
    }

    /**
     * Sort keys for drawPass, one long per node.
     */
    private static long[] order = new long[1024];
}

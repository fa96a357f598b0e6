package com.alvidor.client.renderer;

import com.alvidor.entity.DeathRayEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Death Ray beam.
 *
 * Beam design:
 *   2 cylinders: outer yellow (drawn first) + inner white core (drawn second)
 *   Both at full-bright base color; the texture controls the visible gradient.
 *   Several glow shells of increasing radius and decreasing alpha around the beam.
 */
public class DeathRayRenderer extends EntityRenderer<DeathRayEntity> {

    private static final ResourceLocation BEAM_TEX =
            new ResourceLocation("alvidor", "textures/misc/death_ray_beam.png");

    /**
     * The beam runs 400 units up and 320 down from the entity origin. The culling box in the
     * visibility check uses the same two constants, so changing them keeps drawing and culling in
     * step.
     */
    private static final float BEAM_UP   = 400f;
    private static final float BEAM_DOWN = 320f;

    /** Cylinder side faces. */
    private static final int   SEG       = 16;
    /** Glow shell side faces. */
    private static final int   GLOW_SEG  = 10;
    /** Full bright packed-light value (skylight=15, blocklight=15) — makes beam self-illuminate. */
    private static final int   FULL_BRIGHT = 15 << 20 | 15 << 4; // 0xF000F0
    /** World units per one V texture repeat. */
    private static final float V_TILE    = 5f;

    // Outer beam color — yellow.
    private static final float[] COL_YELLOW = {1.00f, 0.88f, 0.00f};
    // Core beam color — white-hot center.
    private static final float[] COL_WHITE  = {1.00f, 1.00f, 1.00f};

    // Glow shell colors.
    private static final float[] COL_GWHITE  = {1.00f, 0.95f, 0.70f};
    private static final float[] COL_GYELLOW = {1.00f, 0.85f, 0.00f};
    private static final float[] COL_GORANGE = {1.00f, 0.45f, 0.00f};

    public DeathRayRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public ResourceLocation m_5478_(DeathRayEntity e) { return BEAM_TEX; }

    @Override
    public boolean m_5523_(DeathRayEntity e, Frustum frustum, double cx, double cy, double cz) {
        // The culling half-width must cover the widest glow shell, rOut * 3.5 = r * 0.42 * 3.5 =
        // 1.47r. The 3.5r + 4 margin covers it; for example r = 2 gives a half-width of 11.
        float r = e.getCurrentRadius() * 3.5f + 4f;
        return frustum.m_113029_(
                new AABB(cx - r, cy - BEAM_DOWN, cz - r, cx + r, cy + BEAM_UP, cz + r));
    }

    @Override
    public void m_7392_(DeathRayEntity e, float entityYaw, float partialTick,
                        PoseStack pose, MultiBufferSource buf, int packedLight) {

        float r = e.getCurrentRadius();
        // A radius under 0.05 draws nothing at all, neither cylinders nor glow.
        if (r < 0.05f) return;

        // Tick time plus partialTick keeps scrolling and flicker smooth between ticks. The flicker
        // multiplier stays in 0.76 to 1.0.
        float time   = e.m_9236_().m_46467_() + partialTick;
        // Subtle brightness flicker — not a crossfade, just energy pulse.
        float flicker = 0.88f + 0.12f * (float) Math.sin(time * 0.09f);

        // Two independently scrolling layers give a living, churning look.
        float vOuter = -(time * 0.18f);
        // The core scrolls about 7x slower in V than the outer layer (0.025 vs 0.18 per tick), and
        // the two U drifts run in opposite directions, so the layers never move together.
        float vCore  = -(time * 0.025f);
        float uOuter =   time * 0.007f;
        float uCore  =  -time * 0.005f;

        // Outer radius 42%, core 16% of the current radius.
        float rOut = r * 0.42f;
        // For example, r = 10 gives an outer radius of 4.2 and a core radius of 1.6.
        float rCor = r * 0.16f;

        // ── Cylinders ─────────────────────────────────────────────────────────
        renderCylinder(pose, buf, rOut, -BEAM_DOWN, BEAM_UP, COL_YELLOW, uOuter, vOuter);
        // The core goes second, after the outer cylinder, as the class design describes.
        renderCylinder(pose, buf, rCor, -BEAM_DOWN, BEAM_UP, COL_WHITE,  uCore,  vCore);

        // ── Glow ──────────────────────────────────────────────────────────────
        // Mat4 set once; glow shells share one lightning-type buffer.
        Matrix4f mat = pose.m_85850_().m_252922_();
        // All five shells append to this one buffer with the same matrix, because the pose is not
        // pushed or changed between them.
        VertexConsumer gc = buf.m_6299_(RenderType.m_110502_());

        // Core glow — hot white at body.
        renderGlow(mat, gc, rCor * 0.5f, -BEAM_DOWN, BEAM_UP, COL_GWHITE, 0.90f * flicker);
        // At rCor * 2 = 0.32r this shell still sits inside the outer cylinder (0.42r).
        renderGlow(mat, gc, rCor * 2.0f, -BEAM_DOWN, BEAM_UP, COL_GWHITE, 0.25f * flicker);

        // Outer glow — wider, fainter shells.
        renderGlow(mat, gc, rOut * 1.4f, -BEAM_DOWN, BEAM_UP, COL_GYELLOW, 0.18f * flicker);
        renderGlow(mat, gc, rOut * 2.2f, -BEAM_DOWN, BEAM_UP, COL_GYELLOW, 0.09f * flicker);
        // This is the widest shell at 1.47r. Any wider radius factor must also be reflected in the
        // culling box.
        renderGlow(mat, gc, rOut * 3.5f, -BEAM_DOWN, BEAM_UP, COL_GORANGE, 0.05f * flicker);
    }

    // ── Cylinder ──────────────────────────────────────────────────────────────

    /**
     * Textured cylinder drawn with full-bright light and opaque vertex color.
     * The texture controls the visible gradient.
     * Normal = radial outward.
     */
    private static void renderCylinder(PoseStack pose, MultiBufferSource buf,
                                       float rx, float yBot, float yTop,
                                       float[] c, float uO, float vO) {
        Matrix4f mat = pose.m_85850_().m_252922_();
        Matrix3f nor = pose.m_85850_().m_252943_();
        VertexConsumer vb = buf.m_6299_(RenderType.m_110460_(BEAM_TEX, true));

        float cr = c[0], cg = c[1], cb = c[2];
        // V spans the beam height in 5-unit repeats. The full 720-unit beam gives 144 repeats,
        // offset by the scroll value.
        float vT = vO, vB = vO + (yTop - yBot) / V_TILE;

        // 16 faces of 22.5 degrees each. U advances 1/16 per face, so the texture wraps exactly
        // once around the beam.
        for (int i = 0; i < SEG; i++) {
            float a0 = (float) i       * (float)(2.0 * Math.PI / SEG);
            float a1 = (float)(i + 1)  * (float)(2.0 * Math.PI / SEG);

            float x0 = rx * (float) Math.cos(a0), z0 = rx * (float) Math.sin(a0);
            float x1 = rx * (float) Math.cos(a1), z1 = rx * (float) Math.sin(a1);

            // Radial outward normals.
            float nx0 = (float) Math.cos(a0), nz0 = (float) Math.sin(a0);
            float nx1 = (float) Math.cos(a1), nz1 = (float) Math.sin(a1);

            float u0 = uO + (float) i       / SEG;
            float u1 = uO + (float)(i + 1)  / SEG;

            // Quad winding: bot-left → top-left → top-right → bot-right.
            // Using a=1.0 everywhere — the texture controls transparency.
            vb.m_252986_(mat, x0, yBot, z0).m_85950_(cr, cg, cb, 1f)
              .m_7421_(u0, vB).m_85969_(FULL_BRIGHT).m_252939_(nor, nx0, 0f, nz0).m_5752_();
            vb.m_252986_(mat, x0, yTop, z0).m_85950_(cr, cg, cb, 1f)
              .m_7421_(u0, vT).m_85969_(FULL_BRIGHT).m_252939_(nor, nx0, 0f, nz0).m_5752_();
            vb.m_252986_(mat, x1, yTop, z1).m_85950_(cr, cg, cb, 1f)
              .m_7421_(u1, vT).m_85969_(FULL_BRIGHT).m_252939_(nor, nx1, 0f, nz1).m_5752_();
            vb.m_252986_(mat, x1, yBot, z1).m_85950_(cr, cg, cb, 1f)
              .m_7421_(u1, vB).m_85969_(FULL_BRIGHT).m_252939_(nor, nx1, 0f, nz1).m_5752_();
        }
    }

    // ── Glow shell ────────────────────────────────────────────────────────────

    /**
     * Untextured cylinder shell — top and bottom use the same colour+alpha,
     * so there is no vertical gradient.
     * Each shell uses its own RGB and alpha, so the tint fades outward
     * radially on the X/Z plane as the shells widen.
     */
    private static void renderGlow(Matrix4f mat, VertexConsumer buf,
                                    float radius, float yBot, float yTop,
                                    float[] rgb, float alpha) {
        float cr = rgb[0], cg = rgb[1], cb = rgb[2];
        // 10 faces of 36 degrees each. Vertices carry only position and colour, with no UV, light
        // or normal.
        for (int i = 0; i < GLOW_SEG; i++) {
            float a0 = (float) i       * (float)(2.0 * Math.PI / GLOW_SEG);
            float a1 = (float)(i + 1)  * (float)(2.0 * Math.PI / GLOW_SEG);
            float x0 = radius * (float) Math.cos(a0), z0 = radius * (float) Math.sin(a0);
            float x1 = radius * (float) Math.cos(a1), z1 = radius * (float) Math.sin(a1);
            // Position + color only, no lighting.
            buf.m_252986_(mat, x0, yBot, z0).m_85950_(cr, cg, cb, alpha).m_5752_();
            buf.m_252986_(mat, x0, yTop, z0).m_85950_(cr, cg, cb, alpha).m_5752_();
            buf.m_252986_(mat, x1, yTop, z1).m_85950_(cr, cg, cb, alpha).m_5752_();
            buf.m_252986_(mat, x1, yBot, z1).m_85950_(cr, cg, cb, alpha).m_5752_();
        }
    }
}

package com.alvidor.client.cosmetic;

import com.alvidor.client.HaloState;
import com.alvidor.client.camera.FirstPersonBody;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The "glowing eyes": two beams shoot from the owner's eyes, but ONLY while he is looking at some
 *  player. The beams are anchored to the head part, using the same skull box as {@link CrownLayer}.
 *  While there is no target, there is no beam. Which player is being aimed at is decided here,
 *  on the client, from the owner's gaze.
 *
 *  Each beam is three layers: a dim red outer shell, a brighter middle and a near-white core.
 *  Their alpha ramps from 0 to 1 over {@link #RAMP} seconds after a new target is locked on.
 *
 *  Drawn as two intersecting quads (a cross) so the beam looks the same from every angle.
 *
 *  No beam is drawn:
 *  <ul>
 *    <li>the laser option is off ({@link HaloState#lasersOn});</li>
 *    <li>the owner is invisible, the head part is hidden, or his own body is drawn in first person;</li>
 *    <li>no view matrix has been captured yet.</li>
 *  </ul>
 *  Targets are the players of the local level, hit-tested with a ray against their inflated bounding
 *  boxes; the beam does not pass through blocks. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class LaserLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    public LaserLayer(RenderLayerParent<T, M> parent) { super(parent); }

    /** How far the beam reaches, in blocks. */
    private static final double RANGE = 48.0;
    /** How long (seconds) after locking on the beam reaches full strength. */
    private static final float RAMP = 0.18f;

    /** Who is being aimed at, and since when — for the ramp. */
    private record Aim(int target, long since) {}
    /**
     * Keyed by the owner's UUID. The entry is removed whenever the owner has no target, so aiming
     * at the same player again restarts the ramp from 0.
     */
    private static final Map<UUID, Aim> AIMS = new ConcurrentHashMap<>();
    /** Last frame's view matrix, grabbed in {@link #onLevelStage}.
     *  Needed to turn the target's world position into head-local space. */
    private static volatile Matrix4f VIEW;

    @SubscribeEvent
    public static void onLevelStage(RenderLevelStageEvent e) {
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // A copy is stored because the pose stack keeps changing its own matrix after this
            // stage.
            VIEW = new Matrix4f(e.getPoseStack().m_85850_().m_252922_());
        }
    }

    /** Drops all cached aims and the captured view matrix. */
    public static void clear() {
        AIMS.clear();
        VIEW = null;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T e,
                        float limbSwing, float limbSwingAmount, float partialTick,
                        float age, float headYaw, float headPitch) {
        if (!(e instanceof Player owner) || !HaloState.lasersOn(owner)) return;

        // Same head part as the crown: hidden head, invisible owner or own body in first person — no beam
        if (!this.m_117386_().f_102808_.f_104207_ || e.m_20145_()
                || FirstPersonBody.drawingOwnBody(e)) return;

        Player target = aimed(owner, partialTick);
        if (target == null) {
            AIMS.remove(owner.m_20148_());
            return;
        }

        long now = Util.m_137550_();
        Aim aim = AIMS.get(owner.m_20148_());
        // Targets are compared by entity id. Switching to another player restarts the ramp.
        if (aim == null || aim.target != target.m_19879_()) {
            aim = new Aim(target.m_19879_(), now);
            AIMS.put(owner.m_20148_(), aim);
        }
        // Strength 0..1: from the moment of locking on to full strength in RAMP
        float ramp = Math.min(1f, (now - aim.since) / 1000f / RAMP);

        float[] s = CrownLayer.skull(this.m_117386_().f_102808_);
        // This return comes before the push, so no pop is needed here.
        if (s == null) return;

        // Every return after this push has to pop first, or the caller's pose stack is left
        // unbalanced.
        pose.m_85836_();
        this.m_117386_().f_102808_.m_104299_(pose);

        // The target point goes world → camera-relative → view space → head-local space.
        // It is a point, not a direction, so the translation matters.
        Matrix4f view = VIEW;
        if (view == null) { pose.m_85849_(); return; } // the view matrix has not been captured yet

        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        Vec3 t = target.m_20318_(partialTick)
                .m_82520_(0, target.m_20206_() * 0.62, 0) // at 62% of the target's height, not her feet
                .m_82546_(camera.m_90583_());        // relative to the camera
        // VIEW maps camera-relative world points into view space. The pose matrix maps head-local
        // space to view space, so its inverse brings the point back into head-local space.
        Vector3f view3 = view.transformPosition((float) t.f_82479_, (float) t.f_82480_, (float) t.f_82481_, new Vector3f());
        Matrix4f inv = new Matrix4f(pose.m_85850_().m_252922_()).invert(); // view space → head-local space
        // end is already in block units. The eye points below are skull coordinates divided by 16.
        Vector3f end = inv.transformPosition(view3.x, view3.y, view3.z, new Vector3f());

        float w = s[3] - s[0];
        float h = s[4] - s[1];
        float ey = s[1] + h * 0.5f; // eye height, slightly off the front face
        // The skull box is in pixel units. The eye sits 0.15 of a pixel beyond s[2].
        float ez = s[2] - 0.15f;
        float cx = (s[0] + s[3]) * 0.5f;
        // A pulse in the glow — the beam lives, it is not a plank of light
        float pulse = 0.85f + 0.15f * (float) Math.sin(now * 0.04);

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f m = pose.m_85850_().m_252922_();
        for (int side = -1; side <= 1; side += 2) { // one beam per eye
            // The eyes sit a quarter of the skull width either side of centre. For an 8-pixel
            // skull that is ±2 pixels.
            Vector3f from = new Vector3f((cx + side * w * 0.25f) / 16f, ey / 16f, ez / 16f);
            //          half-width r    g    b     alpha  — shell first, core on top
            beam(vc, m, from, end, 0.045f * pulse, 1.00f, 0.12f, 0.08f, 0.32f * ramp);
            beam(vc, m, from, end, 0.022f * pulse, 1.00f, 0.45f, 0.35f, 0.70f * ramp);
            beam(vc, m, from, end, 0.009f * pulse, 1.00f, 0.95f, 0.90f, 1.00f * ramp);
        }
        pose.m_85849_();
    }

    /** The nearest visible, living, non-spectator player hit by the owner's view ray within
     *  {@link #RANGE}, or null if there is none or a block is in the way. */
    private static Player aimed(Player owner, float pt) {
        Level level = owner.m_9236_();
        Vec3 from = owner.m_20299_(pt);
        Vec3 look = owner.m_20252_(pt);
        Vec3 to = from.m_82549_(look.m_82490_(RANGE));

        Player best = null;
        double bestD = RANGE * RANGE;
        for (Player p : level.m_6907_()) {
            if (p == owner || p.m_5833_() || p.m_20145_() || !p.m_6084_()) continue;
            // Each box is grown by 0.25 on every side, so thin or distant players are easier to
            // hit.
            AABB box = p.m_20191_().m_82400_(0.25);
            Optional<Vec3> hit = box.m_82371_(from, to);
            if (hit.isEmpty()) continue;
            // Distances are kept squared. bestD starts at RANGE² = 2304, so hits beyond 48 blocks
            // never win.
            double d = hit.get().m_82557_(from);
            if (d < bestD) { bestD = d; best = p; }
        }
        if (best == null) return null;

        // The block in the way shortens the ray: if it is closer than the player — there is no beam
        BlockHitResult block = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        if (block.m_6662_() != HitResult.Type.MISS && block.m_82450_().m_82557_(from) < bestD) {
            return null;
        }
        return best;
    }

    /** A billboard cylinder: a cross from two quads intersecting along the beam axis, so it looks
     *  the same from every angle. Adds two quads (8 vertices) to {@code vc}. */
    private static void beam(VertexConsumer vc, Matrix4f m, Vector3f a, Vector3f b,
                             float half, float r, float g, float bl, float alpha) {
        Vector3f axis = new Vector3f(b).sub(a);
        // A zero-length axis would turn normalize into NaN, so nothing is drawn.
        if (axis.lengthSquared() < 1.0e-8f) return;
        axis.normalize();
        // Two perpendiculars to the axis — pick a helper vector that is not parallel to it
        Vector3f up = Math.abs(axis.y) > 0.95f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f p1 = new Vector3f(axis).cross(up).normalize(half);
        // p2 is perpendicular to both the axis and p1, so the two quads cross at right angles.
        // normalize(half) sets each offset to the half-width.
        Vector3f p2 = new Vector3f(axis).cross(p1).normalize(half);

        plane(vc, m, a, b, p1, r, g, bl, alpha);
        plane(vc, m, a, b, p2, r, g, bl, alpha);
    }

    /** One quad of the cross, spanning from {@code -off} to {@code +off} around the axis from a to b. */
    private static void plane(VertexConsumer vc, Matrix4f m, Vector3f a, Vector3f b,
                              Vector3f off, float r, float g, float bl, float alpha) {
        vc.m_252986_(m, a.x + off.x, a.y + off.y, a.z + off.z).m_85950_(r, g, bl, alpha).m_5752_();
        vc.m_252986_(m, b.x + off.x, b.y + off.y, b.z + off.z).m_85950_(r, g, bl, alpha).m_5752_();
        vc.m_252986_(m, b.x - off.x, b.y - off.y, b.z - off.z).m_85950_(r, g, bl, alpha).m_5752_();
        vc.m_252986_(m, a.x - off.x, a.y - off.y, a.z - off.z).m_85950_(r, g, bl, alpha).m_5752_();
    }
}

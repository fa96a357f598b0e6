package com.alvidor.client.event;

import com.alvidor.client.gui.AlignScreen;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.AttackTrace;
import com.alvidor.combat.swing.AttackTraces;
import com.alvidor.combat.swing.BladeBox;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws the weapon's hit volume while the Align Screen is open.
 *
 * Samples the oriented {@link BladeBox} at the slider's frame using the
 * chosen clip's trace and {@link BladeBox#sample}, and draws it as a
 * wireframe together with the raw sampled blade segment. Also records a
 * live diagnostic in {@link #status} telling whether sampling worked and how
 * far the hit volume is from the player.
 */
@Mod.EventBusSubscriber(modid = "alvidor",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class WeaponHitboxRenderer {

    private WeaponHitboxRenderer() {}

    /** Reused blade sample (avoids per-frame allocation). */
    private static final Vec3[] BLADE = new Vec3[2];

    /** Last frame's outcome. */
    public static volatile String status = "не рисовали ни разу";

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Handles only one stage, so the box is drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        // Only runs while AlignScreen is the open screen; at other times status keeps its last
        // value.
        if (!(mc.f_91080_ instanceof AlignScreen)) return;
        if (mc.f_91074_ == null || mc.f_91073_ == null) { status = "нет игрока/мира"; return; }

        ItemStack held = mc.f_91074_.m_21205_();
        if (!AttackMoves.isMeleeWeapon(held)) { status = "в руке не оружие ближнего боя"; return; }

        // Use the slider-chosen move (forcedClip) when it has a trace, else
        // the first move of the weapon's chain.
        String clip = AlignScreen.forcedClip;
        // A forced clip with no trace falls back to the first move of the chain, just like having
        // no forced clip.
        if (clip == null || AttackTraces.INSTANCE.get(clip) == null) {
            AttackMove[] chain = AttackMoves.chainFor(held);
            clip = (chain != null && chain.length != 0) ? chain[0].clip : null;
        }
        if (clip == null) { status = "у оружия нет связки приёмов"; return; }
        AttackTrace trace = AttackTraces.INSTANCE.get(clip);
        if (trace == null) { status = "нет траектории для клипа " + clip; return; }

        // The phase is scaled to the trace's length in ticks, e.g. phase 0.5 on a 12-tick trace
        // gives frame 6. The max(1, …) means a zero-tick trace still gives t = phase instead of
        // always 0.
        float t = AlignScreen.forcedPhase * Math.max(1, trace.ticks());
        trace.sampleWorld(mc.f_91074_, t, BLADE);
        if (BLADE[0] == null || BLADE[1] == null) { status = "траектория не дала точек"; return; }

        BladeBox box = BladeBox.sample(mc.f_91074_, trace, t, held, BLADE);
        if (box == null) { status = "коробка не построилась (нулевая длина?)"; return; }

        // Distance from the box centre to the player's position, reported in status.
        double dist = box.center.m_82554_(mc.f_91074_.m_20182_());
        boolean hasNormal = trace.sampleNormal(mc.f_91074_, t) != null;
        status = String.format("рисую: %s, кадр %.2f, центр в %.1f блока от тебя%s",
                clip, t, dist, hasNormal ? "" : ", БЕЗ нормали");

        // ── world-space render ───────────────────────────────────────────
        Vec3 cam = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110504_());
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        // Raw sampled trajectory segment (pale).
        Vec3[] real = new Vec3[2];
        // Sampled into its own array so that BLADE, already used to build the box, is left as it
        // was.
        trace.sampleWorld(mc.f_91074_, t, real, false);
        if (real[0] != null && real[1] != null) {
            line(poseStack, vc, real[0], real[1], 0.55f, 0.55f, 0.55f, 0.6f);
        }

        // Edges of the oriented blade box (amber).
        Vec3[] corners = box.corners();
        // Each EDGES entry is a pair of indices into corners().
        for (int[] e : BladeBox.EDGES) {
            line(poseStack, vc, corners[e[0]], corners[e[1]], 1f, 0.78f, 0.25f, 0.95f);
        }

        buffer.m_109912_(RenderType.m_110504_());
        poseStack.m_85849_();
    }

    private static void line(PoseStack poseStack, VertexConsumer vc,
                             Vec3 a, Vec3 b, float r, float g, float bb, float al) {
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        Vec3 d = b.m_82546_(a);
        // The 1e-4 floor avoids division by zero when a and b coincide; the normal then becomes
        // the zero vector instead of NaN.
        double len = Math.max(1e-4, d.m_82553_());
        float nx = (float) (d.f_82479_ / len);
        float ny = (float) (d.f_82480_ / len);
        float nz = (float) (d.f_82481_ / len);
        // Both ends carry the segment's direction as their normal.
        vc.m_252986_(mat, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_)
                .m_85950_(r, g, bb, al).m_252939_(poseStack.m_85850_().m_252943_(), nx, ny, nz).m_5752_();
        vc.m_252986_(mat, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_)
                .m_85950_(r, g, bb, al).m_252939_(poseStack.m_85850_().m_252943_(), nx, ny, nz).m_5752_();
    }
}

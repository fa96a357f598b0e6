package com.alvidor.client.gui;

import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.event.ClientAttackDirection;
import com.alvidor.client.event.ClientAttackGate;
import com.alvidor.client.event.ClientBlockInput;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.AttackMoves;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Swing-direction chevrons around the crosshair, one per {@link AttackDir}:
 *
 * <ul>
 *   <li>a <b>red</b> chevron on the side a nearby attacker facing you is winding up from (brighter
 *       the further the windup has progressed), shown mirrored as the side to defend,</li>
 *   <li>a <b>blue</b> chevron on the side you are guarding while blocking,</li>
 *   <li>the <b>charge</b> chevron — bright between 0.5 s and 0.6 s of holding, amber otherwise — and</li>
 *   <li>a faint chevron on the side you are aiming when neither charging nor blocking.</li>
 * </ul>
 *
 * With bare fists, no threat, no charge and no block nothing is drawn.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class AttackDirHud {
    private AttackDirHud() {}

    private static final int R = 11;   // chevron distance from the crosshair center (px)
    /** How far a hostile's wind-up counts as a threat for the red cue (m). */
    private static final double THREAT_RANGE = 5.0;
    /** How far off their facing an attacker may have you and still count as a threat (deg). */
    private static final float THREAT_FACING_DEG = 60f;

    /** Per-{@link AttackDir} threat level 0..1, refreshed each client tick (no per-frame scan). */
    private static final float[] THREAT = new float[4];

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Cleared before any early return, so cues vanish as soon as the player, the level or an
        // attack-capable state is gone.
        Arrays.fill(THREAT, 0f);
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer me = mc.f_91074_;
        if (me == null || mc.f_91073_ == null || !active(me)) return;
        // One-slot out-parameter that activeAttack fills with the move's progress.
        float[] t = new float[1];
        for (LivingEntity e
                : mc.f_91073_.m_45976_(LivingEntity.class, me.m_20191_().m_82400_(THREAT_RANGE))) {
            if (e == me || !e.m_6084_()) continue;
            AttackMove move = KenshiAnimEngine.activeAttack(e, t);
            // Only the first window matters: once progress reaches its end the windup is over.
            // Moves with no windows never count.
            if (move == null || move.windows.length == 0
                    || t[0] >= move.windows[0].to) continue;              // not winding up
            // Only count attackers whose head faces roughly toward you.
            double dx = me.m_20185_() - e.m_20185_(), dz = me.m_20189_() - e.m_20189_();
            // Converts the attacker-to-you angle from radians to degrees and shifts it by 90 so it
            // can be compared with the attacker's head yaw. The wrapped difference is in
            // -180..180.
            float bearing = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90f;
            if (Math.abs(Mth.m_14177_(bearing - e.m_6080_())) > THREAT_FACING_DEG) continue;
            // Pulse with how loaded the windup is; an early telegraph still shows at 35%.
            float k = Mth.m_14036_(t[0] / Math.max(1f, move.windows[0].from), 0.35f, 1f);
            int side = move.dir.mirror().ordinal();               // show on the DEFENSIVE side
            // With several attackers on one side, the strongest windup wins.
            THREAT[side] = Math.max(THREAT[side], k);
        }
    }

    private static boolean active(LivingEntity me) {
        return AttackMoves.canAttackWith(me, me.m_21205_())
                && BodyRules.canUseSwingCombat(me);
    }

    @SubscribeEvent
    public static void onCrosshair(RenderGuiOverlayEvent.Post event) {
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || !active(mc.f_91074_)) return;
        // Nothing to point at and nothing threatening: bare fists, no telegraph in sight → stay clean.
        boolean fists = mc.f_91074_.m_21205_().m_41619_();
        // Entries are never negative, so a positive sum means at least one side is threatened.
        boolean threat = THREAT[0] + THREAT[1] + THREAT[2] + THREAT[3] > 0f;
        if (fists && !threat && !ClientAttackGate.isCharging() && !ClientBlockInput.isBlocking()) return;

        GuiGraphics g = event.getGuiGraphics();
        int cx = event.getWindow().m_85445_() / 2;
        int cy = event.getWindow().m_85446_() / 2;
        AttackDir charge = ClientAttackGate.chargeDir();
        AttackDir pick = ClientAttackDirection.current();
        // While blocking, the guarded direction is shown instead of the aim.
        AttackDir guard = ClientBlockInput.isBlocking() ? ClientBlockInput.guardDir() : null;
        float held = ClientAttackGate.heldSeconds();
        for (AttackDir d : AttackDir.values()) {
            int color;
            // The precedence is threat, then guard, then charge, then aim. Each side gets at most
            // one color.
            if (THREAT[d.ordinal()] > 0f) {
                // RED hostile cue — a side to PARRY (telegraph wins over your own readiness).
                color = withAlpha(0xFFE06A52, 0.45f + 0.55f * THREAT[d.ordinal()]);
            } else if (d == guard) {
                color = 0xFF8DCDFF;                              // BLUE: YOU are blocking this side
            } else if (d == charge) {
                color = 0xFFD8B040;                                             // charging: amber
                if (held >= 0.5f && held < 0.6f) color = 0xFFF2E8CC;            // 0.5–0.6 s held: bright
            } else if (charge == null && guard == null && d == pick) {
                color = withAlpha(0xFFB0A088, 0.85f);                           // aim cue when not charging
            } else {
                continue;                                                       // quiet side: draw nothing
            }
            chevron(g, cx, cy, d, color);
        }
    }

    /** Four 1px rows narrowing outward — a small arrowhead pointing in the swing direction. */
    private static void chevron(GuiGraphics g, int cx, int cy, AttackDir d, int color) {
        for (int i = 0; i < 4; i++) {
            int a = R + i;
            // Row widths are 2w+3 px, so 9, 7, 5 and 3 at distances 11 to 14 from the center.
            int w = 3 - i;   // 3,2,1,0 — narrower further out
            switch (d) {
                case UP     -> g.m_280509_(cx - w - 1, cy - a - 1, cx + w + 2, cy - a, color);  // ^
                case THRUST -> g.m_280509_(cx - w - 1, cy + a + 1, cx + w + 2, cy + a + 2, color); // v
                case LEFT   -> g.m_280509_(cx - a - 1, cy - w - 1, cx - a, cy + w + 2, color);  // <
                case RIGHT  -> g.m_280509_(cx + a + 1, cy - w - 1, cx + a + 2, cy + w + 2, color); // >
                default -> { }
            }
        }
    }

    private static int withAlpha(int argb, float a) {
        // The clamped alpha replaces the color's own alpha byte; e.g. a=0.85 gives 217.
        return Mth.m_14045_(Math.round(a * 255f), 0, 255) << 24 | (argb & 0x00FFFFFF);
    }
}

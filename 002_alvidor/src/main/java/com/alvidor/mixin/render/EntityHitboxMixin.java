package com.alvidor.mixin.render;

import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.combat.limb.BodyZones;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.swing.ActiveSwing;
import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.AttackTrace;
import com.alvidor.combat.swing.AttackTraces;
import com.alvidor.combat.swing.BladeSweep;
import com.alvidor.combat.swing.HitWindow;
import com.alvidor.combat.swing.SwingSector;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the hitbox overlay for living entities that have body zones. Each zone from
 * {@code BodyZones} is drawn as a world-space box coloured by its limb type; during an active hit
 * window the attack's sweep is drawn as well, either from the recorded trace or from the swing
 * sector. Entities without body zones keep the vanilla hitbox.
 */
@Mixin(EntityRenderDispatcher.class)
public class EntityHitboxMixin {

    /** Wireframe colour per limb type, indexed by ordinal. */
    @Unique
    private static final int[] ALVIDOR$ZONE_COLOR = {
            0xFFFF4040, 0xFFFF9030, 0xFFFF9030, 0xFFFFE040, 0xFFFFE040, 0xFF60E060, 0xFF60E060
    };

    /**
     * Only entities with body zones cancel the vanilla hitbox. All others return before
     * ci.cancel().
     */
    @Inject(method = "renderHitbox", at = @At("HEAD"), cancellable = true)
    private static void alvidor$bodyHitboxes(PoseStack ps, VertexConsumer vc, Entity entity,
                                                 float partialTick, CallbackInfo ci) {
        if (!(entity instanceof LivingEntity le)) return;            // non-living entities: vanilla box
        // A one-element out-parameter. tick[0] is read after activeAttack as the attack's
        // fractional tick.
        float[] tick = new float[1];
        AttackMove move = KenshiAnimEngine.activeAttack(le, tick);
        // move may be null here; the zones are still produced for an idle entity.
        List<Map.Entry<LimbType, Vec3[]>> zones = BodyZones.worldCorners(le, move, tick[0]);
        if (zones.isEmpty()) return;                                  // no body zones: keep the vanilla wireframe
        ci.cancel();
        Vec3 o = entity.m_20182_();                                   // lines are drawn relative to the entity origin
        for (Map.Entry<LimbType, Vec3[]> zone : zones) {
            // Indexed by ordinal, so the colour table needs one entry per LimbType constant or
            // this throws.
            int color = ALVIDOR$ZONE_COLOR[zone.getKey().ordinal()];
            Vec3[] corners = zone.getValue();
            // Needs 8 corners, where bits 1, 2 and 4 each flip one axis. For example, corner 0
            // joins 1, 2 and 4, and corner 7 joins none: 8×3/2 = 12 edges.
            for (int i = 0; i < 8; i++)
                for (int bit = 1; bit < 8; bit <<= 1)
                    if ((i & bit) == 0)                               // each corner to its three +axis neighbours: 12 edges once
                        alvidor$line(ps, vc, corners[i].m_82546_(o), corners[i | bit].m_82546_(o), color);
        }
        if (move == null) return;                                    // no active attack: zones only
        // Truncated for the window lookup only, so 4.7 looks up tick 4. Sampling below keeps the
        // fraction.
        int tickInt = (int) tick[0];
        int windowIdx = move.windowAt(tickInt);
        if (windowIdx < 0) return;                                   // outside any hit window
        HitWindow win = move.windows[windowIdx];
        AttackTrace trace = AttackTraces.INSTANCE.get(move.clip);
        if (trace != null) {                                          // recorded trace: draw the sampled sweep
            // A move with a limb, or a main-hand item that is not a melee weapon, samples with a
            // null item.
            boolean limb = move.limb != null || !AttackMoves.isMeleeWeapon(le.m_21205_());
            // Samples from window start to now, scaled by clipRate. The max keeps end above start:
            // from 5, tick 5.0 gives 5.01, which is 10 to 10.02 at rate 2.
            Vec3[][] sweep = BladeSweep.sample(le, trace, win.from * move.clipRate,
                    Math.max(win.from + 0.01f, tick[0]) * move.clipRate, limb ? null : le.m_21205_());
            // The last sample gets its own colour, distinct from earlier samples.
            if (sweep != null)
                for (int k = 0; k < sweep.length; k++)
                    alvidor$line(ps, vc, sweep[k][0].m_82546_(o), sweep[k][1].m_82546_(o),
                            k == sweep.length - 1 ? 0xFF40FFFF : 0xFF2080A0);
            return;                                                  // the trace takes precedence over the sector
        }
        AttackDir dir = ActiveSwing.sectorDir(move.dir, win);
        float arc = ActiveSwing.sectorArc(move.dir, win);
        double reach = ActiveSwing.sectorReach(le, move, le.m_21205_());
        // The rays start here, made relative to o like every other line.
        Vec3 eye = new Vec3(le.m_20185_(), le.m_20188_(), le.m_20189_()).m_82546_(o);
        // Counts the current tick: from 5, tick 5, length 4 gives 0.25.
        double done = (tickInt - win.from + 1) / (double) win.length();
        // Seven rays at p = 0, 1/6 … 1. Each is coloured by whether p has reached done.
        for (int k = 0; k <= 6; k++) {                                // rays across the swing sector, lit up to the current fraction
            double p = k / 6.0;
            Vec3 ray = SwingSector.rayAt(le.m_146908_(), le.m_146909_(), dir, arc, p);
            // A thrust ray grows from 0.6 toward reach: with reach 3 and done 0.5, it is 0.6 +
            // 2.4×0.5 = 1.8.
            if (dir == AttackDir.THRUST) ray = ray.m_82490_(0.6 + (reach - 0.6) * Math.min(1.0, done));
            else ray = ray.m_82490_(reach);                           // other directions: full reach
            alvidor$line(ps, vc, eye, eye.m_82549_(ray), p <= done ? 0xFF40FFFF : 0xFF2080A0);
        }
    }

    @Unique
    private static void alvidor$line(PoseStack ps, VertexConsumer vc, Vec3 a, Vec3 b, int argb) {
        PoseStack.Pose pose = ps.m_85850_();
        float nx = (float) (b.f_82479_ - a.f_82479_), ny = (float) (b.f_82480_ - a.f_82480_), nz = (float) (b.f_82481_ - a.f_82481_);
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Zero-length lines are skipped, because normalising them would divide by zero.
        if (len < 1.0E-5f) return;
        nx /= len; ny /= len; nz /= len;
        // Alpha is dropped and each vertex forces 255. For example, 0x80FF8000 gives r 255, g 128,
        // b 0.
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, bl = argb & 0xFF;
        // Both vertices share the line's direction as their normal.
        vc.m_252986_(pose.m_252922_(), (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_)
                .m_6122_(r, g, bl, 255).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        vc.m_252986_(pose.m_252922_(), (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_)
                .m_6122_(r, g, bl, 255).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}

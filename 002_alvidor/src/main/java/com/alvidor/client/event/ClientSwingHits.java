package com.alvidor.client.event;

import com.alvidor.client.ClientTicks;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.combat.limb.BodyZones;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.DownedPose;
import com.alvidor.combat.swing.ActiveSwing;
import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.combat.swing.AttackTrace;
import com.alvidor.combat.swing.AttackTraces;
import com.alvidor.combat.swing.BladeSweep;
import com.alvidor.combat.swing.HitWindow;
import com.alvidor.combat.swing.SwingSector;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.SwingClaimPacket;
import com.alvidor.network.track.RemoteMotion;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Predicts the local player's melee hits ahead of the server round-trip.
 *
 * <p>While a released swing has an open hit window, nearby living entities are
 * tested against it each tick through {@link ActiveSwing}; each contact is
 * claimed to the server once per window and its hit reaction plays locally.
 * {@link #consumePredicted} reports such recent predicted hits.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientSwingHits {

    private ClientSwingHits() {}

    /** The local swing: set on release, cleared when it ends or is cancelled. */
    private static AttackMove move;
    /** Move-local tick at release. */
    private static int moveTickAtRelease;
    /** Client tick at release; (now - this) advances the swing. */
    private static int releasedAt;
    private static float baseYaw;
    private static float basePitch;

    /** Victim ids already claimed this swing, packed with the window index. */
    private static final Set<Long> claimed = new HashSet<>();
    /** Victim entity id to tick of a recent predicted hit. */
    private static final Int2IntOpenHashMap predicted = new Int2IntOpenHashMap();
    private static final int PREDICT_KEEP = 10;

    /** Starts tracking a released swing. */
    static void released(LocalPlayer p, AttackMove m, int moveTick) {
        move = m;
        // Never past the move's hold tick.
        moveTickAtRelease = Math.min(moveTick, m.holdTick);
        // A release at moveTick 12 with holdTick 8 starts the swing at t = 8; three ticks later t
        // = 11.
        releasedAt = ClientTicks.now();
        baseYaw = p.m_146908_();
        basePitch = p.m_146909_();
        // Claims are per swing: a new release may hit the same victims again.
        claimed.clear();
    }

    static void cancelled() {
        move = null;
    }

    /**
     * Whether a hit on this victim was predicted within the last 10 ticks
     * (~0.5s). Consumes the mark, so each predicted hit answers once.
     */
    public static boolean consumePredicted(int victimId) {
        // MIN_VALUE marks absence. The mark is removed even when stale: a hit at tick 100 answers
        // true at 110 and false at 111.
        int at = predicted.getOrDefault(victimId, Integer.MIN_VALUE);
        if (at == Integer.MIN_VALUE) return false;
        predicted.remove(victimId);
        return ClientTicks.now() - at <= PREDICT_KEEP;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || move == null) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // Dropping move stops all testing until the next release.
        if (p == null || mc.f_91073_ == null || !p.m_6084_()) {
            move = null;
            return;
        }
        int t = moveTickAtRelease + (ClientTicks.now() - releasedAt);
        if (t >= move.totalTicks) {
            move = null;
            return;
        }
        int w = move.windowAt(t);
        if (w < 0) return;
        HitWindow win = move.windows[w];
        int phase = t - win.from;
        // Each tick tests one slice of the window: with length 4 and phase 1 the slice covers 0.25
        // to 0.5.
        double start = phase / (double) win.length();
        double end = (phase + 1) / (double) win.length();

        ItemStack weapon = p.m_21205_();
        double reach = ActiveSwing.sectorReach(p, move, weapon);
        double thick = ActiveSwing.sectorThickness(move, weapon);

        // Yaw follows the view, limited to the move's drag; pitch stays at release.
        float yaw = baseYaw + Mth.m_14036_(
                Mth.m_14177_(p.m_146908_() - baseYaw), -move.maxYawDrag, move.maxYawDrag);
        AttackDir dir = ActiveSwing.sectorDir(move.dir, win);
        float arc = ActiveSwing.sectorArc(move.dir, win);
        Vec3 origin = new Vec3(p.m_20185_(), p.m_20188_(), p.m_20189_());

        // A swing with a trace sweeps the blade (or limb); without one the
        // sector test is used.
        AttackTrace trace = AttackTraces.INSTANCE.get(move.clip);
        boolean limb = move.limb != null
                || !AttackMoves.isMeleeWeapon(weapon);
        // The sweep covers clip time t*clipRate to (t+1)*clipRate, the same tick slice; a limb
        // move or a non-melee item passes no weapon.
        Vec3[][] sweep = trace == null ? null : BladeSweep.sample(
                p, trace, t * move.clipRate, (t + 1) * move.clipRate,
                limb ? null : weapon);
        AABB sweptBox = sweep == null ? null
                : BladeSweep.bounds(sweep, thick);

        Entity mount = p.m_20202_();
        // One block of margin beyond reach for the entity search.
        AABB around = p.m_20191_().m_82400_(reach + 1.0);
        for (Entity o : mc.f_91073_.m_6249_(p, around, e ->
                e instanceof LivingEntity && e.m_6084_() && e.m_6087_()
                        && e != mount && !e.m_20365_(p))) {
            // Window index in the high 32 bits, entity id masked into the low 32 so a negative id
            // cannot spill into them; a victim is claimed once per window.
            long key = ((long) w << 32) | (o.m_19879_() & 0xFFFFFFFFL);
            if (claimed.contains(key)) continue;

            AABB box = DownedPose.strikeBox(o, 0.12);
            float[] tk = new float[1];
            AttackMove theirMove = KenshiAnimEngine.activeAttack((LivingEntity) o, tk);
            List<Map.Entry<LimbType, AABB>> parts = BodyZones.partBounds((LivingEntity) o, theirMove, tk[0]);
            ActiveSwing.BodyContact bc;
            if (sweep != null) {
                // The swept bounds are checked first, before the per-part test.
                if (!sweptBox.m_82381_(box)) continue;
                bc = ActiveSwing.bladeOnBody(sweep, thick, box, parts, p.m_146908_());
            } else {
                SwingSector.Contact hit = SwingSector.test(origin, yaw, basePitch,
                        dir, arc, start, end, reach, thick, box);
                if (hit == null) continue;
                bc = ActiveSwing.onBody(origin, hit, box, parts,
                        b -> SwingSector.test(origin, yaw, basePitch, dir, arc,
                                start, end, reach, thick, b));
            }
            if (bc == null) continue;
            SwingSector.Contact c = bc.contact();
            // Tested after the contact and before claiming, so a victim failing p.m_142582_(o) can
            // still be claimed later in the same window.
            if (!p.m_142582_(o)) continue;

            claimed.add(key);
            // Claim with the tick at which the victim was shown locally.
            KenshiPackets.CHANNEL.sendToServer(
                    new SwingClaimPacket(o.m_19879_(), w, RemoteMotion.shownTick(o)));
            // Play the hit and the victim's reaction locally right away.
            KenshiAnimEngine.onSwingHit(
                    p.m_20148_(), o.m_19879_(), false);
            KenshiAnimEngine.onHitReaction(
                    o.m_19879_(), (float) c.motion().f_82479_, (float) c.motion().f_82480_,
                    (float) c.motion().f_82481_, (float) c.height(), (float) c.side(), 0.3f);
            // Past 16 entries the map is cleared below, dropping fresh marks too, so
            // consumePredicted then answers false for them.
            predicted.put(o.m_19879_(), ClientTicks.now());
        }
        // Keep the prediction map small.
        if (predicted.size() > 16) predicted.clear();
    }
}

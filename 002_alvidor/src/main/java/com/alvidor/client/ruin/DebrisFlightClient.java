package com.alvidor.client.ruin;

import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.network.DebrisFlightPacket;
import com.alvidor.ruin.PhantomBlock;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of thrown debris. The server only sends which blocks fly and
 * where they land (DebrisFlightPacket); their motion and look are simulated
 * here from that packet:
 *
 * <ul>
 *   <li>the main piece arcs toward its landing spot, hops once and settles,
 *       rendered as a spinning block that leaves a particle trail while flying;
 *   <li>a couple of smaller fragments per piece arc to scattered points
 *       around the landing spot;
 *   <li>on landing, block particles burst out, and main pieces add dust and
 *       a landing sound.
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "alvidor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DebrisFlightClient {

    /**
     * Holds only static state and handlers; never instantiated.
     */
    private DebrisFlightClient() {}

    /** Gravity, blocks per tick². */
    private static final float G = 0.05F;
    /** Each post-impact bounce hops this fraction of the incoming speed:
     *  light fragments bounce higher, the main piece barely skips. */
    private static final float BOUNCE_LIGHT = 0.32F;
    /**
     * Also used in at() as the slide factor after landing, for fragments as well as main pieces.
     */
    private static final float BOUNCE_HEAVY = 0.22F;
    private static final float SPIN_DAMP = 0.12F;
    private static final int SETTLE = 4;     // rest ticks after the bounce
    private static final int SHRINK = 5;     // shrink-out ticks before despawn
    private static final int GROW = 3;       // pop-in ticks after spawn

    /**
     * One flying piece. The whole path is fixed at construction, age advances once per unpaused
     * tick, and hit flips once when the landing effects fire.
     */
    private static final class Fly {
        final BlockState st;
        final boolean main;
        final float fx, fy, fz, vx, vz, vy; // start point, horizontal rate + launch vertical speed
        final float t;                      // flight ticks
        final float gx, gy, gz, bvy;        // landing point + bounce speed
        final float bTime;                  // bounce flight duration
        final float size, spin, life;
        final Vector3f axis;
        int age;
        boolean hit;

        Fly(BlockState st, boolean main, float fx, float fy, float fz,
            float tx, float ty, float tz, float t, float vy, float size, RandomSource r) {
            this.st = st;
            this.main = main;
            this.fx = fx;
            this.fy = fy;
            this.fz = fz;
            // At least one tick, so the horizontal rates below never divide by zero.
            this.t = Math.max(1, t);
            // Horizontal motion is linear, so at age t the piece is exactly above gx/gz.
            this.vx = (tx - fx) / this.t;
            this.vz = (tz - fz) / this.t;
            this.vy = vy;
            this.gx = tx;
            this.gy = ty;
            this.gz = tz;
            // Bounce speed = the arrival speed times the bounciness, clamped.
            float vImpact = vy - G * this.t;
            // With vImpact=-0.5, a main piece hops at 0.11 and a fragment at 0.16. A soft landing
            // still hops at least 0.04, and the hop never exceeds 0.2.
            this.bvy = Mth.m_14036_(-vImpact * (main ? BOUNCE_HEAVY : BOUNCE_LIGHT), 0.04F, 0.2F);
            // Time for the hop to fall back to the landing height: bvy=0.11 gives 4.4 ticks. The
            // range is 1.6..8 ticks.
            this.bTime = 2.0F * this.bvy / G;
            this.size = size;
            // Radians per tick: 0.12..0.40 for main pieces, 0.25..0.65 for fragments.
            this.spin = (main ? 0.12F : 0.25F) + r.m_188501_() * (main ? 0.28F : 0.40F);
            this.axis = new Vector3f(r.m_188501_() - 0.5F, r.m_188501_() - 0.5F, r.m_188501_() - 0.5F);
            // Normalising a near-zero vector would give NaN, so a degenerate random axis becomes
            // straight up.
            if (this.axis.lengthSquared() < 1.0e-4F) this.axis.set(0, 1, 0);
            this.axis.normalize();
            // Age at which the piece is removed; scale() reaches zero exactly here.
            this.life = this.t + bTime + SETTLE + SHRINK;
        }

        /** Position at time {@code a}: the ballistic arc while flying, then
         *  a single hop from the landing point that slides on a little and
         *  comes to rest. */
        Vec3 at(float a) {
            // The arc passes through gy at a=t only when vy was fitted to it, as receive() does
            // for fragments.
            if (a <= t) return new Vec3(
                fx + vx * a, fy + vy * a - 0.5F * G * a * a, fz + vz * a);
            // Capped at bTime, so during SETTLE and SHRINK the piece rests where the hop ended.
            float u = Math.min(a - t, bTime);
            float ox = vx * BOUNCE_HEAVY * u;
            float oz = vz * BOUNCE_HEAVY * u;
            // Clamped so rounding near u=bTime never dips below the landing height.
            float oy = Math.max(0.0F, bvy * u - 0.5F * G * u * u);
            return new Vec3(gx + ox, gy + oy, gz + oz);
        }

        /** Spin angle: steady spin while flying, then damped rotation so it
         *  settles into place instead of tumbling forever. */
        float angle(float a) {
            if (a <= t) return spin * a;
            float u = a - t;
            float k = 0.48F;       // spin decay (ln per tick)
            // Continuous with the flight angle at u=0. The extra turn tends to spin*0.35/k: spin
            // 0.3 adds about 0.22 rad.
            return spin * t + spin * 0.35F * (1.0F - (float) Math.exp(-k * u)) / k;
        }

        float scale(float a) {
            float s = size;
            // Pop-in at first spawn, shrink just before despawn.
            if (a < GROW) s *= 0.6F + 0.4F * (a / GROW);
            float left = life - a;
            // Linear fall to zero over the last SHRINK ticks; the clamp covers a beyond life.
            if (left < SHRINK) s *= Math.max(0.0F, left / SHRINK);
            return s;
        }
    }

    private static final List<Fly> FLYING = new ArrayList<>();
    /**
     * When full, add() drops the oldest entry to make room.
     */
    private static final int MAX = 900;
    private static final int LAND_SOUNDS_PER_TICK = 5;     // caps overlapping landing sounds
    private static final int SHARDS_PER_PIECE = 2;         // small fragments per flight
    private static final RandomSource RAND = RandomSource.m_216327_();

    /**
     * Each flight adds 1 + SHARDS_PER_PIECE entries. Flights arriving with no level loaded are
     * discarded.
     */
    public static void receive(List<DebrisFlightPacket.Flight> flights) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        for (DebrisFlightPacket.Flight f : flights) {
            BlockState st = Block.m_49803_(f.stateId());
            // The main piece: a block arcing across to its spot, hopping once
            // before settling, leaving a particle trail.
            add(new Fly(st, true, f.fx(), f.fy(), f.fz(), f.tx(), f.ty(), f.tz(),
                f.ticks(), f.vy(), 0.34F + RAND.m_188501_() * 0.26F, RAND));
            // Smaller fragments flung to random points around the landing spot.
            for (int i = 0; i < SHARDS_PER_PIECE; i++) {
                float ang = RAND.m_188501_() * 6.2831855F;
                // Fragments land 0.6..2.2 blocks from the main landing spot.
                float spread = 0.6F + RAND.m_188501_() * 1.6F;
                float tx = f.tx() + Mth.m_14089_(ang) * spread;
                float tz = f.tz() + Mth.m_14031_(ang) * spread;
                int bx = Mth.m_14143_(tx), bz = Mth.m_14143_(tz);
                // The heightmap is read only when the check on the fragment's chunk (block coords
                // >> 4) passes. Otherwise the main piece's landing Y is reused.
                float ty = level.m_7232_(bx >> 4, bz >> 4)
                    ? level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) + 0.05F
                    : f.ty();
                // Start point jittered by up to ±0.25 blocks per axis.
                float fx = f.fx() + (RAND.m_188501_() - 0.5F) * 0.5F;
                float fy = f.fy() + (RAND.m_188501_() - 0.5F) * 0.5F;
                float fz = f.fz() + (RAND.m_188501_() - 0.5F) * 0.5F;
                // Launch fast enough to reach the landing height, flight time
                // clamped to 5..60 ticks; the parabola is fitted to the landing Y.
                float vy = 0.18F + RAND.m_188501_() * 0.45F;
                float dy = ty - fy;
                // vy² - 2G·dy goes under the square root below. If it is too small, vy is raised
                // to just clear the height: dy=3 gives vy≈0.668, leaving 0.146.
                if (vy * vy - 2 * G * dy < 0.01F)
                    vy = (float) Math.sqrt(Math.max(0.0F, 2 * G * dy)) + 0.12F;
                // The later root of fy + vy·t - G·t²/2 = ty. With dy=0 and vy=0.4, t=16.
                float t = Mth.m_14036_((vy + (float) Math.sqrt(vy * vy - 2 * G * dy)) / G, 5.0F, 60.0F);
                // Solving the arc for vy at the clamped t keeps the landing on ty. With dy=-2 and
                // t=5, vy=-0.275, so the fragment is thrown downward.
                vy = (dy + 0.5F * G * t * t) / t;          // re-fit to the clamped time
                add(new Fly(st, false, fx, fy, fz, tx, ty, tz,
                    t, vy, 0.10F + RAND.m_188501_() * 0.12F, RAND));
            }
        }
    }

    private static void add(Fly f) {
        // ArrayList.remove(0) shifts every entry; with MAX at 900 this stays small.
        if (FLYING.size() >= MAX) FLYING.remove(0);
        FLYING.add(f);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, at the end phase.
        if (e.phase != TickEvent.Phase.END) return;
        // Phantom blocks are shown to everyone while the territory view is toggled on.
        PhantomBlock.clientShowAll = KenshiKeyBindings.territoryShown();

        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            // Pieces from a left world must not reappear in the next one.
            FLYING.clear();
            return;
        }
        // Frozen while paused: no smoke, no animation.
        if (Minecraft.m_91087_().m_91104_()) return;

        int sounds = 0;
        // Backwards, so remove(i) does not skip the following entry.
        for (int i = FLYING.size() - 1; i >= 0; i--) {
            Fly f = FLYING.get(i);
            f.age++;
            // Smoke trail for the main piece, only during the flight.
            if (!f.hit && f.main) {
                // A puff every few ticks.
                if (f.age % 3 == 0 && f.age < f.t) {
                    Vec3 p = f.at(f.age);
                    level.m_7106_(new BlockParticleOption(ParticleTypes.f_123814_, f.st),
                        p.f_82479_, p.f_82480_, p.f_82481_, 0.0, 0.0, 0.0);
                }
            }
            // Landing: block particles burst out, carrying part of the
            // horizontal momentum plus a little random spread.
            if (!f.hit && f.age >= f.t) {
                f.hit = true;
                BlockParticleOption shard = new BlockParticleOption(ParticleTypes.f_123794_, f.st);
                int n = f.main ? 7 : SHARDS_PER_PIECE;
                for (int k = 0; k < n; k++) {
                    level.m_7106_(shard, f.gx, f.gy + 0.1, f.gz,
                        f.vx * 0.6 + (RAND.m_188500_() - 0.5) * 0.18,
                        0.08 + RAND.m_188500_() * 0.16,
                        f.vz * 0.6 + (RAND.m_188500_() - 0.5) * 0.18);
                }
                // Dust only for the main piece.
                if (f.main) level.m_7106_(ParticleTypes.f_123759_, f.gx, f.gy + 0.12, f.gz,
                    f.vx * 0.15, 0.015, f.vz * 0.15);
                // Landing sound of the block's own sound type, capped per tick.
                if (f.main) {
                    // Every main landing counts, so only the first LAND_SOUNDS_PER_TICK of a tick
                    // make a sound.
                    if (sounds++ < LAND_SOUNDS_PER_TICK) {
                        SoundType t = f.st.m_60827_();
                        level.m_7785_(f.gx, f.gy, f.gz, t.m_56775_(), SoundSource.BLOCKS,
                            0.45F * t.m_56773_(), t.m_56774_() * (0.6F + RAND.m_188501_() * 0.25F),
                            false);
                    }
                }
            }
            // Safe to remove here: life always exceeds t, so the landing above has already run.
            if (f.age >= f.life) FLYING.remove(i);
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || FLYING.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        Camera cam = e.getCamera();
        Vec3 cp = cam.m_90583_();
        PoseStack ps = e.getPoseStack();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        // Matches the tick freeze, so paused pieces do not jitter between ticks.
        float pt = mc.m_91104_() ? 0.0F : e.getPartialTick();
        Quaternionf q = new Quaternionf();

        for (Fly f : FLYING) {
            // Capped at life so at() and scale() are never evaluated past the end.
            float a = Math.min(f.age + pt, f.life);
            float s = f.scale(a);
            if (s <= 0.01F) continue;
            Vec3 p = f.at(a);
            // Skip pieces more than 128 blocks from the camera.
            if (p.m_82557_(cp) > 16384.0) continue;

            ps.m_85836_();
            // Lift by half the scaled size so the block rests on its point.
            ps.m_85837_(p.f_82479_ - cp.f_82479_, p.f_82480_ - cp.f_82480_ + s * 0.5,
                p.f_82481_ - cp.f_82481_);
            // Rotate and scale before the -0.5 offset, so the block turns about its own centre.
            ps.m_252781_(q.identity().rotateAxis(f.angle(a), f.axis));
            ps.m_85841_(s, s, s);
            ps.m_85837_(-0.5, -0.5, -0.5);
            // Light at the in-flight position so it reads right in dark caves.
            int light = LevelRenderer.m_109541_(level, BlockPos.m_274561_(p.f_82479_, p.f_82480_ + 0.3, p.f_82481_));
            mc.m_91289_().renderSingleBlock(f.st, ps, buf, light, OverlayTexture.f_118083_, ModelData.EMPTY, null);
            ps.m_85849_();
        }
        buf.m_109911_();
    }
}

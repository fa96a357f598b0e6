/*
 * Tracks predicted projectile flights and plays impact effects on the client. receive() either
 * adds a ghost, capped at 64 and with a launch sound when no entity with that id is known, or
 * hands an impact straight to impact(), which scales its particles by distance from the camera.
 * onTick advances every ghost once per tick. Each step moves it, applies drag and gravity, draws a
 * trail only while the matching entity is absent, and removes it when it hits a non-air block,
 * ages out or drops below the level's minimum height. GHOSTS is the static state that both paths
 * share.
 */
package com.alvidor.client.siege;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side cosmetic projectile ghosts for siege artillery. The flight here is a
 * pure prediction playing alongside the real physics entity; while the real entity
 * is present in the level the ghost draws no trail, and impacts play a cheap
 * client-side effect.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "alvidor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SiegeFxClient {

    private SiegeFxClient() {}

    /**
     * Per-flight state: pos and vel are replaced every tick, drag scales the velocity and gravity
     * is subtracted from its y each tick, and kind picks the trail particle and the impact
     * effects.
     */
    private static final class Ghost {
        Vec3 pos;
        Vec3 vel;
        final byte kind;
        final int entityId;
        final float gravity;
        final float drag;
        int age;

        Ghost(Vec3 pos, Vec3 vel, byte kind, int entityId, float gravity, float drag) {
            this.pos = pos;
            this.vel = vel;
            this.kind = kind;
            this.entityId = entityId;
            this.gravity = gravity;
            this.drag = drag;
        }
    }

    /**
     * Walked backwards in onTick so that removing an entry never skips the next one.
     */
    private static final List<Ghost> GHOSTS = new ArrayList<>();
    /** Cap on live ghosts so a barrage can't become a particle storm. */
    private static final int MAX_GHOSTS = 64;
    /** Ticks after which a ghost is dropped. */
    private static final int MAX_AGE = 200;

    /**
     * Camera distances in blocks: past NEAR_FX the close-up impact effects are skipped, and past
     * FAR_FX the smoke count drops from 4 to 2.
     */
    private static final double NEAR_FX = 96.0;
    private static final double FAR_FX = 200.0;

    /**
     * Does nothing while no client level exists, so events that arrive outside a world are lost.
     */
    public static void receive(byte event, byte kind, int entityId, double x, double y,
                               double z, float vx, float vy, float vz, float gravity, float drag) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // Event 0 is a launch, anything else an impact.
        if (event == 0) {
            // At the cap a launch is not tracked, but its launch sound below can still play.
            if (GHOSTS.size() < MAX_GHOSTS) {
                GHOSTS.add(new Ghost(new Vec3(x, y, z), new Vec3(vx, vy, vz),
                    kind, entityId, gravity, drag));
            }
            // Launch sound, only when the real entity isn't known to this client.
            if (level.m_6815_(entityId) == null) {
                if (kind == 1) {
                    level.m_7785_(x, y, z, SoundEvents.f_11847_, SoundSource.HOSTILE, 3.0F, 0.6F, false);
                } else {
                    level.m_7785_(x, y, z, SoundEvents.f_12628_, SoundSource.HOSTILE, 3.0F, 0.5F, false);
                }
            }
        } else {
            impact(level, x, y, z, kind);
        }
    }

    private static void impact(ClientLevel level, double x, double y, double z, byte kind) {
        if (kind == 1) {
            // Kind 1 gets only a short sound cue.
            level.m_7785_(x, y, z, SoundEvents.f_11685_, SoundSource.HOSTILE, 2.0F, 0.6F, false);
            return;
        }
        level.m_7785_(x, y, z, SoundEvents.f_11913_, SoundSource.HOSTILE, 6.0F, 0.7F, false);

        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Example: at d = 150 the impact gets 4 smoke puffs, since 150 is not above 200, plus kind
        // 2's burst, then returns before the near effects because 150 > 96.
        double d = cam.m_82554_(new Vec3(x, y, z));
        RandomSource rnd = level.f_46441_;
        int smoke = d > FAR_FX ? 2 : 4;
        for (int i = 0; i < smoke; i++) {
            level.m_6485_(ParticleTypes.f_123777_, true,
                x + (rnd.m_188500_() - 0.5) * 1.5, y + 0.5,
                z + (rnd.m_188500_() - 0.5) * 1.5,
                0.0, 0.05 + rnd.m_188500_() * 0.03, 0.0);
        }
        // The extra burst for kind 2 is emitted at any distance, before the near/far cut-off.
        if (kind == 2) {
            for (int i = 0; i < 6; i++) {
                level.m_6485_(ParticleTypes.f_123756_, true, x, y + 0.5, z, 0.0, 0.0, 0.0);
            }
        }
        if (d > NEAR_FX) {
            return;
        }
        // Near: crack, explosion, flying spray and a shockwave ring.
        level.m_7785_(x, y, z, SoundEvents.f_12442_, SoundSource.BLOCKS, 1.6F, 0.6F, false);
        level.m_7106_(ParticleTypes.f_123813_, x, y + 0.5, z, 0.0, 0.0, 0.0);
        // Spray tinted by what actually sits under the impact.
        BlockState hit = level.m_8055_(BlockPos.m_274561_(x, y - 0.4, z));
        // Air would give a debris particle with nothing to show, so a fixed block's default state
        // is used in its place.
        if (hit.m_60795_()) {
            hit = Blocks.f_50652_.m_49966_();
        }
        BlockParticleOption chunk = new BlockParticleOption(ParticleTypes.f_123794_, hit);
        for (int i = 0; i < 22; i++) {
            // Each chunk gets a random heading, a horizontal speed of 0.15 to 0.5 and an upward
            // speed of 0.35 to 0.8.
            double a = rnd.m_188500_() * Math.PI * 2;
            double sp = 0.15 + rnd.m_188500_() * 0.35;
            level.m_7106_(chunk, x, y + 0.6, z,
                Math.cos(a) * sp, 0.35 + rnd.m_188500_() * 0.45, Math.sin(a) * sp);
        }
        for (int i = 0; i < 12; i++) {
            // i * PI / 6 spaces the 12 ring particles 30 degrees apart around a full circle.
            double a = i * Math.PI / 6.0;
            double sp = 0.18 + rnd.m_188500_() * 0.06;
            level.m_7106_(ParticleTypes.f_123759_, x, y + 0.2, z,
                Math.cos(a) * sp, 0.01, Math.sin(a) * sp);
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        // Runs only in the END phase, so each ghost advances exactly once per client tick.
        if (e.phase != TickEvent.Phase.END || GHOSTS.isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            // With no level loaded the ghosts are cleared, so old flights never reappear in the
            // next world.
            GHOSTS.clear();
            return;
        }
        for (int i = GHOSTS.size() - 1; i >= 0; i--) {
            Ghost g = GHOSTS.get(i);
            // Once the real entity exists client-side, it draws itself and the
            // ghost leaves no trail.
            boolean real = level.m_6815_(g.entityId) != null;
            // The new position uses the velocity from before this tick's drag and gravity.
            // Example: vel.y 1.0, drag 0.99 and gravity 0.05 move y by 1.0, then leave vel.y at
            // 0.94.
            Vec3 next = g.pos.m_82549_(g.vel);
            g.vel = g.vel.m_82490_(g.drag).m_82492_(0.0, g.gravity, 0.0);
            BlockPos bp = BlockPos.m_274446_(next);
            // Collision is tested at the new position, and it needs both the level's check on that
            // position and a non-air block there.
            boolean hit = level.m_46749_(bp) && !level.m_8055_(bp).m_60795_();
            // The trail particle goes out on even ages only, and for kinds other than 1 a smoke
            // puff goes out every fourth age, at the old position.
            if (!real && (g.age & 1) == 0) {
                level.m_6485_(g.kind == 2
                        ? ParticleTypes.f_123744_ : ParticleTypes.f_123755_, true,
                    next.f_82479_, next.f_82480_, next.f_82481_, 0.0, 0.0, 0.0);
                if (g.kind != 1 && (g.age & 3) == 0) {
                    level.m_6485_(ParticleTypes.f_123777_, true,
                        g.pos.f_82479_, g.pos.f_82480_, g.pos.f_82481_, 0.0, 0.01, 0.0);
                }
            }
            g.pos = next;
            // Short-circuit order means a hit removes the ghost without ageing it. Otherwise a
            // ghost dies once age reaches 201, or when it drops below the level's minimum y.
            if (hit || ++g.age > MAX_AGE || g.pos.f_82480_ < level.m_141937_()) {
                GHOSTS.remove(i);
            }
        }
    }
}

package com.alvidor.client.sound;

import com.alvidor.block.power.PowerBlock;
import com.alvidor.block.power.PowerBlockEntity;
import com.alvidor.block.power.PowerType;
import com.alvidor.sound.KenshiSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Client ambience for power blocks: a hum loop while a generator is
 * powered, and random creak chirps from wind machines in a breeze.
 */
public final class PowerAmbience {
    /** Hearing range in blocks; blocks farther from the player are skipped. */
    private static final double HEAR = 24.0;

    private PowerAmbience() {}

    /** Starts or refreshes the ambient sound of one power block. */
    public static void tick(PowerBlockEntity be) {
        // Needs both a client player and a level for the block; without either nothing plays.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || be.m_58904_() == null) return;
        double distSq = mc.f_91074_.m_20238_(be.m_58899_().m_252807_());
        // Compared squared, so 24 blocks is 576; anything farther gets no new hum and no creak.
        if (distSq > HEAR * HEAR) return;
        PowerType t = be.type();
        switch (t.kind) {
            case GENERATOR -> {
                if (!be.m_58900_().m_61143_(PowerBlock.POWERED)) return;
                // A loop that is still running is kept; starting one each tick would stack copies
                // of the hum.
                if (be.sound instanceof Loop live && !live.m_7801_()) return;
                Loop loop = new Loop(be);
                // Stored on the block entity so the next tick finds it at the check above.
                be.sound = loop;
                mc.m_91106_().m_120367_(loop);
            }
            case WIND -> {
                // A broken wind generator never creaks.
                if (t == PowerType.WIND_GENERATOR_BROKEN) return;
                Level level = be.m_58904_();
                float wind = be.windHere(level.m_46467_());
                if (t.windFactor(wind) <= 0.0f) return;
                // Random creak; the chance grows with the wind strength.
                RandomSource rnd = level.f_46441_;
                // The chance per tick is wind / (20 * (20 - 14 * wind)): wind 0.5 gives 0.5 / 260,
                // about 0.2%; wind 1 gives 1 / 120, about 0.8%.
                if (rnd.m_188501_() < wind / (20.0f * (20.0f - 14.0f * wind))) {
                    Vec3 c = be.m_58899_().m_252807_();
                    // Played 6 blocks above the block centre, louder with more wind (0.5 + 0.4 *
                    // wind).
                    level.m_7785_(c.f_82479_, c.f_82480_ + 6.0, c.f_82481_,
                            KenshiSounds.WIND_CREAK.get(), SoundSource.BLOCKS,
                            0.5f + 0.4f * wind, 0.85f + 0.3f * rnd.m_188501_(), false);
                }
            }
        }
    }

    /** The generator hum: a tickable loop anchored to the block that
     *  stops itself once the block is unpowered or removed, or the player
     *  moves away. */
    private static final class Loop extends AbstractTickableSoundInstance {
        private final PowerBlockEntity be;

        Loop(PowerBlockEntity be) {
            super(KenshiSounds.GENERATOR_LOOP.get(), SoundSource.BLOCKS,
                    SoundInstance.m_235150_());
            this.be = be;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0.7f;
            this.f_119574_ = be.type() == PowerType.GENERATOR ? 1.1f : 0.95f;
            Vec3 c = be.m_58899_().m_252807_();
            this.f_119575_ = c.f_82479_;
            this.f_119576_ = c.f_82480_;
            this.f_119577_ = c.f_82481_;
            this.f_119580_ = Attenuation.LINEAR;
        }

        @Override
        public void m_7788_() {
            Minecraft mc = Minecraft.m_91087_();
            // The 28-block cutoff is wider than HEAR, so a loop started near the edge is not
            // stopped at once.
            if (be.m_58901_()
                    || !be.m_58900_().m_61143_(PowerBlock.POWERED)
                    || mc.f_91074_ == null
                    || mc.f_91074_.m_20275_(this.f_119575_, this.f_119576_, this.f_119577_) > 28.0 * 28.0) {
                this.m_119609_();
            }
        }
    }
}

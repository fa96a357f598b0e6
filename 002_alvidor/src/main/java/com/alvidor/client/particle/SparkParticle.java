package com.alvidor.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A spark struck off a blocked or parried blade ({@code CombatParticles.SPARK}). The server sends
 * each spark with its own motion, mostly upward and back off the struck point; it then falls in a
 * short arc and burns out within half a second. Sparks glow, so they ignore the light around them.
 */
public class SparkParticle extends TextureSheetParticle {

    /** Packed light of a fully lit particle: block and sky light both at 15. */
    private static final int FULL_BRIGHT = 0xF000F0;

    protected SparkParticle(ClientLevel level, double x, double y, double z,
                            double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd);
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.f_107226_ = 1.0f;
        // 6 to 9 ticks.
        this.f_107225_ = 6 + (int) (level.f_46441_.m_188501_() * 4);
        // White-hot yellow to orange.
        float heat = level.f_46441_.m_188501_();
        this.f_107227_ = 1.0f;
        this.f_107228_ = 0.6f + 0.35f * heat;
        this.f_107229_ = 0.2f + 0.4f * heat;
        this.f_107230_ = 1.0f;
        this.f_107663_ = 0.03f + 0.02f * level.f_46441_.m_188501_();
        m_108335_(sprites);
    }

    @Override
    public int m_6355_(float partialTick) {
        return FULL_BRIGHT;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @OnlyIn(Dist.CLIENT)
    public record Provider(SpriteSet spriteSet) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            return new SparkParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
        }
    }
}

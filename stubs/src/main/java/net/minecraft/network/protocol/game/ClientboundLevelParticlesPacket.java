// Stand-in for Minecraft's ClientboundLevelParticlesPacket (host class; no registry serves Minecraft): particles the
// server sends a player: the options, the point, the spread on each axis, the speed and the count.
package net.minecraft.network.protocol.game;

public record ClientboundLevelParticlesPacket(net.minecraft.core.particles.ParticleOptions options, boolean overrideLimiter,
        double x, double y, double z, float xDist, float yDist, float zDist, float maxSpeed, int count) {
    /**
     * The client's handling: with a count of 0 one particle at the point moving at the speed times the spread; else that
     * many, each at a gaussian offset scaled by the spread, moving at gaussian speeds scaled by the speed.
     */
    public void handle(net.minecraft.client.particle.ParticleEngine engine, java.util.Random random) {
        if (count == 0) {
            engine.m_107370_(options, x, y, z, maxSpeed * xDist, maxSpeed * yDist, maxSpeed * zDist);
            return;
        }
        for (int i = 0; i < count; i++)
            engine.m_107370_(options, x + random.nextGaussian() * xDist, y + random.nextGaussian() * yDist, z + random.nextGaussian() * zDist,
                    random.nextGaussian() * maxSpeed, random.nextGaussian() * maxSpeed, random.nextGaussian() * maxSpeed);
    }
}

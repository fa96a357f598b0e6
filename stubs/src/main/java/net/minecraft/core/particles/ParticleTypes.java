// Stand-in for Minecraft's ParticleTypes (host class; no registry serves Minecraft): the host's particle kinds, each a distinct kind.
package net.minecraft.core.particles;

public class ParticleTypes {
    /**
     * Each field here is a plain, non-final Object holding a SimpleParticleType that is registered
     * nowhere. Minecraft's fields are final particle types kept in its particle type registry.
     */
    public static java.lang.Object f_175830_ = new SimpleParticleType(false);
    public static java.lang.Object f_123804_ = new SimpleParticleType(false);
    public static java.lang.Object f_123810_ = new SimpleParticleType(false);
    public static java.lang.Object f_123790_ = new SimpleParticleType(false);
    public static java.lang.Object f_123797_ = new SimpleParticleType(false);
    public static java.lang.Object f_123759_ = new SimpleParticleType(false);
    public static java.lang.Object f_123813_ = new SimpleParticleType(false);
    public static java.lang.Object f_123755_ = new SimpleParticleType(false);
    public static java.lang.Object f_123794_ = new SimpleParticleType(false);
    public static java.lang.Object f_123798_ = new SimpleParticleType(false);
    public static java.lang.Object f_123762_ = new SimpleParticleType(false);
    public static java.lang.Object f_175834_ = new SimpleParticleType(false);
    public static java.lang.Object f_123814_ = new SimpleParticleType(false);
    public static java.lang.Object f_123777_ = new SimpleParticleType(false);
    public static java.lang.Object f_123756_ = new SimpleParticleType(false);
    public static java.lang.Object f_123744_ = new SimpleParticleType(false);
    public static java.lang.Object f_123761_ = new SimpleParticleType(false);
    public static java.lang.Object f_123765_ = new SimpleParticleType(false);
    public static java.lang.Object f_123796_ = new SimpleParticleType(false);
    public static java.lang.Object f_175829_ = new SimpleParticleType(false);
    public static java.lang.Object f_123792_ = new SimpleParticleType(false);
    public static java.lang.Object f_123748_ = new SimpleParticleType(false);
    public ParticleTypes() {}
}

// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.core.particles;

public class ParticleTypes {
    public static java.lang.Object f_175830_ = null;
    public static java.lang.Object f_123804_ = null;
    public static java.lang.Object f_123810_ = null;
    public static java.lang.Object f_123790_ = null;
    public static java.lang.Object f_123797_ = null;
    public static java.lang.Object f_123759_ = null;
    public static java.lang.Object f_123813_ = null;
    public static java.lang.Object f_123755_ = null;
    public static java.lang.Object f_123794_ = null;
    public static java.lang.Object f_123798_ = null;
    public static java.lang.Object f_123762_ = null;
    public static java.lang.Object f_175834_ = null;
    public static java.lang.Object f_123814_ = null;
    public static java.lang.Object f_123777_ = null;
    public static java.lang.Object f_123756_ = null;
    public static java.lang.Object f_123744_ = null;
    public static java.lang.Object f_123761_ = null;
    public static java.lang.Object f_123765_ = null;
    public static java.lang.Object f_123796_ = null;
    public static java.lang.Object f_175829_ = null;
    public static java.lang.Object f_123792_ = null;
    public static java.lang.Object f_123748_ = null;
    public ParticleTypes() {}
}

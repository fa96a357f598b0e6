// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    public static java.lang.Object f_135028_ = null;
    public static java.lang.Object f_135029_ = null;
    public static java.lang.Object f_135030_ = null;
    public static java.lang.Object f_135035_ = null;
    public static java.lang.Object f_135042_ = null;
    public static java.lang.Object f_135027_ = null;
    public static java.lang.Object f_135038_ = null;
    public static java.lang.Object f_135041_ = null;
    public static java.lang.Object f_135032_ = null;
    public static java.lang.Object f_135033_ = null;
    public static java.lang.Object f_135031_ = null;
    public EntityDataSerializers() {}
}

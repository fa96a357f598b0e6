// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    public static java.lang.Object f_22277_ = null;
    public static java.lang.Object f_22276_ = null;
    public static java.lang.Object f_22279_ = null;
    public static java.lang.Object f_22281_ = null;
    public static java.lang.Object f_22284_ = null;
    public static java.lang.Object f_22282_ = null;
    public static java.lang.Object f_22288_ = null;
    public static java.lang.Object f_22278_ = null;
    public Attributes() {}
}

// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class JigsawReplacementProcessor {
    public static java.lang.Object f_74122_ = null;
    public JigsawReplacementProcessor() {}
}

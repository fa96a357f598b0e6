// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.chat.contents;

public class LiteralContents {
    public LiteralContents() {}
    public net.minecraft.resources.ResourceLocation f_237368_() { return null; }
}

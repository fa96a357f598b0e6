// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.common;

public class ForgeMod {
    public static net.minecraftforge.registries.RegistryObject STEP_HEIGHT_ADDITION = null;
    public ForgeMod() {}
}

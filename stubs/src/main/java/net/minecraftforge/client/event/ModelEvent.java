// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class ModelEvent {
    public ModelEvent() {}
    public static class ModifyBakingResult {
        public ModifyBakingResult() {}
        public net.minecraftforge.registries.RegistryObject getModels() { return null; }
    }
}

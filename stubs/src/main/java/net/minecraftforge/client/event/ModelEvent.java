// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class ModelEvent extends net.minecraftforge.eventbus.api.Event {
    public ModelEvent() {}
    public static class ModifyBakingResult extends net.minecraftforge.eventbus.api.Event {
        public ModifyBakingResult() {}
        public net.minecraftforge.registries.RegistryObject getModels() { return null; }
    }
}

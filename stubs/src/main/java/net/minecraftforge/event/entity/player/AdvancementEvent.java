// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.player;

public class AdvancementEvent extends net.minecraftforge.eventbus.api.Event {
    public AdvancementEvent() {}
    public static class AdvancementEarnEvent extends net.minecraftforge.eventbus.api.Event {
        public AdvancementEarnEvent() {}
        public net.minecraft.world.entity.player.Player getEntity() { return null; }
        public net.minecraft.advancements.Advancement getAdvancement() { return null; }
    }
}

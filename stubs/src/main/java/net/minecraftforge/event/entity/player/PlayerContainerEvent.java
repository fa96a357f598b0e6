// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.player;

public class PlayerContainerEvent {
    public PlayerContainerEvent() {}
    public static class Close {
        public Close() {}
        public java.lang.Object getEntity() { return null; }
        public net.minecraft.world.inventory.AbstractContainerMenu getContainer() { return null; }
    }
    public static class Open {
        public Open() {}
        public java.lang.Object getEntity() { return null; }
        public net.minecraft.world.inventory.AbstractContainerMenu getContainer() { return null; }
    }
}

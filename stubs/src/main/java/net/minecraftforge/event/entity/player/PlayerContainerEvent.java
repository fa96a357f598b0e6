// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.player;

public class PlayerContainerEvent extends net.minecraftforge.eventbus.api.Event {
    public PlayerContainerEvent() {}
    public static class Close extends net.minecraftforge.eventbus.api.Event {
        private net.minecraft.world.entity.player.Player player;
        private net.minecraft.world.inventory.AbstractContainerMenu container;
        public Close() {}
        /** A player's open menu closes (posted by the server player's close). */
        public Close(net.minecraft.world.entity.player.Player a0, net.minecraft.world.inventory.AbstractContainerMenu a1) { player = a0; container = a1; }
        public java.lang.Object getEntity() { return player; }
        public net.minecraft.world.inventory.AbstractContainerMenu getContainer() { return container; }
    }
    public static class Open extends net.minecraftforge.eventbus.api.Event {
        private net.minecraft.world.entity.player.Player player;
        private net.minecraft.world.inventory.AbstractContainerMenu container;
        public Open() {}
        /** A player opened a container (posted by the host when a menu opens). */
        public Open(net.minecraft.world.entity.player.Player player, net.minecraft.world.inventory.AbstractContainerMenu container) { this.player = player; this.container = container; }
        public java.lang.Object getEntity() { return player; }
        public net.minecraft.world.inventory.AbstractContainerMenu getContainer() { return container; }
    }
}

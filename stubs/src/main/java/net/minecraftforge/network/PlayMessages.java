// Stand-in for Forge's PlayMessages (host class; no registry serves Forge): the server's word to a client that a menu opened.
package net.minecraftforge.network;

public class PlayMessages {
    private PlayMessages() {}

    /** A menu opened for the player: its type, container id, title and the extra data the server wrote for the client. */
    public static class OpenContainer {
        private final net.minecraft.world.inventory.MenuType<?> type;
        private final int windowId;
        private final net.minecraft.network.chat.Component name;
        private final net.minecraft.network.FriendlyByteBuf additionalData;
        public OpenContainer(net.minecraft.world.inventory.MenuType<?> type, int windowId, net.minecraft.network.chat.Component name, net.minecraft.network.FriendlyByteBuf additionalData) {
            this.type = type;
            this.windowId = windowId;
            this.name = name;
            this.additionalData = additionalData;
        }
        public net.minecraft.world.inventory.MenuType<?> getType() { return type; }
        public int getWindowId() { return windowId; }
        public net.minecraft.network.chat.Component getName() { return name; }
        public net.minecraft.network.FriendlyByteBuf getAdditionalData() { return additionalData; }
    }
}

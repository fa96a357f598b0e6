// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class InputEvent extends net.minecraftforge.eventbus.api.Event {
    public InputEvent() {}
    @net.minecraftforge.eventbus.api.Cancelable
    public static class InteractionKeyMappingTriggered extends net.minecraftforge.eventbus.api.Event {
        public InteractionKeyMappingTriggered() {}
        public boolean isAttack() { return false; }
        public void setSwingHand(boolean a0) {}
        public boolean isUseItem() { return false; }
        public net.minecraft.world.InteractionHand getHand() { return null; }
    }
    @net.minecraftforge.eventbus.api.Cancelable
    public static class MouseScrollingEvent extends net.minecraftforge.eventbus.api.Event {
        public MouseScrollingEvent() {}
        public int getScrollDelta() { return 0; }
    }
    public static class Key extends net.minecraftforge.eventbus.api.Event {
        public Key() {}
        public int getKey() { return 0; }
        public int getAction() { return 0; }
        public int getModifiers() { return 0; }
        public int getScanCode() { return 0; }
    }
    public static class MouseButton extends net.minecraftforge.eventbus.api.Event {
        public MouseButton() {}
        @net.minecraftforge.eventbus.api.Cancelable
        public static class Pre extends net.minecraftforge.client.event.InputEvent.MouseButton {
            public Pre() {}
            public int getButton() { return 0; }
            public int getAction() { return 0; }
        }
    }
}

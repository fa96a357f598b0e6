// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class InputEvent extends net.minecraftforge.eventbus.api.Event {
    public InputEvent() {}
    @net.minecraftforge.eventbus.api.Cancelable
    public static class InteractionKeyMappingTriggered extends net.minecraftforge.eventbus.api.Event {
        // The mouse button the mapping stands for (0 attack, 1 use, 2 pick block), the mapping, the hand, and whether a cancel swings the hand.
        private int button;
        private net.minecraft.client.KeyMapping keyMapping;
        private net.minecraft.world.InteractionHand hand;
        private boolean swingHand = true;
        public InteractionKeyMappingTriggered() {}
        /** A click of the attack, use or pick-block mapping about to act with the hand. */
        public InteractionKeyMappingTriggered(int button, net.minecraft.client.KeyMapping keyMapping, net.minecraft.world.InteractionHand hand) {
            this.button = button;
            this.keyMapping = keyMapping;
            this.hand = hand;
        }
        public boolean isAttack() { return button == 0; }
        public void setSwingHand(boolean a0) { swingHand = a0; }
        public boolean shouldSwingHand() { return swingHand; }
        public boolean isUseItem() { return button == 1; }
        public boolean isPickBlock() { return button == 2; }
        public net.minecraft.client.KeyMapping getKeyMapping() { return keyMapping; }
        public net.minecraft.world.InteractionHand getHand() { return hand; }
    }
    @net.minecraftforge.eventbus.api.Cancelable
    public static class MouseScrollingEvent extends net.minecraftforge.eventbus.api.Event {
        private double delta;
        public MouseScrollingEvent() {}
        /** The wheel turned by that much (up positive), with the mouse at the window's position. */
        public MouseScrollingEvent(double delta) { this.delta = delta; }
        public double getScrollDelta() { return delta; }
    }
    public static class Key extends net.minecraftforge.eventbus.api.Event {
        private int key, scanCode, action, modifiers;
        public Key() {}
        /** A keyboard key's press (action 1) or release (0), after the game handled it. */
        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
            this.modifiers = modifiers;
        }
        public int getKey() { return key; }
        public int getAction() { return action; }
        public int getModifiers() { return modifiers; }
        public int getScanCode() { return scanCode; }
    }
    public static class MouseButton extends net.minecraftforge.eventbus.api.Event {
        private int button, action, modifiers;
        public MouseButton() {}
        /** A mouse button's press (action 1) or release (0). */
        public MouseButton(int button, int action, int modifiers) {
            this.button = button;
            this.action = action;
            this.modifiers = modifiers;
        }
        public int getButton() { return button; }
        public int getAction() { return action; }
        public int getModifiers() { return modifiers; }
        @net.minecraftforge.eventbus.api.Cancelable
        public static class Pre extends net.minecraftforge.client.event.InputEvent.MouseButton {
            public Pre() {}
            /** Before the game handles the button (a cancel stops it). */
            public Pre(int button, int action, int modifiers) { super(button, action, modifiers); }
        }
    }
}

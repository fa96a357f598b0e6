// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

/**
 * Every getter here gives zero or null and every setter drops its value, unlike Forge, whose
 * viewport events carry and take the game's fog, colour, camera-angle and field-of-view values.
 */
public class ViewportEvent extends net.minecraftforge.eventbus.api.Event {
    public ViewportEvent() {}
    @net.minecraftforge.eventbus.api.Cancelable
    public static class RenderFog extends net.minecraftforge.eventbus.api.Event {
        public RenderFog() {}
        public int getFarPlaneDistance() { return 0; }
        public void setNearPlaneDistance(int a0) {}
        public void setNearPlaneDistance(float a0) {}
        public java.lang.Object getMode() { return null; }
        public float getPartialTick() { return 0.0F; }
        public void setFarPlaneDistance(float a0) {}
    }
    public static class ComputeFogColor extends net.minecraftforge.eventbus.api.Event {
        public ComputeFogColor() {}
        public float getRed() { return 0.0F; }
        public float getGreen() { return 0.0F; }
        public float getBlue() { return 0.0F; }
        public float getPartialTick() { return 0.0F; }
        public net.minecraft.client.Camera getCamera() { return null; }
        public void setRed(float a0) {}
        public void setGreen(float a0) {}
        public void setBlue(float a0) {}
    }
    public static class ComputeCameraAngles extends net.minecraftforge.eventbus.api.Event {
        public ComputeCameraAngles() {}
        public float getPartialTick() { return 0.0F; }
        public void setYaw(float a0) {}
        public void setPitch(float a0) {}
        public net.minecraft.client.Camera getCamera() { return null; }
        public float getPitch() { return 0.0F; }
        public float getYaw() { return 0.0F; }
        public void setRoll(float a0) {}
        public float getRoll() { return 0.0F; }
    }
    public static class ComputeFov extends net.minecraftforge.eventbus.api.Event {
        public ComputeFov() {}
        public void setFOV(float a0) {}
    }
}

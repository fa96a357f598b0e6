// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client;

public class Camera {
    public Camera() {}
    /** The camera position; the world origin until something moves it. */
    public net.minecraft.world.phys.Vec3 m_90583_() { return net.minecraft.world.phys.Vec3.f_82478_; }
    public float m_90589_() { return 0.0F; }
    public float m_90590_() { return 0.0F; }
    public net.minecraft.world.entity.Entity m_90592_() { return null; }
    public org.joml.Quaternionf m_253121_() { return null; }
    public org.joml.Vector3f m_253058_() { return null; }
    public net.minecraft.world.level.material.FogType m_167685_() { return null; }
}

// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model.geom;

public class PartPose {
    public static net.minecraft.client.model.geom.PartPose f_171404_ = null;
    public float f_171405_;
    public float f_171406_;
    public float f_171407_;
    public float f_171408_;
    public float f_171409_;
    public float f_171410_;
    public PartPose() {}
    public static net.minecraft.client.model.geom.PartPose m_171419_(float a0, float a1, float a2) { return null; }
    public static net.minecraft.client.model.geom.PartPose m_171423_(float a0, float a1, float a2, float a3, float a4, float a5) { return null; }
    public static net.minecraft.client.model.geom.PartPose m_171430_(float a0, float a1, float a2) { return null; }
}

// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model.geom;

public class ModelLayers {
    public static net.minecraft.client.model.geom.ModelLayerLocation f_171141_ = null;
    public ModelLayers() {}
    public static net.minecraft.client.model.geom.ModelLayerLocation m_233550_(java.lang.Object a0) { return null; }
    public static net.minecraft.client.model.geom.ModelLayerLocation m_171289_(java.lang.Object a0) { return null; }
}

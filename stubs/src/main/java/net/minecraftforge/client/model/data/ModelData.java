// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.model.data;

public class ModelData {
    public static net.minecraftforge.client.model.data.ModelData EMPTY = null;
    public ModelData() {}
    public static net.minecraftforge.network.PacketDistributor builder() { return null; }
    public int[] get(net.minecraftforge.client.model.data.ModelProperty a0) { return null; }
}

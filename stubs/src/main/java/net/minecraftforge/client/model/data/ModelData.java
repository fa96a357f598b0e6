// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.model.data;

public class ModelData {
    public static net.minecraftforge.client.model.data.ModelData EMPTY = null;
    public ModelData() {}
    public static net.minecraftforge.client.model.data.ModelData.Builder builder() { return new Builder(); }
    public <T> T get(net.minecraftforge.client.model.data.ModelProperty<T> a0) { return null; }
    public static class Builder {
        public <T> net.minecraftforge.client.model.data.ModelData.Builder with(net.minecraftforge.client.model.data.ModelProperty<T> a0, T a1) { return this; }
        public net.minecraftforge.client.model.data.ModelData build() { return new ModelData(); }
    }
}

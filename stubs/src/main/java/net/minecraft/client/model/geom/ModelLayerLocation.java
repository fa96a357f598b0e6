// Stand-in for Minecraft's ModelLayerLocation (host class; no registry serves Minecraft): a model id and layer name, compared by value.
package net.minecraft.client.model.geom;

public class ModelLayerLocation {
    public ModelLayerLocation() {}
    private net.minecraft.resources.ResourceLocation model;
    private java.lang.String layer;
    public ModelLayerLocation(net.minecraft.resources.ResourceLocation a0, java.lang.String a1) { this.model = a0; this.layer = a1; }
    @Override public java.lang.String toString() { return model + "#" + layer; }
    @Override public boolean equals(java.lang.Object o) { return o instanceof ModelLayerLocation l && java.util.Objects.equals(model, l.model) && java.util.Objects.equals(layer, l.layer); }
    @Override public int hashCode() { return java.util.Objects.hash(model, layer); }
}

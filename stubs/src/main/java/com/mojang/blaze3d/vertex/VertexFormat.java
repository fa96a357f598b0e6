// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public VertexFormat() {}
    public VertexFormat(com.google.common.collect.ImmutableMap a0) {}
    public static class Mode {
        public static com.mojang.blaze3d.vertex.VertexFormat.Mode QUADS = null;
        public static com.mojang.blaze3d.vertex.VertexFormat.Mode TRIANGLES = null;
        public Mode() {}
    }
    public static class IndexType {
        public java.lang.Object f_166923_;
        public IndexType() {}
    }
}

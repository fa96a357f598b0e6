// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.vertex;

/**
 * Here the constructors keep none of their arguments and every constant is null, unlike the game's
 * enum constants and real elements.
 */
public class VertexFormatElement {
    public VertexFormatElement() {}
    public VertexFormatElement(int a0, java.lang.Object a1, java.lang.Object a2, int a3) {}
    public static class Type {
        public static java.lang.Object FLOAT = null;
        public static com.mojang.blaze3d.vertex.VertexFormatElement.Type SHORT = null;
        public static com.mojang.blaze3d.vertex.VertexFormatElement.Type USHORT = null;
        public static com.mojang.blaze3d.vertex.VertexFormatElement.Type UBYTE = null;
        public Type() {}
    }
    public static class Usage {
        public static java.lang.Object NORMAL = null;
        public static java.lang.Object COLOR = null;
        public static java.lang.Object UV = null;
        public static com.mojang.blaze3d.vertex.VertexFormatElement.Usage POSITION = null;
        public static com.mojang.blaze3d.vertex.VertexFormatElement.Usage GENERIC = null;
        public Usage() {}
    }
}

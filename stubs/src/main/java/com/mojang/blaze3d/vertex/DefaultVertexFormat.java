// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static com.mojang.blaze3d.vertex.VertexFormat f_85815_ = null;
    public static com.mojang.blaze3d.vertex.VertexFormatElement f_85804_ = new com.mojang.blaze3d.vertex.VertexFormatElement(); // a default element (nothing is drawn)
    public static com.mojang.blaze3d.vertex.VertexFormatElement f_85806_ = new com.mojang.blaze3d.vertex.VertexFormatElement(); // a default element (nothing is drawn)
    public static com.mojang.blaze3d.vertex.VertexFormat f_85819_ = null;
    public static com.mojang.blaze3d.vertex.VertexFormat f_85814_ = null;
    public static com.mojang.blaze3d.vertex.VertexFormat f_85812_ = null;
    public static com.mojang.blaze3d.vertex.VertexFormat f_85811_ = null;
    public static com.mojang.blaze3d.vertex.VertexFormatElement f_85805_ = new com.mojang.blaze3d.vertex.VertexFormatElement(); // a default element (nothing is drawn)
    public static java.lang.Object f_85818_ = null;
    public static com.mojang.blaze3d.vertex.VertexFormat f_85817_ = null;
    public DefaultVertexFormat() {}
}

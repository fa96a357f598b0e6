// Stand-in for Blaze3D's fog shape (host class; no registry serves Minecraft): the fog shape RenderSystem hands to shaders.
package com.mojang.blaze3d.shaders;

public class FogShape {
    public FogShape() {}
    public int m_202324_() { return 0; }
}

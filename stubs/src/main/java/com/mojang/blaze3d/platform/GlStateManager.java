// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.platform;

/**
 * Each call leaves OpenGL untouched, unlike Minecraft's class, which issues the matching GL calls.
 */
public class GlStateManager {
    public GlStateManager() {}
    public static void _texParameter(int a0, int a1, int a2) {}
    public static void _bindTexture(int a0) {}
    public static void _texImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, java.nio.IntBuffer a8) {}
    public static void _texImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, java.lang.Object a8) {}
    /**
     * Gives 0, as do the framebuffer, vertex-array and buffer generators below, where OpenGL hands
     * out fresh nonzero names.
     */
    public static int _genTexture() { return 0; }
    public static void _pixelStore(int a0, int a1) {}
    public static void _glBindFramebuffer(int a0, int a1) {}
    public static void _glBindFramebuffer(int a0, java.lang.Object a1) {}
    public static int glGenFramebuffers() { return 0; }
    public static void _glFramebufferTexture2D(int a0, int a1, int a2, int a3, int a4) {}
    public static void _glDeleteFramebuffers(int a0) {}
    public static int _glGenVertexArrays() { return 0; }
    public static int _glGenBuffers() { return 0; }
    public static void _glBindVertexArray(int a0) {}
    public static void _glBindBuffer(int a0, int a1) {}
    public static void _glBufferData(int a0, java.nio.ByteBuffer a1, int a2) {}
    public static void _enableVertexAttribArray(int a0) {}
    public static void _vertexAttribPointer(int a0, int a1, int a2, boolean a3, int a4, int a5) {}
    public static void _glDeleteBuffers(int a0) {}
    public static void _glDeleteVertexArrays(int a0) {}
    public static void _clearColor(float a0, float a1, float a2, float a3) {}
    public static void _activeTexture(int a0) {}
    public static void _glBlitFrameBuffer(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9) {}
    public static void _clear(int a0, java.lang.Object a1) {}
    public static void _drawElements(int a0, int a1, java.lang.Object a2, int a3) {}
    /**
     * These blend factors are static fields holding 0 or null, not Minecraft's enum constants
     * carrying GL values.
     */
    public static class SourceFactor {
        public static int SRC_ALPHA = 0;
        public static java.lang.Object ONE_MINUS_DST_COLOR = null;
        public static int ONE = 0;
        public SourceFactor() {}
    }
    public static class DestFactor {
        public static int ONE = 0;
        public static java.lang.Object ONE_MINUS_SRC_COLOR = null;
        public static java.lang.Object ZERO = null;
        public static int ONE_MINUS_SRC_ALPHA = 0;
        public DestFactor() {}
    }
    public static class Viewport {
        public Viewport() {}
        public static int m_157128_() { return 0; }
        public static int m_157129_() { return 0; }
    }
}

// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

/**
 * Each static render-type factory gives null here, while the game gives a render type for the
 * request.
 */
public class RenderType extends net.minecraft.client.renderer.RenderStateShard {
    public RenderType() {}
    public static net.minecraft.client.renderer.RenderType m_269508_() { return null; }
    public static net.minecraft.client.renderer.RenderType m_110504_() { return null; }
    public static net.minecraft.client.renderer.RenderType m_269166_() { return null; }
    public static net.minecraft.client.renderer.RenderType m_110473_(net.minecraft.resources.ResourceLocation a0) { return null; }
    public static net.minecraft.client.renderer.RenderType m_110458_(java.lang.Object a0) { return null; }
    public static net.minecraft.client.renderer.RenderType m_110490_() { return null; }
    public static net.minecraft.client.renderer.RenderType m_110493_() { return null; }
    public static net.minecraft.client.renderer.RenderType m_110496_() { return null; }
    public static net.minecraft.client.renderer.RenderType m_110499_() { return null; }
    public static net.minecraft.client.renderer.RenderType m_110487_() { return null; }
    public static net.minecraft.client.renderer.RenderType m_110481_() { return null; }
    public static net.minecraft.client.renderer.RenderType m_110484_() { return null; }
    public static net.minecraft.client.renderer.RenderType m_110502_() { return null; }
    public static net.minecraft.client.renderer.RenderType m_110460_(net.minecraft.resources.ResourceLocation a0, boolean a1) { return null; }
    public static net.minecraft.client.renderer.RenderType m_110451_() { return null; }
    public static net.minecraft.client.renderer.RenderType m_269058_() { return null; }
    public static net.minecraft.client.renderer.RenderType m_110457_() { return null; }
    public static net.minecraft.client.renderer.RenderType m_110464_(net.minecraft.resources.ResourceLocation a0) { return null; }
    public static net.minecraft.client.renderer.RenderType m_110431_(net.minecraft.resources.ResourceLocation a0) { return null; }
    /**
     * Empty here, as is the next method; the game applies and then clears the type's render state.
     */
    public void m_110185_() {}
    public void m_110188_() {}
    public static net.minecraft.client.renderer.RenderType m_269313_() { return null; }
    public static net.minecraft.client.renderer.RenderType m_110488_(net.minecraft.resources.ResourceLocation a0) { return null; }
    public static net.minecraft.client.renderer.RenderType m_110446_(net.minecraft.resources.ResourceLocation a0) { return null; }
    public java.lang.Object m_173186_() { return null; }
    public java.lang.Object m_110508_() { return null; }
    public static net.minecraft.client.renderer.RenderType m_110463_() { return null; }
    public static class CompositeState {
        public CompositeState() {}
        /**
         * Null here, unlike the game's fresh builder, so a chain started from it throws
         * NullPointerException.
         */
        public static net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110628_() { return null; }
        public static class CompositeStateBuilder {
            public CompositeStateBuilder() {}
            /**
             * Each setter returns the builder but drops its shard, which the game records.
             */
            public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_173292_(net.minecraft.client.renderer.RenderStateShard a0) { return this; }
            public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_173290_(net.minecraft.client.renderer.RenderStateShard a0) { return this; }
            public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110685_(net.minecraft.client.renderer.RenderStateShard a0) { return this; }
            public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110661_(net.minecraft.client.renderer.RenderStateShard a0) { return this; }
            public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110671_(net.minecraft.client.renderer.RenderStateShard a0) { return this; }
            public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110677_(net.minecraft.client.renderer.RenderStateShard a0) { return this; }
            public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110669_(net.minecraft.client.renderer.RenderStateShard.LayeringStateShard a0) { return this; }
            public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110663_(net.minecraft.client.renderer.RenderStateShard a0) { return this; }
            public net.minecraft.client.renderer.RenderType.CompositeState.CompositeStateBuilder m_110687_(net.minecraft.client.renderer.RenderStateShard a0) { return this; }
            /**
             * Null here, where the game builds the state from the recorded shards.
             */
            public net.minecraft.client.renderer.RenderType.CompositeState m_110691_(boolean a0) { return null; }
        }
    }
    public static net.minecraft.client.renderer.RenderType m_173215_(java.lang.String a0, com.mojang.blaze3d.vertex.VertexFormat a1, com.mojang.blaze3d.vertex.VertexFormat.Mode a2, int a3, boolean a4, boolean a5, net.minecraft.client.renderer.RenderType.CompositeState a6) { return null; }
}

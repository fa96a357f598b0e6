// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model.geom;

public class ModelPart {
    public float f_104201_;
    public float f_104202_;
    public float f_104205_;
    public float f_104204_;
    public float f_104203_;
    public float f_104200_;
    public float f_233553_;
    public float f_233554_;
    public float f_233555_;
    public boolean f_104207_;
    public boolean f_233556_;
    public ModelPart() {}
    /**
     * Ignores both arguments, so the part holds no cubes or children, unlike Minecraft's, which
     * keeps them.
     */
    public ModelPart(java.util.List a0, java.util.Map a1) {}
    /**
     * Gives null for any name, where Minecraft returns the named child or throws when there is
     * none.
     */
    public net.minecraft.client.model.geom.ModelPart m_171324_(java.lang.String a0) { return null; }
    public boolean m_233562_(java.lang.String a0) { return false; }
    public void m_171309_(com.mojang.blaze3d.vertex.PoseStack a0, net.minecraft.client.model.geom.ModelPart.Visitor a1) {}
    public void m_104306_(com.mojang.blaze3d.vertex.PoseStack a0, com.mojang.blaze3d.vertex.VertexConsumer a1, int a2, int a3, float a4, float a5, float a6, float a7) {}
    public java.util.stream.Stream<net.minecraft.client.model.geom.ModelPart> m_171331_() { return null; }
    public net.minecraft.client.model.geom.PartPose m_233566_() { return null; }
    public void m_233569_() {}
    public void m_104315_(net.minecraft.client.model.geom.ModelPart a0) {}
    public void m_104299_(com.mojang.blaze3d.vertex.PoseStack a0) {}
    public void m_104301_(com.mojang.blaze3d.vertex.PoseStack a0, com.mojang.blaze3d.vertex.VertexConsumer a1, int a2, int a3) {}
    @FunctionalInterface
    public interface Visitor {
        void visit(com.mojang.blaze3d.vertex.PoseStack.Pose a0, java.lang.String a1, int a2, net.minecraft.client.model.geom.ModelPart.Cube a3);
    }
    public static class Cube {
        public float f_104335_;
        public float f_104338_;
        public float f_104336_;
        public float f_104339_;
        public float f_104337_;
        public float f_104340_;
        public Cube() {}
    }
}

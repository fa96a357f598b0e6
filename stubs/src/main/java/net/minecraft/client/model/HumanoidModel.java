// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model;

public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.AgeableListModel<T> implements net.minecraft.client.model.ArmedModel {
    public net.minecraft.client.model.geom.ModelPart f_102810_;
    public net.minecraft.client.model.geom.ModelPart f_102814_;
    public net.minecraft.client.model.geom.ModelPart f_102813_;
    public net.minecraft.client.model.geom.ModelPart f_102811_;
    public net.minecraft.client.model.geom.ModelPart f_102812_;
    public net.minecraft.client.model.geom.ModelPart f_102808_;
    public net.minecraft.client.model.geom.ModelPart f_102809_;
    public boolean f_102817_;
    public float f_102608_;
    public net.minecraft.client.model.HumanoidModel.ArmPose f_102816_;
    public net.minecraft.client.model.HumanoidModel.ArmPose f_102815_;
    public HumanoidModel() {}
    /**
     * Ignores the part, so every part field stays null; Minecraft's constructor fills them from
     * the part's children.
     */
    public HumanoidModel(net.minecraft.client.model.geom.ModelPart a0) {}
    public void m_6973_(T a0, float a1, float a2, float a3, float a4, float a5) {}
    /**
     * Returns null, where Minecraft builds a mesh definition.
     */
    public static net.minecraft.client.model.geom.builders.MeshDefinition m_170681_(net.minecraft.client.model.geom.builders.CubeDeformation a0, float a1) { return null; }
    public void m_102872_(net.minecraft.client.model.HumanoidModel a0) {}
    public void m_8009_(boolean a0) {}
    public void m_6002_(net.minecraft.world.entity.HumanoidArm a0, com.mojang.blaze3d.vertex.PoseStack a1) {}
    public enum ArmPose {
        CROSSBOW_HOLD, CROSSBOW_CHARGE, EMPTY, BLOCK, BOW_AND_ARROW, THROW_SPEAR, SPYGLASS, TOOT_HORN, ITEM;
    }
}

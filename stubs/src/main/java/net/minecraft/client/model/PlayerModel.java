// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model;

public class PlayerModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.HumanoidModel<T> {
    public net.minecraft.client.model.geom.ModelPart f_103376_;
    public net.minecraft.client.model.geom.ModelPart f_103377_;
    public net.minecraft.client.model.geom.ModelPart f_103374_;
    public net.minecraft.client.model.geom.ModelPart f_103375_;
    public net.minecraft.client.model.geom.ModelPart f_103378_;
    public net.minecraft.client.model.geom.ModelPart f_102809_;
    public PlayerModel() {}
}

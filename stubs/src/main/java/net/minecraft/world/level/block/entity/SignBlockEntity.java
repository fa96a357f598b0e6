// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.entity;

public class SignBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public SignBlockEntity() {}
    public SignBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2) { super(a0, a1, a2); }
    public net.minecraft.world.level.block.entity.SignText m_277157_(boolean a0) { return null; }
    public net.minecraft.world.level.block.entity.SignText m_277142_() { return null; }
    public boolean m_276956_(net.minecraft.world.level.block.entity.SignText a0, boolean a1) { return false; }
    public void m_6596_() {}
}

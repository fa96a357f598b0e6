// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: a sign's block entity, keeping its front and back text.
package net.minecraft.world.level.block.entity;

public class SignBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public SignBlockEntity() {}
    public SignBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2) { super(a0, a1, a2); }
    private net.minecraft.world.level.block.entity.SignText front = new net.minecraft.world.level.block.entity.SignText(), back = new net.minecraft.world.level.block.entity.SignText();
    /** getText: the front's or the back's. */
    public net.minecraft.world.level.block.entity.SignText m_277157_(boolean a0) { return a0 ? front : back; }
    /** getFrontText. */
    public net.minecraft.world.level.block.entity.SignText m_277142_() { return front; }
    /** setText: the front's or the back's. */
    public boolean m_276956_(net.minecraft.world.level.block.entity.SignText a0, boolean a1) { if (a1) front = a0; else back = a0; return true; }
    public void m_6596_() {}
}

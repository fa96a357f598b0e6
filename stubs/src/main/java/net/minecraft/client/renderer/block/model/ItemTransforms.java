// Stand-in for Minecraft's item display transforms of a baked model (host class; no registry serves Minecraft): one transform per display context.
package net.minecraft.client.renderer.block.model;

public class ItemTransforms {
    public net.minecraft.client.renderer.block.model.ItemTransform f_111788_;
    public ItemTransforms() {}
    public net.minecraft.client.renderer.block.model.ItemTransform m_269404_(net.minecraft.world.item.ItemDisplayContext a0) { return null; }
}

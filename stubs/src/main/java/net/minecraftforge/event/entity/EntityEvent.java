// Stand-in for Forge's EntityEvent (no registry serves Forge): events about an entity; its Size event carries the size an entity's refreshDimensions worked out, which handlers may change.
package net.minecraftforge.event.entity;

public class EntityEvent extends net.minecraftforge.eventbus.api.Event {
    public EntityEvent() {}
    /** An entity's size is worked out (refreshDimensions): handlers may set another size and eye height. */
    public static class Size extends net.minecraftforge.eventbus.api.Event {
        private net.minecraft.world.entity.Entity entity;
        private net.minecraft.world.entity.EntityDimensions newSize;
        private float newEyeHeight;
        public Size() {}
        public Size(net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.Pose pose, net.minecraft.world.entity.EntityDimensions oldSize, net.minecraft.world.entity.EntityDimensions newSize, float oldEyeHeight, float newEyeHeight) {
            this.entity = entity; this.newSize = newSize; this.newEyeHeight = newEyeHeight;
        }
        public net.minecraft.world.entity.Entity getEntity() { return entity; }
        public net.minecraft.world.entity.EntityDimensions getNewSize() { return newSize; }
        public float getNewEyeHeight() { return newEyeHeight; }
        public void setNewSize(net.minecraft.world.entity.EntityDimensions a0) { newSize = a0; }
        public void setNewEyeHeight(float a0) { newEyeHeight = a0; }
    }
}

// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

public class Goal {
    public Goal() {}
    public boolean m_8036_() { return false; }
    public boolean m_8045_() { return false; }
    public void m_8041_() {}
    public void m_8037_() {}
    public int findFeedSlot(net.minecraft.world.SimpleContainer a0, net.minecraft.world.item.Item a1) { return 0; }
    public void m_8056_() {}
    public boolean m_183429_() { return false; }
    public int countItem(net.minecraft.world.SimpleContainer a0, net.minecraft.world.item.Item a1) { return 0; }
    public void removeItem(net.minecraft.world.SimpleContainer a0, net.minecraft.world.item.Item a1, int a2) {}
    public static boolean fireArrow(net.minecraft.world.entity.monster.Monster a0, net.minecraft.world.entity.LivingEntity a1, boolean a2, float a3) { return false; }
    public boolean isWounded(net.minecraft.world.entity.monster.Monster a0) { return false; }
    public boolean isValidFinishTarget(net.minecraft.world.entity.monster.Monster a0) { return false; }
    public static java.lang.Object peekDistSq(net.minecraft.world.entity.monster.Monster a0, net.minecraft.server.level.ServerLevel a1) { return null; }
    public boolean hasAll(net.minecraft.world.SimpleContainer a0, net.minecraft.world.item.crafting.CraftingRecipe a1) { return false; }
    public net.minecraft.core.BlockPos findIngredientChest(net.minecraft.world.entity.monster.Monster a0, net.minecraft.server.level.ServerLevel a1, net.minecraft.world.item.crafting.CraftingRecipe a2, java.lang.Record a3, java.util.Set a4, net.minecraft.world.SimpleContainer a5) { return null; }
    public void consumeIngredients(net.minecraft.world.SimpleContainer a0, net.minecraft.world.item.crafting.CraftingRecipe a1) {}
    public java.util.List<net.minecraft.world.item.crafting.Ingredient> missing(net.minecraft.world.SimpleContainer a0, net.minecraft.world.item.crafting.CraftingRecipe a1) { return null; }
    public net.minecraft.world.item.ItemStack pickKit(net.minecraft.world.entity.monster.Monster a0) { return null; }
    public boolean machineGood(java.lang.Object a0) { return false; }
    public void stopMoving(net.minecraft.world.entity.monster.Monster a0) {}
    public boolean canBreedNow(java.lang.Object a0) { return false; }
    public void m_7021_(java.util.EnumSet a0) {}
    public boolean isAlly(java.lang.Object a0) { return false; }
    public java.lang.Object lootable(java.lang.Object a0, boolean a1, boolean a2) { return null; }
    public boolean available(java.lang.Object a0) { return false; }
    public java.lang.Object inTerritory(net.minecraft.server.level.ServerLevel a0, java.util.UUID a1, net.minecraft.core.BlockPos a2, int a3, java.lang.Object a4) { return null; }
    public static enum Flag {
        MOVE, LOOK, JUMP, TARGET;
    }
}

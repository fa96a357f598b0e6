// Stand-in for Minecraft's AbstractFurnaceBlockEntity (host class; no registry serves Minecraft), written from the mod's callers: a furnace's three slots (what it smelts, its fuel, what it made), a container as the host's is. On the server it burns a fuel item for that fuel's burn time while it has something to smelt, and cooks its input by the host's smelting recipe (200 ticks) into the output slot.
package net.minecraft.world.level.block.entity;

public class AbstractFurnaceBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity implements net.minecraft.world.Container {
    private final net.minecraft.world.item.ItemStack[] items = {net.minecraft.world.item.ItemStack.f_41583_, net.minecraft.world.item.ItemStack.f_41583_, net.minecraft.world.item.ItemStack.f_41583_};
    /** Ticks the burning fuel has left, the fuel's whole burn time, the cook's progress and its length. */
    private int litTime, litDuration, cookingProgress, cookingTotalTime = 200;
    public AbstractFurnaceBlockEntity() {}
    public AbstractFurnaceBlockEntity(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) { super(null, a0, a1); }
    /** getContainerSize */
    public int m_6643_() { return 3; }
    /** getItem: the slot's stack. */
    public net.minecraft.world.item.ItemStack m_8020_(int a0) { return items[a0]; }
    /** removeItem: up to that many taken off the slot's stack. */
    public net.minecraft.world.item.ItemStack m_7407_(int a0, int a1) { return items[a0].m_41620_(a1); }
    /** removeItemNoUpdate: the slot's whole stack. */
    public net.minecraft.world.item.ItemStack m_8016_(int a0) { net.minecraft.world.item.ItemStack s = items[a0]; items[a0] = net.minecraft.world.item.ItemStack.f_41583_; return s; }
    /** setItem: another input starts its cook over. */
    public void m_6836_(int a0, net.minecraft.world.item.ItemStack a1) {
        boolean same = !a1.m_41619_() && net.minecraft.world.item.ItemStack.m_150942_(a1, items[a0]);
        items[a0] = a1;
        if (a1.m_41613_() > m_6893_()) a1.m_41764_(m_6893_());
        if (a0 == 0 && !same) { cookingTotalTime = cookTime(f_58857_); cookingProgress = 0; m_6596_(); }
    }

    private boolean isLit() { return litTime > 0; }

    /** getBurnDuration: the host's burn time of the fuels the mod names (a coal or charcoal smelts eight items), none for the rest. */
    protected int m_7743_(net.minecraft.world.item.ItemStack a0) {
        if (a0.m_41619_()) return 0;
        return a0.m_150930_(net.minecraft.world.item.Items.f_42413_) || a0.m_150930_(net.minecraft.world.item.Items.f_42414_) ? 1600 : 0;
    }

    /** The smelting recipe the input slot matches, if any. */
    private net.minecraft.world.item.crafting.SmeltingRecipe recipe(net.minecraft.world.level.Level level) {
        return level == null ? null : level.m_7465_().m_44015_(net.minecraft.world.item.crafting.RecipeType.f_44108_, this, level).orElse(null);
    }

    private int cookTime(net.minecraft.world.level.Level level) {
        net.minecraft.world.item.crafting.SmeltingRecipe r = recipe(level);
        return r == null ? 200 : r.m_43753_();
    }

    /** canBurn: a recipe whose result fits the output slot. */
    private boolean canBurn(net.minecraft.core.RegistryAccess access, net.minecraft.world.item.crafting.SmeltingRecipe r) {
        if (items[0].m_41619_() || r == null) return false;
        net.minecraft.world.item.ItemStack result = r.m_5874_(this, access);
        if (result.m_41619_()) return false;
        net.minecraft.world.item.ItemStack out = items[2];
        if (out.m_41619_()) return true;
        if (!net.minecraft.world.item.ItemStack.m_150942_(out, result)) return false;
        return out.m_41613_() + result.m_41613_() <= Math.min(m_6893_(), out.m_41741_());
    }

    /** burn: one input into the output slot. */
    private void burn(net.minecraft.core.RegistryAccess access, net.minecraft.world.item.crafting.SmeltingRecipe r) {
        net.minecraft.world.item.ItemStack result = r.m_5874_(this, access);
        if (items[2].m_41619_()) items[2] = result.m_41777_();
        else items[2].m_41769_(result.m_41613_());
        items[0].m_41774_(1);
    }

    /** serverTick: the fuel burns down; while something smelts, a new fuel item is lit when the last one is out and the cook goes on, one input per cook time. */
    public static void m_155013_(net.minecraft.world.level.Level a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, AbstractFurnaceBlockEntity a3) {
        boolean changed = false;
        if (a3.isLit()) a3.litTime--;
        net.minecraft.world.item.ItemStack fuel = a3.items[1];
        boolean hasInput = !a3.items[0].m_41619_();
        if (a3.isLit() || !fuel.m_41619_() && hasInput) {
            net.minecraft.core.RegistryAccess access = a0 instanceof net.minecraft.server.level.ServerLevel sl ? sl.m_9598_() : null;
            net.minecraft.world.item.crafting.SmeltingRecipe r = hasInput ? a3.recipe(a0) : null;
            if (!a3.isLit() && a3.canBurn(access, r)) {
                a3.litTime = a3.m_7743_(fuel);
                a3.litDuration = a3.litTime;
                if (a3.isLit()) {
                    changed = true;
                    fuel.m_41774_(1);
                    if (fuel.m_41619_()) a3.items[1] = net.minecraft.world.item.ItemStack.f_41583_;
                }
            }
            if (a3.isLit() && a3.canBurn(access, r)) {
                if (++a3.cookingProgress >= a3.cookingTotalTime) {
                    a3.cookingProgress = 0;
                    a3.burn(access, r);
                    a3.cookingTotalTime = a3.cookTime(a0);
                    changed = true;
                }
            } else a3.cookingProgress = 0;
        } else if (a3.cookingProgress > 0) a3.cookingProgress = Math.max(0, a3.cookingProgress - 2);
        if (changed) a3.m_6596_();
    }
}

// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.common;

public class ForgeHooks {
    public ForgeHooks() {}
    public static java.lang.Object newChatWithLinks(java.lang.String a0) { return null; }
    /** Whether the crop grows: the roll's own answer (no handler of the crop-growth event changes it here). */
    public static boolean onCropsGrowPre(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2, boolean a3) { return a3; }
    public static void onCropsGrowPost(net.minecraft.server.level.ServerLevel a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2) {}
    /** A player's click on an entity: Forge's EntityInteract is posted; a cancelled one gives its cancellation result, else null (no handler decided the click). */
    public static net.minecraft.world.InteractionResult onInteractEntity(net.minecraft.world.entity.player.Player a0, net.minecraft.world.entity.Entity a1, net.minecraft.world.InteractionHand a2) {
        net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract event = new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(a0, a2, a1);
        return MinecraftForge.EVENT_BUS.post(event) ? event.getCancellationResult() : null;
    }
}

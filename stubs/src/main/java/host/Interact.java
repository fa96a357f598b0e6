// Host example (stands in for the server's handling of a player's actions, which no registry serves): the console lines
// "use", "hit", "drop", "sneak", "select", "swap", "respawn", "take" and "close" have that player act as the host would.
package host;

import java.io.PrintStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * A player's right-click at a position, the host's way. A living entity standing in that block is clicked before the
 * block: Forge's EntityInteract is posted (a handler that cancels it ends the click), then the entity's own
 * interaction runs. On a block, Forge's RightClickBlock is posted (a handler that cancels it
 * ends the click); unless the block's use is denied or a sneaking player holds an item in either hand, the block is
 * used and a use that takes the click ends it;
 * else, unless the item's use is denied, the item in the hand is used on the block. The other actions are the server's
 * answers to the client's keys (attack, break, use in the air, drop, sneak, hotbar, hand swap, respawn, menu clicks).
 */
final class Interact {
    private Interact() {}

    private static final java.util.Map<String, String> USAGE = java.util.Map.of("use", "use <name> [<x> <y> <z>]", "hit", "hit <name> <x> <y> <z>",
            "drop", "drop <name>", "sneak", "sneak <name> on|off", "select", "select <name> <1-9>", "swap", "swap <name>",
            "respawn", "respawn <name>", "take", "take <name> <slot>", "close", "close <name>");

    /** Runs the line when it is one of the player action lines and says what came of it; false for any other line. */
    static boolean console(MinecraftServer server, PrintStream out, String line) {
        String[] w = line.split("\\s+");
        if (!USAGE.containsKey(w[0])) return false;
        ServerPlayer player = w.length > 1 ? server.m_6846_().m_11255_(w[1]) : null;
        int args = w.length - 2;
        boolean at = args == 3 && (w[0].equals("use") || w[0].equals("hit"));
        boolean ok = player != null && switch (w[0]) {
            case "use" -> args == 0 || at;
            case "hit" -> at;
            case "sneak" -> args == 1 && (w[2].equals("on") || w[2].equals("off"));
            case "select", "take" -> args == 1 && w[2].matches("\\d+");
            default -> args == 0;
        };
        if (!ok) {
            out.println("usage: " + USAGE.get(w[0]) + " (a player who joined)");
            return true;
        }
        BlockPos pos = at ? new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])) : null;
        Entity target = null;
        if (at) for (LivingEntity e : player.m_9236_().m_45976_(LivingEntity.class, null))
            if (e != player && e.m_20183_().equals(pos)) target = e;
        String name = w[1];
        switch (w[0]) {
            case "use" -> {
                ItemStack held = player.m_21205_().m_41777_();
                InteractionResult r = !at ? useItem(player, InteractionHand.MAIN_HAND) : target != null ? interact(player, InteractionHand.MAIN_HAND, target) : use(player, InteractionHand.MAIN_HAND, pos);
                out.println(name + " right-clicks " + (!at ? "with " + held : (target != null ? target.m_7755_().getString() + " at " : "") + pos.m_123344_()) + ": " + r);
            }
            case "hit" -> {
                if (target != null) {
                    float before = ((LivingEntity) target).m_21223_();
                    attack(player, target);
                    out.println(name + " attacks " + target.m_7755_().getString() + ": health " + before + " -> " + ((LivingEntity) target).m_21223_());
                } else out.println(name + " breaks " + player.m_9236_().m_8055_(pos) + " at " + pos.m_123344_() + ": " + (destroy(player, pos) ? "broken" : "not broken"));
            }
            case "drop" -> {
                ItemStack held = player.m_21205_().m_41777_();
                drop(player);
                out.println(name + " drops " + held);
            }
            case "sneak" -> {
                sneak(player, w[2].equals("on"));
                out.println(name + (player.m_6144_() ? " sneaks" : " stands up"));
            }
            case "select" -> {
                select(player, Integer.parseInt(w[2]) - 1);
                out.println(name + " holds " + player.m_21205_());
            }
            case "swap" -> {
                swap(player);
                out.println(name + " holds " + player.m_21205_() + ", off hand " + player.m_21206_());
            }
            case "respawn" -> {
                if (!player.m_21224_()) out.println(name + " is alive");
                else out.println(name + " respawns in " + server.m_6846_().m_11236_(player, false).m_9236_().m_46472_().m_135782_());
            }
            case "take" -> out.println(name + " takes " + take(player, Integer.parseInt(w[2])) + " from " + player.f_36096_.getClass().getSimpleName());
            case "close" -> {
                out.println(name + " closes " + player.f_36096_.getClass().getSimpleName());
                player.m_6915_();
            }
            default -> throw new IllegalStateException(w[0]);
        }
        return true;
    }

    /** The player's right-click on the entity; the click's result. */
    static InteractionResult interact(ServerPlayer player, InteractionHand hand, Entity target) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        InteractionResult r = target.m_6096_(player, hand);
        if (r != null && r.m_19077_()) return r;
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_() || !(target instanceof LivingEntity living)) return InteractionResult.PASS;
        r = stack.m_41647_(player, living, hand);
        if (!r.m_19077_()) return InteractionResult.PASS;
        if (stack.m_41619_()) player.m_21008_(hand, ItemStack.f_41583_);
        return r;
    }

    /** The player's left-click on the entity: the player's attack (Forge's AttackEntityEvent first, in the attack). */
    static void attack(ServerPlayer player, Entity target) {
        player.m_5706_(target);
    }

    /**
     * The player's left-click on the block, held until it breaks: Forge's LeftClickBlock (a cancel ends it), then the
     * player's game mode breaks it (BreakEvent, the block's destroy and drops); true when the block was broken.
     */
    static boolean destroy(ServerPlayer player, BlockPos pos) {
        return leftClick(player, pos) && player.f_8941_.m_9280_(pos);
    }

    /** The player's left-click starting on the block: Forge's LeftClickBlock; false when a handler cancelled it. */
    static boolean leftClick(ServerPlayer player, BlockPos pos) {
        return !MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP));
    }

    /**
     * The player's right-click in the air: Forge's RightClickItem (a cancel ends it), then the held item's use; the stack
     * it leaves goes to the hand. An item whose use starts using it is then used each tick until it finishes.
     */
    static InteractionResult useItem(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_() || player.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        InteractionResultHolder<ItemStack> holder = stack.m_41682_(player.m_9236_(), player, hand);
        ItemStack result = holder.m_19095_();
        if (result != stack) player.m_21008_(hand, result);
        if (result.m_41619_()) player.m_21008_(hand, ItemStack.f_41583_);
        return holder.m_19089_();
    }

    /** A shift-click on the slot of the player's open menu (its quick move); what the slot held. */
    static ItemStack take(ServerPlayer player, int slot) {
        if (slot < 0 || slot >= player.f_36096_.f_38839_.size()) return ItemStack.f_41583_;
        ItemStack was = player.f_36096_.m_38853_(slot).m_7993_().m_41777_();
        player.f_36096_.m_150399_(slot, 0, net.minecraft.world.inventory.ClickType.QUICK_MOVE, player);
        return was;
    }

    /** The drop key: one of the held stack is tossed (the player's drop, with Forge's ItemTossEvent). */
    static void drop(ServerPlayer player) {
        Inventory inv = player.m_150109_();
        ItemStack one = inv.m_7407_(inv.f_35977_, 1);
        if (!one.m_41619_()) player.m_36176_(one, true);
    }

    /** The sneak key held down or let go. */
    static void sneak(ServerPlayer player, boolean on) {
        player.m_20260_(on);
    }

    /** A hotbar slot (0-8) becomes the selected one; an item in use in the main hand stops when it changes. */
    static void select(ServerPlayer player, int slot) {
        if (slot < 0 || slot > 8) return;
        Inventory inv = player.m_150109_();
        if (inv.f_35977_ != slot && player.m_6117_() && player.m_7655_() == InteractionHand.MAIN_HAND) player.m_5810_();
        inv.f_35977_ = slot;
    }

    /** The hand-swap key: the main and off hand stacks change places; an item in use stops. */
    static void swap(ServerPlayer player) {
        ItemStack off = player.m_21120_(InteractionHand.OFF_HAND);
        player.m_21008_(InteractionHand.OFF_HAND, player.m_21120_(InteractionHand.MAIN_HAND));
        player.m_21008_(InteractionHand.MAIN_HAND, off);
        player.m_5810_();
    }

    /** The player's right-click on the top face of the block at the position; the click's result. */
    static InteractionResult use(ServerPlayer player, InteractionHand hand, BlockPos pos) {
        return use(player, hand, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /** The player's right-click where the hit says: its block, the face and the point clicked; the click's result. */
    static InteractionResult use(ServerPlayer player, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        BlockState state = player.m_9236_().m_8055_(pos);
        boolean holds = !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_();
        if (event.getUseBlock() != Event.Result.DENY && !(player.m_36341_() && holds)) {
            InteractionResult r = state.m_60664_(player.m_9236_(), player, hand, hit);
            if (r != null && r != InteractionResult.PASS && r != InteractionResult.FAIL) return r;
        }
        ItemStack stack = player.m_21120_(hand);
        if (event.getUseItem() == Event.Result.DENY || stack == null || stack.m_41619_()) return InteractionResult.PASS;
        return stack.m_41720_().m_6225_(new UseOnContext(player, hand, hit));
    }
}

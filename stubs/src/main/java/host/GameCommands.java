// Stand-in for the game's own server commands give, tp, kill, summon, setblock and fill (host code; no registry serves Minecraft): registered on the
// dedicated server's dispatcher before the mod's, for an operator (level 2), with the game's arguments in their plain forms.
package host;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * {@code give <players> <item id> [count]}: the stacks go into each player's inventory, what does not fit is dropped
 * at the player; {@code tp <entities> <x> <y> <z>}: each entity to that position (a whole x or z is the block's centre), a
 * mob's path stopped; {@code kill <entities>}: each is killed; {@code summon <entity id> [<x> <y> <z>]}: a new entity of
 * that kind loaded from a tag of its id, there (at the source's place without one), a mob's spawn finished; {@code setblock <x> <y> <z> <block
 * id>}: the block's default state there; {@code fill <x1> <y1> <z1> <x2> <y2> <z2> <block id>}: the same in each block of
 * the box between the two corners (at most 32768 blocks).
 */
final class GameCommands {
    private GameCommands() {}

    /** A registry id: the characters up to the next space. */
    private static final ArgumentType<String> ID = r -> {
        int start = r.getCursor();
        while (r.canRead() && r.peek() != ' ') r.skip();
        return r.getString().substring(start, r.getCursor());
    };

    /** A position "x y z": each axis a number (decimals allowed) or '~' with an optional offset from the source's position; a whole x or z is the block's centre (+0.5). */
    private static final ArgumentType<Location> LOCATION = r -> {
        double[] x = axis(r, true);
        space(r);
        double[] y = axis(r, false);
        space(r);
        return new Location(x, y, axis(r, true));
    };

    /** The three axes read, each as {1 if relative else 0, value}. */
    private record Location(double[] x, double[] y, double[] z) {
        Vec3 at(Vec3 base) { return new Vec3(x[0] * base.f_82479_ + x[1], y[0] * base.f_82480_ + y[1], z[0] * base.f_82481_ + z[1]); }
    }

    /** One axis: '~' and its offset, or a number, centred when it has no decimals and the axis centres. */
    private static double[] axis(StringReader r, boolean centre) throws CommandSyntaxException {
        if (!r.canRead()) throw CommandSyntaxException.at(r, "Expected coordinate");
        if (r.peek() == '~') {
            r.skip();
            return new double[]{1, r.canRead() && r.peek() != ' ' ? r.readDouble() : 0.0};
        }
        int start = r.getCursor();
        double v = r.readDouble();
        return new double[]{0, centre && r.getString().substring(start, r.getCursor()).indexOf('.') < 0 ? v + 0.5 : v};
    }

    /** The space between two axes. */
    private static void space(StringReader r) throws CommandSyntaxException {
        if (!r.canRead() || r.peek() != ' ') throw CommandSyntaxException.at(r, "Incomplete (expected 3 coordinates)");
        r.skip();
    }

    /** The commands, and the game-test command {@code test}, whose tests run over {@code serverTick}'s ticks. */
    static void register(CommandDispatcher<CommandSourceStack> d, Runnable serverTick) {
        net.minecraft.gametest.framework.TestCommand.register(d, serverTick);
        d.register(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_()).then(Commands.m_82129_("item", ID)
                        .executes(c -> give(c, 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        d.register(Commands.m_82127_("tp").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91460_()).then(Commands.m_82129_("location", LOCATION).executes(c -> {
                    Vec3 p = c.getArgument("location", Location.class).at(c.getSource().m_81371_());
                    Collection<? extends Entity> targets = EntityArgument.m_91461_(c, "targets");
                    for (Entity e : targets) {
                        e.m_264318_(c.getSource().m_81372_(), p.f_82479_, p.f_82480_, p.f_82481_, java.util.Set.of(), e.m_146908_(), e.m_146909_());
                        if (e instanceof PathfinderMob mob) mob.m_21573_().m_26573_();
                    }
                    c.getSource().m_288197_(() -> Component.m_237113_("Teleported " + targets.size() + " entity(ies) to " + p.f_82479_ + ", " + p.f_82480_ + ", " + p.f_82481_), true);
                    return targets.size();
                }))));
        d.register(Commands.m_82127_("kill").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91460_()).executes(c -> {
                    Collection<? extends Entity> targets = EntityArgument.m_91461_(c, "targets");
                    for (Entity e : targets) e.m_6074_();
                    c.getSource().m_288197_(() -> Component.m_237113_("Killed " + targets.size() + " entity(ies)"), true);
                    return targets.size();
                })));
        d.register(Commands.m_82127_("setblock").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_()).then(Commands.m_82129_("block", ID).executes(c -> {
                    BlockPos p = BlockPosArgument.m_264582_(c, "pos");
                    Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135820_(c.getArgument("block", String.class)));
                    if (block == null) {
                        c.getSource().m_81352_(Component.m_237113_("Unknown block " + c.getArgument("block", String.class)));
                        return 0;
                    }
                    c.getSource().m_81372_().m_7731_(p, block.m_49966_(), 2);
                    c.getSource().m_288197_(() -> Component.m_237113_("Changed the block at " + p.m_123344_()), true);
                    return 1;
                }))));
        d.register(Commands.m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("entity", ID).executes(c -> summon(c, c.getSource().m_81371_()))
                        .then(Commands.m_82129_("pos", LOCATION).executes(c -> summon(c, c.getArgument("pos", Location.class).at(c.getSource().m_81371_()))))));
        d.register(Commands.m_82127_("fill").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("from", BlockPosArgument.m_118239_()).then(Commands.m_82129_("to", BlockPosArgument.m_118239_())
                        .then(Commands.m_82129_("block", ID).executes(GameCommands::fill)))));
    }

    private static int fill(CommandContext<CommandSourceStack> c) {
        BlockPos a = BlockPosArgument.m_264582_(c, "from"), b = BlockPosArgument.m_264582_(c, "to");
        Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135820_(c.getArgument("block", String.class)));
        long count = (long) (Math.abs(a.m_123341_() - b.m_123341_()) + 1) * (Math.abs(a.m_123342_() - b.m_123342_()) + 1) * (Math.abs(a.m_123343_() - b.m_123343_()) + 1);
        if (block == null || count > 32768) {
            c.getSource().m_81352_(Component.m_237113_(block == null ? "Unknown block " + c.getArgument("block", String.class) : "Too many blocks in the area (at most 32768, given " + count + ")"));
            return 0;
        }
        for (int x = Math.min(a.m_123341_(), b.m_123341_()); x <= Math.max(a.m_123341_(), b.m_123341_()); x++)
            for (int y = Math.min(a.m_123342_(), b.m_123342_()); y <= Math.max(a.m_123342_(), b.m_123342_()); y++)
                for (int z = Math.min(a.m_123343_(), b.m_123343_()); z <= Math.max(a.m_123343_(), b.m_123343_()); z++)
                    c.getSource().m_81372_().m_7731_(new BlockPos(x, y, z), block.m_49966_(), 2);
        c.getSource().m_288197_(() -> Component.m_237113_("Successfully filled " + count + " block(s)"), true);
        return (int) count;
    }

    private static int summon(CommandContext<CommandSourceStack> c, Vec3 p) {
        String id = c.getArgument("entity", String.class);
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        EntityType<?> type = rl == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(rl);
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag(); // the entity is loaded from a tag that holds only its id
        tag.m_128359_("id", id);
        Entity e = type == null ? null : EntityType.m_20642_(tag, c.getSource().m_81372_()).orElse(null);
        if (e == null) {
            c.getSource().m_81352_(Component.m_237113_(type == null ? "Unknown entity " + id : "Unable to summon entity"));
            return 0;
        }
        e.m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, e.m_146908_(), e.m_146909_());
        if (e instanceof Mob m) m.m_6518_(c.getSource().m_81372_(), c.getSource().m_81372_().m_6436_(e.m_20183_()), MobSpawnType.COMMAND, null, null);
        c.getSource().m_81372_().m_7967_(e);
        c.getSource().m_288197_(() -> Component.m_237113_("Summoned new " + id), true);
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        String id = c.getArgument("item", String.class);
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
        if (item == null) {
            c.getSource().m_81352_(Component.m_237113_("Unknown item " + id));
            return 0;
        }
        Collection<ServerPlayer> players = EntityArgument.m_91477_(c, "targets");
        for (ServerPlayer player : players) {
            for (int left = count; left > 0; ) {
                ItemStack stack = new ItemStack(item, Math.min(left, item.m_41459_()));
                left -= stack.m_41613_();
                if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
            }
        }
        c.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " [" + id + "] to " + players.size() + " player(s)"), true);
        return players.size();
    }
}

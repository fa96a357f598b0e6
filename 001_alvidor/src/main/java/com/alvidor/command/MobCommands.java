/*
 * Implements the "mob" command tree, whose actions each act on the nearest KenshiMobBase found
 * around the command source. Every handler calls findNearestMob first and stops with an error and
 * a result of 0 when nothing is found; success returns 1. Armor and weapon actions write equipment
 * slots directly, using armor sets and suggestion providers held in KenshiCommand. Draw, sheathe,
 * block and unblock work only when the found mob is also a CombatMobEntity, toggling its
 * combat-mode or blocking flag.
 */
package com.alvidor.command;

import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * {@code mob <action>} — alvidor mob management.
 *
 * <p>All actions target the nearest alvidor mob within 10 blocks.
 *
 * <pre>
 * mob armor &lt;material&gt;   — equip iron|gold|diamond|netherite|leather|chainmail|clear
 * mob weapon &lt;type&gt;      — equip sword|axe|crossbow|shield|clear
 * mob draw                 — set combat mode on
 * mob sheathe              — set combat mode off
 * mob block                — enter active blocking state
 * mob unblock              — exit active blocking state
 * </pre>
 */
final class MobCommands {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private MobCommands() {}

    /**
     * Builds a subtree with no executes of its own, so a bare "mob" with no action is an
     * incomplete command. The two argument nodes use word(), which reads a single unquoted token,
     * so a value with a space cannot be passed.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("mob")
                .then(Commands.m_82127_("armor")
                        .then(Commands.m_82129_("material", StringArgumentType.word())
                                .suggests(KenshiCommand.ARMOR_SUGGESTIONS)
                                .executes(MobCommands::cmdMobArmor)))
                .then(Commands.m_82127_("weapon")
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .suggests(KenshiCommand.WEAPON_SUGGESTIONS)
                                .executes(MobCommands::cmdMobWeapon)))
                .then(Commands.m_82127_("draw").executes(MobCommands::cmdMobDraw))
                .then(Commands.m_82127_("sheathe").executes(MobCommands::cmdMobSheathe))
                .then(Commands.m_82127_("block").executes(MobCommands::cmdMobBlock))
                .then(Commands.m_82127_("unblock").executes(MobCommands::cmdMobUnblock));
    }

    // ── Armor ─────────────────────────────────────────────────────────────────

    private static int cmdMobArmor(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Lower-casing lets "IRON" or "Iron" match the lowercase keys and the "clear" keyword.
        String material = StringArgumentType.getString(ctx, "material").toLowerCase();

        // The 10.0 radius here and in each other handler must match the "10 blocks" wording of the
        // error message.
        LivingEntity target = findNearestMob(src, 10.0);
        if (target == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r No alvidor mob within 10 blocks."));
            return 0;
        }

        // "clear" is tested before the ARMOR_SETS lookup, so an ARMOR_SETS entry under that key
        // would never be used.
        if (material.equals("clear")) {
            target.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            target.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            target.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
            target.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
            src.m_288197_(() -> Component.m_237113_(
                    "§6[AlviDor]§r Cleared armor on §e" + target.m_7755_().getString() + "§r."), false);
            return 1;
        }

        // A hit must be an array of at least four stacks, read in the order head, chest, legs,
        // feet; a null result means the word is not a known material.
        ItemStack[] set = KenshiCommand.ARMOR_SETS.get(material);
        if (set == null) {
            src.m_81352_(Component.m_237113_(
                    "§c[AlviDor]§r Unknown material '§e" + material
                            + "§r'. Use: iron, gold, diamond, netherite, leather, chainmail, clear."));
            return 0;
        }

        // Each slot is written independently, so every armor slot is replaced even if the mob wore
        // something else before.
        target.m_8061_(EquipmentSlot.HEAD, set[0].m_41777_());
        target.m_8061_(EquipmentSlot.CHEST, set[1].m_41777_());
        target.m_8061_(EquipmentSlot.LEGS, set[2].m_41777_());
        target.m_8061_(EquipmentSlot.FEET, set[3].m_41777_());
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Equipped §b" + material + "§r armor on §e"
                        + target.m_7755_().getString() + "§r."), false);
        return 1;
    }

    // ── Weapon ────────────────────────────────────────────────────────────────

    private static int cmdMobWeapon(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Lower-cased for the same case-insensitive matching as the armor material.
        String type = StringArgumentType.getString(ctx, "type").toLowerCase();

        LivingEntity target = findNearestMob(src, 10.0);
        if (target == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r No alvidor mob within 10 blocks."));
            return 0;
        }

        // Clearing empties both hands, unlike the typed case below, which writes only one slot.
        if (type.equals("clear")) {
            target.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            target.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            src.m_288197_(() -> Component.m_237113_(
                    "§6[AlviDor]§r Cleared weapons on §e" + target.m_7755_().getString() + "§r."), false);
            return 1;
        }

        ItemStack weapon;
        EquipmentSlot slot;
        // The switch chooses both the item and the hand; any word outside the four listed cases
        // reports an error and returns before any slot is touched.
        switch (type) {
            case "sword"    -> { weapon = new ItemStack(Items.f_42383_);    slot = EquipmentSlot.MAINHAND; }
            case "axe"      -> { weapon = new ItemStack(Items.f_42386_);    slot = EquipmentSlot.MAINHAND; }
            case "crossbow" -> { weapon = new ItemStack(Items.f_42717_);    slot = EquipmentSlot.MAINHAND; }
            // A shield alone goes to the off hand, so "sword" followed by "shield" leaves the mob
            // holding both, while "axe" after "sword" replaces the sword.
            case "shield"   -> { weapon = new ItemStack(Items.f_42740_);    slot = EquipmentSlot.OFFHAND;  }
            default -> {
                src.m_81352_(Component.m_237113_(
                        "§c[AlviDor]§r Unknown type '§e" + type
                                + "§r'. Use: sword, axe, crossbow, shield, clear."));
                return 0;
            }
        }

        // A new stack is built on each call, so repeated commands never share one stack between
        // mobs.
        target.m_8061_(slot, weapon);
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Gave §b" + type + "§r to §e"
                        + target.m_7755_().getString() + "§r."), false);
        return 1;
    }

    // ── Draw / Sheathe / Block / Unblock ─────────────────────────────────────

    private static int cmdMobDraw(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        LivingEntity target = findNearestMob(src, 10.0);
        if (target == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r No alvidor mob within 10 blocks."));
            return 0;
        }
        // findNearestMob can return a KenshiMobBase that is not a CombatMobEntity; only the
        // pattern match grants access to setCombatMode.
        if (target instanceof CombatMobEntity mob) {
            mob.setCombatMode(true);
            src.m_288197_(() -> Component.m_237113_(
                    "§6[AlviDor]§r §e" + target.m_7755_().getString() + "§r drew weapon."), false);
            return 1;
        }
        // Reached when a mob was found but lacks combat support, which differs from the no-mob
        // case above.
        src.m_81352_(Component.m_237113_("§c[AlviDor]§r Target does not support combat mode."));
        return 0;
    }

    private static int cmdMobSheathe(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        LivingEntity target = findNearestMob(src, 10.0);
        if (target == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r No alvidor mob within 10 blocks."));
            return 0;
        }
        if (target instanceof CombatMobEntity mob) {
            mob.setCombatMode(false);
            src.m_288197_(() -> Component.m_237113_(
                    "§6[AlviDor]§r §e" + target.m_7755_().getString() + "§r sheathed weapon."), false);
            return 1;
        }
        src.m_81352_(Component.m_237113_("§c[AlviDor]§r Target does not support combat mode."));
        return 0;
    }

    private static int cmdMobBlock(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        LivingEntity target = findNearestMob(src, 10.0);
        if (target == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r No alvidor mob within 10 blocks."));
            return 0;
        }
        if (target instanceof CombatMobEntity mob) {
            // The block and unblock handlers share the combat-mode error text, since both need the
            // same CombatMobEntity type.
            mob.setBlocking(true);
            src.m_288197_(() -> Component.m_237113_(
                    "§6[AlviDor]§r §e" + target.m_7755_().getString() + "§r is now blocking."), false);
            return 1;
        }
        src.m_81352_(Component.m_237113_("§c[AlviDor]§r Target does not support combat mode."));
        return 0;
    }

    private static int cmdMobUnblock(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        LivingEntity target = findNearestMob(src, 10.0);
        if (target == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r No alvidor mob within 10 blocks."));
            return 0;
        }
        if (target instanceof CombatMobEntity mob) {
            mob.setBlocking(false);
            src.m_288197_(() -> Component.m_237113_(
                    "§6[AlviDor]§r §e" + target.m_7755_().getString() + "§r stopped blocking."), false);
            return 1;
        }
        src.m_81352_(Component.m_237113_("§c[AlviDor]§r Target does not support combat mode."));
        return 0;
    }

    // ── Helper ────────────────────────────────────────────────────────────────

    private static LivingEntity findNearestMob(CommandSourceStack src, double radius) {
        // The search is centred on the source's position, not on any entity, so it works from a
        // command block or console position too.
        Vec3 pos = src.m_81371_();
        // The box is a cube of side 2 × radius, not a sphere, so a mob offset by (10, 10, 10),
        // about 17.3 blocks away, still falls inside it.
        AABB box = new AABB(
                pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
                pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);

        // Only KenshiMobBase instances are collected, and the predicate accepts every one in the
        // box; that the result can be returned as LivingEntity follows from KenshiMobBase being a
        // LivingEntity subtype.
        List<KenshiMobBase> mobs = src.m_81372_().m_6443_(
                KenshiMobBase.class, box, m -> true);
        // An empty list yields null, which each handler turns into the "No alvidor mob" error.
        if (mobs.isEmpty()) return null;

        // Sorts by the value m_20275_ gives for the source point, smallest first; List.sort is
        // stable, so equal values keep the order the world query returned.
        mobs.sort((a, b) -> Double.compare(
                a.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_),
                b.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_)));
        // After sorting, index 0 holds the entry with the smallest value, which the handlers then
        // treat as the target.
        return mobs.get(0);
    }
}

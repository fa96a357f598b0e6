/*
 * Registers the player-only debug subcommands under a given debug node and implements their
 * handlers, which read and change the caller's own limb, blood, speed and pain-vision state. Most
 * limb handlers follow one path: get the ServerPlayer, load LimbHealthData through
 * KenshiCharacter, change it, store it with saveLimbs, then push the full NBT to that player's
 * client with syncDbgPlayer. Loading again and saving after every change matters, because the
 * synced packet is built from the same object that was saved. Vision handlers change nothing on
 * the server and only send a packet to the caller. The speed handlers work on the MOVEMENT_SPEED
 * attribute through a modifier keyed by a fixed UUID.
 */
package com.alvidor.command;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.combat.player.PlayerProstheticState;
import com.alvidor.item.KenshiItems;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PainVisionForcePacket;
import com.alvidor.network.PainVisionThresholdPacket;
import com.alvidor.network.PlayerLimbSyncPacket;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.Skills;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** /kenshi debug player ... — modifying the player's own body. */
final class DebugPlayerCommands {

    private DebugPlayerCommands() {}

    // Modifier UUID for the speed multiplier (stable, so it can be removed).
    private static final UUID SPEED_MOD_ID =
            UUID.fromString("7b1a5c3e-9f21-4c0a-8e55-6d2f0b3a1c77");
    private static final String SPEED_MOD_NAME = "alvidor.debug.speed";

    /**
     * Builds the "player" literal and attaches it to the node passed in; its nodes are bound to
     * the static handlers below. The argument types enforce the ranges, so handlers never see set
     * values outside -200..200, blood outside -150..100, damage outside 1..200, speed outside
     * 1..2000 or vision values outside 0..1. "damage" can run at the amount node, where it counts
     * as a cut, or one node deeper with an explicit type. "speed" with no argument only reports
     * the current speed.
     */
    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
    debug.then(Commands.m_82127_("player")
        // /kenshi debug player limbs — show the player's limbs.
        .then(Commands.m_82127_("limbs")
            .executes(DebugPlayerCommands::cmdPlayerLimbs))
        // /kenshi debug player set <limb> <value>
        .then(Commands.m_82127_("set")
            .then(Commands.m_82129_("limb", StringArgumentType.word())
                .suggests(LIMB_SUGGESTIONS)
                .then(Commands.m_82129_("value", IntegerArgumentType.integer(-200, 200))
                    .executes(DebugPlayerCommands::cmdPlayerSet))))
        // /kenshi debug player blood <value>
        .then(Commands.m_82127_("blood")
            .then(Commands.m_82129_("value", IntegerArgumentType.integer(-150, 100))
                .executes(DebugPlayerCommands::cmdPlayerBlood)))
        // /kenshi debug player reset — full fresh body to race norms for THIS player.
        .then(Commands.m_82127_("reset")
            .executes(DebugPlayerCommands::cmdPlayerReset))
        // /kenshi debug player ko — force KO for the current player
        .then(Commands.m_82127_("ko")
            .executes(DebugPlayerCommands::cmdPlayerKo))
        // /kenshi debug player speed <percent> — run-speed multiplier, 1..2000%
        //   relative to vanilla; /kenshi debug player speed — show the current one.
        .then(Commands.m_82127_("speed")
            .then(Commands.m_82129_("percent", IntegerArgumentType.integer(1, 2000))
                .executes(DebugPlayerCommands::cmdPlayerSpeed))
            .executes(ctx -> cmdPlayerSpeedShow(ctx))) // show the current speed without changing it
        // /kenshi debug player damage <limb> <amount> [cut|blunt]
        .then(Commands.m_82127_("damage")
            .then(Commands.m_82129_("limb", StringArgumentType.word())
                .suggests(LIMB_SUGGESTIONS)
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 200))
                    .executes(DebugPlayerCommands::cmdPlayerDamageCut)
                    .then(Commands.m_82129_("type", StringArgumentType.word())
                        .suggests(CUT_BLUNT_SUGGESTIONS)
                        .executes(DebugPlayerCommands::cmdPlayerDamage)))))
        .then(Commands.m_82127_("vision")
            .then(Commands.m_82127_("on").executes(ctx -> cmdPlayerVision(ctx, true)))
            .then(Commands.m_82127_("off").executes(ctx -> cmdPlayerVision(ctx, false)))
            .then(Commands.m_82127_("threshold")
                .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0.0f, 1.0f))
                    .executes(ctx -> cmdVisionParam(ctx, 0, "B&W threshold"))))
            .then(Commands.m_82127_("red")
                .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0.0f, 1.0f))
                    .executes(ctx -> cmdVisionParam(ctx, 1, "red sensitivity"))))
            .then(Commands.m_82127_("white")
                .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0.0f, 1.0f))
                    .executes(ctx -> cmdVisionParam(ctx, 2, "min white brightness"))))
            .then(Commands.m_82127_("black")
                .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0.0f, 1.0f))
                    .executes(ctx -> cmdVisionParam(ctx, 3, "max black brightness")))))
        // /kenshi debug player test <scenario> — first-aid system check
        .then(Commands.m_82127_("test")
            .then(Commands.m_82127_("fak").executes(ctx -> cmdPlayerTest(ctx, "fak")))
            .then(Commands.m_82127_("splint").executes(ctx -> cmdPlayerTest(ctx, "splint")))
            .then(Commands.m_82127_("blunt").executes(ctx -> cmdPlayerTest(ctx, "blunt")))
            .then(Commands.m_82127_("bleed").executes(ctx -> cmdPlayerTest(ctx, "bleed")))
            .then(Commands.m_82127_("cripple").executes(ctx -> cmdPlayerTest(ctx, "cripple"))))
    );
    }

    /** The player's toughness skill level. */
    private static int dbgTgh(net.minecraft.server.level.ServerPlayer sp) {
        // Used as the toughness input to isKnockedOut in the limbs and blood readouts, so a KO
        // flag shown there depends on the player's skill as well as on blood.
        return Skills.get(sp, KenshiSkill.TOUGHNESS);
    }

    /**
     * Prints a blood summary, the KO threshold details, a header row, and then one row per
     * LimbType in enum order, formatted so the columns line up with the header.
     */
    private static int cmdPlayerLimbs(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
        net.minecraft.server.level.ServerPlayer sp = ctx.getSource().m_230896_();
        // The player lookup used here can return null when the command comes from the console or a
        // command block; each players-only handler returns 0 in that case so the command counts as
        // failed.
        if (sp == null) { ctx.getSource().m_81352_(Component.m_237113_("§c[Player Limbs] Players only.")); return 0; }
        LimbHealthData limbs = KenshiCharacter.of(sp).limbs();
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                "§6[Player]§r Blood: §c%.0f§r/%.0f  KO=%b  Dead=%b  bleed=§c%.2f§r/s",
                limbs.getBlood(), limbs.getMaxBlood(), limbs.isKnockedOut(dbgTgh(sp)), limbs.isDead(), limbs.getTotalBleedRate())), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                "§7  bloodKoThreshold=§e%.0f§r (bloodKoStacks=%d)  koEscalation=%d",
                limbs.bloodKoThreshold(), limbs.getBloodKoStacks(), limbs.getKoEscalation())), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "  §7limb       eff  nat | §aG§r green §eY§r yellow §7S§r splint §cC§r cut §8B§r blunt  bleed/s  §7state§r"), false);
        for (LimbType lt : LimbType.values()) {
            float eff = limbs.getHp(lt);     float nat = limbs.getNaturalHp(lt);
            float green = limbs.getGreenHp(lt); float yellow = limbs.getYellowHp(lt);
            float splint = limbs.getSplintHp(lt);
            float cut = limbs.getCutDamage(lt);  float blunt = limbs.getBluntDamage(lt);
            float bleed = limbs.getBleedRate(lt);
            // The checks run in order: amputation beats everything; a limb that is crippled but
            // still usable shows as SPLINT; a crippled limb that is not usable shows as CRIPPLED;
            // any other limb shows OK.
            String state = limbs.isAmputated(lt) ? "§cAMPUT§r"
                    : (limbs.isCrippled(lt) && limbs.isUsable(lt)) ? "§7SPLINT§r"
                    : limbs.isCrippled(lt) ? "§eCRIPPLED§r" : "§aOK§r";
            ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                    "  §7%-10s§r %4.0f %4.0f | §a%5.0f§r §e%5.0f§r §7%5.0f§r §c%5.0f§r §8%5.0f§r  %.2f  %s",
                    lt.name(), eff, nat, green, yellow, splint, cut, blunt, bleed, state)), false);
        }
        return 1;
    }

    /**
     * Sets one limb's HP straight to the given value, which may be negative (down to -200), then
     * saves and syncs.
     */
    private static int cmdPlayerSet(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
        net.minecraft.server.level.ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) { ctx.getSource().m_81352_(Component.m_237113_("§c[Player Limbs] Players only.")); return 0; }
        // Suggestions are lowercase enum names, so the input is uppercased with Locale.ROOT before
        // valueOf; for example "right_arm" becomes RIGHT_ARM. Any other word falls into the catch
        // below.
        String limbName = StringArgumentType.getString(ctx, "limb").toUpperCase(java.util.Locale.ROOT);
        int value = IntegerArgumentType.getInteger(ctx, "value");
        LimbType lt;
        try { lt = LimbType.valueOf(limbName); }
        catch (IllegalArgumentException e) {
            ctx.getSource().m_81352_(Component.m_237113_("§c[Player Limbs] Unknown limb: " + limbName + ". Options: head chest stomach right_arm left_arm right_leg left_leg"));
            return 0;
        }
        LimbHealthData limbs = KenshiCharacter.of(sp).limbs();
        limbs.setHp(lt, value);
        KenshiCharacter.of(sp).saveLimbs(limbs);
        syncDbgPlayer(sp, limbs);
        // The lambda needs an effectively final copy, because lt is assigned inside a try block.
        LimbType finalLt = lt;
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format("§6[Player]§r %s HP → §e%d§r", finalLt.name(), value)), false);
        return 1;
    }

    /**
     * Sets the pool blood to the argument and reports KO and Dead as computed right after the
     * change, using the player's toughness for the KO check.
     */
    private static int cmdPlayerBlood(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
        net.minecraft.server.level.ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) { ctx.getSource().m_81352_(Component.m_237113_("§c[Player Limbs] Players only.")); return 0; }
        int value = IntegerArgumentType.getInteger(ctx, "value");
        LimbHealthData limbs = KenshiCharacter.of(sp).limbs();
        limbs.setBlood(value);
        KenshiCharacter.of(sp).saveLimbs(limbs);
        syncDbgPlayer(sp, limbs);
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                "§6[Player]§r Blood → §c%d§r  KO=%b  Dead=%b", value, limbs.isKnockedOut(dbgTgh(sp)), limbs.isDead())), false);
        return 1;
    }

    /**
     * Puts the player back to a fresh default body. Worn prosthetics go back to the inventory and
     * are cleared first, then the limbs are replaced with PlayerLimbState.createDefault for this
     * player.
     */
    private static int cmdPlayerReset(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
        net.minecraft.server.level.ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) { ctx.getSource().m_81352_(Component.m_237113_("§c[Player Limbs] Players only.")); return 0; }
        // 1) Give back worn prosthetics.
        for (net.minecraft.world.item.ItemStack st : PlayerProstheticState.get(sp)) {
            // Copies of the non-empty prosthetic stacks go into the inventory. This loop runs
            // before clear, so the list is read while it is still filled.
            if (!st.m_41619_()) sp.m_150109_().m_150079_(st.m_41777_());
        }
        PlayerProstheticState.clear(sp);
        // 2) Fresh body by race norms — "like a new character".
        KenshiCharacter.of(sp)
                .saveLimbs(PlayerLimbState.createDefault(sp));
        // Loads the data again after saving, so the sync sends exactly what was stored.
        LimbHealthData limbs = KenshiCharacter.of(sp).limbs();
        syncDbgPlayer(sp, limbs);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[Player]§r §aТело восстановлено по расе: конечности, кровь, раны сброшены."), false);
        return 1;
    }

    // /kenshi debug player speed <percent> — run-speed multiplier, 100% = vanilla.
    // Scales the player's MOVEMENT_SPEED via a stable modifier.
    private static int cmdPlayerSpeed(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Unlike the other handlers there is no players-only null check; this player lookup is the
        // one declared to throw CommandSyntaxException, which Brigadier reports when the source is
        // not a player.
        net.minecraft.server.level.ServerPlayer sp = ctx.getSource().m_81375_();
        int percent = IntegerArgumentType.getInteger(ctx, "percent");
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr =
                sp.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
        if (attr == null) return 0;
        // The old modifier is always removed first, so at most one modifier with this UUID is
        // present and repeated commands replace the value instead of stacking it.
        attr.m_22120_(SPEED_MOD_ID);
        // A MULTIPLY_TOTAL modifier scales the final value by (1 + amount). So 250% adds 1.5 and
        // gives ×2.5, and 1% adds -0.99 and gives ×0.01. At 100% the amount would be 0, so no
        // modifier is added and vanilla speed comes back.
        if (percent != 100) {
            attr.m_22125_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    SPEED_MOD_ID, SPEED_MOD_NAME, percent / 100.0 - 1.0,
                    net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_("§a[AlviDor]§r Скорость "
                + percent + "% от ванильной" + (percent == 100 ? " §7(модификатор снят)" : "")), false);
        return 1;
    }

    /** Report the current speed without changing it (/kenshi debug player speed). */
    private static int cmdPlayerSpeedShow(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Reports the base and the current attribute value and their ratio as a percent. The
        // current value counts every modifier on the attribute, not just this command's one.
        net.minecraft.server.level.ServerPlayer sp = ctx.getSource().m_81375_();
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr =
                sp.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
        double base = attr == null ? 0 : attr.m_22115_();
        double cur  = attr == null ? 0 : attr.m_22135_();
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                "§a[AlviDor]§r скорость: база %.4f, сейчас %.4f (%.0f%%)%n§7/kenshi debug player speed <1..2000>",
                base, cur, base > 0 ? cur / base * 100.0 : 100.0)), false);
        return 1;
    }

    /**
     * Forces a knockout by setting the blood to -30, then saves and syncs. Limb HP is not touched.
     */
    private static int cmdPlayerKo(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
        net.minecraft.server.level.ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) { ctx.getSource().m_81352_(Component.m_237113_("§c[Player Limbs] Players only.")); return 0; }
        LimbHealthData limbs = KenshiCharacter.of(sp).limbs();
        limbs.setBlood(-30f);
        KenshiCharacter.of(sp).saveLimbs(limbs);
        syncDbgPlayer(sp, limbs);
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[Player]§r §cKO!§r Blood → -30"), false);
        return 1;
    }

    /**
     * Serializes the whole LimbHealthData to NBT and sends it only to this player, through
     * PacketDistributor.PLAYER. Every limb-changing handler calls it after saveLimbs, so the
     * client shows the new state straight away.
     */
    private static void syncDbgPlayer(net.minecraft.server.level.ServerPlayer sp, LimbHealthData limbs) {
        net.minecraft.nbt.CompoundTag nbt = limbs.toNbt();
        KenshiPackets.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                new PlayerLimbSyncPacket(nbt, -1));
    }

    // /kenshi debug player test <scenario> — seed the player's body for testing.
    // Scenarios: fak (cuts), splint (crippled legs), blunt (blunt dmg), bleed, cripple.
    private static int cmdPlayerTest(
            com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx,
            String scenario) {
        // Each scenario starts from a default body, so running the same scenario twice gives the
        // same result and earlier damage never carries over. It then applies fixed hits, hands out
        // the items needed, saves, syncs and prints a hint.
        net.minecraft.server.level.ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) { ctx.getSource().m_81352_(Component.m_237113_("§c[Player Test] Players only.")); return 0; }

        // Reset limbs to defaults first so test is repeatable.
        KenshiCharacter.of(sp)
                .saveLimbs(PlayerLimbState.createDefault(sp));
        LimbHealthData limbs = KenshiCharacter.of(sp).limbs();

        String msg;
        // The registered literals pass only these five names, so the default branch runs only if
        // the method is called with another string. That branch returns before anything is saved,
        // so the reset above is not stored then.
        switch (scenario) {
            case "fak" -> {
                // Cut wounds across several limbs — hold RMB with a bandage
                // to push red zone → yellow.
                limbs.damageLimb(LimbType.RIGHT_ARM, 22, true);
                limbs.damageLimb(LimbType.LEFT_ARM,  17, true);
                limbs.damageLimb(LimbType.RIGHT_LEG, 28, true);
                limbs.damageLimb(LimbType.CHEST,     12, true);
                giveItem(sp, KenshiItems.BASIC_FIRST_AID_KIT.get());
                msg = "§e[Test: FAK]§r Cuts on 4 limbs. §aHold RMB with a bandage§r — red zone → yellow.";
            }
            case "splint" -> {
                // Cripple both legs; player must use a splint kit (hold RMB).
                limbs.damageLimb(LimbType.RIGHT_LEG, 55, true);
                limbs.damageLimb(LimbType.LEFT_LEG,  55, true);
                giveItem(sp, KenshiItems.SPLINT_KIT.get());
                msg = "§e[Test: Splint]§r Legs crippled (natural -10) — you are §ccrawling§r. §aHold RMB with a splint§r — the grey zone puts you back on your feet.";
            }
            case "blunt" -> {
                // Blunt damage (dark zone) on several limbs — heals automatically in ~1 min, no item.
                limbs.damageLimb(LimbType.RIGHT_ARM, 35, false);
                limbs.damageLimb(LimbType.LEFT_ARM,  30, false);
                limbs.damageLimb(LimbType.RIGHT_LEG, 25, false);
                msg = "§e[Test: Blunt]§r Blunt damage (§8dark zones§r) on 3 limbs. No item needed — heals by itself in ~1 min.";
            }
            case "bleed" -> {
                // Cuts across several limbs — the HUD shows <<< and blood is being lost.
                limbs.damageLimb(LimbType.HEAD,      8,  true);
                limbs.damageLimb(LimbType.CHEST,     12, true);
                limbs.damageLimb(LimbType.STOMACH,   10, true);
                limbs.damageLimb(LimbType.RIGHT_ARM, 18, true);
                limbs.damageLimb(LimbType.LEFT_ARM,  16, true);
                giveItem(sp, KenshiItems.BASIC_FIRST_AID_KIT.get());
                msg = "§e[Test: Bleed]§r Cuts on 5 limbs — §cbleeding§r ramps up. Watch §c<<<§r — bandage in time!";
            }
            case "cripple" -> {
                // Heavy cuts to both legs AND arms; both splint kit and FAK needed.
                limbs.damageLimb(LimbType.RIGHT_LEG, 55, true);
                limbs.damageLimb(LimbType.LEFT_LEG,  55, true);
                limbs.damageLimb(LimbType.RIGHT_ARM, 40, true);
                limbs.damageLimb(LimbType.LEFT_ARM,  40, true);
                giveItem(sp, KenshiItems.SPLINT_KIT.get());
                giveItem(sp, KenshiItems.BASIC_FIRST_AID_KIT.get());
                msg = "§e[Test: Cripple]§r Legs and arms crippled. §7Splint§r → back on your feet;  §aBandage§r → stops the bleeding.";
            }
            default -> {
                ctx.getSource().m_81352_(Component.m_237113_(
                        "§c[Player Test]§r Unknown scenario. Options: §efak  splint  blunt  bleed  cripple§r"));
                return 0;
            }
        }

        // Only reached by the five known scenarios, since the default branch returns earlier; msg
        // is always assigned by then.
        KenshiCharacter.of(sp).saveLimbs(limbs);
        syncDbgPlayer(sp, limbs);
        String finalMsg = msg;
        ctx.getSource().m_288197_(() -> Component.m_237113_(finalMsg), false);
        return 1;
    }

    /**
     * Used when no type word follows the amount, so damage without a type always counts as a cut.
     */
    private static int cmdPlayerDamageCut(
            com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
        return doPlayerDamage(ctx, true);
    }

    private static int cmdPlayerDamage(
            com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
        // Only "blunt", in any letter case, gives blunt damage; "cut" or any other word counts as
        // a cut.
        boolean isCut = !StringArgumentType.getString(ctx, "type").equalsIgnoreCase("blunt");
        return doPlayerDamage(ctx, isCut);
    }

    /**
     * Applies one hit to the named limb, then runs the knockout and shock checks that the normal
     * damage path would run, so damage dealt by command has the same effects as real damage.
     */
    private static int doPlayerDamage(
            com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx,
            boolean isCut) {
        net.minecraft.server.level.ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) { ctx.getSource().m_81352_(Component.m_237113_("§c[Player Damage] Players only.")); return 0; }
        String limbName = StringArgumentType.getString(ctx, "limb").toUpperCase(java.util.Locale.ROOT);
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        LimbType lt;
        try { lt = LimbType.valueOf(limbName); }
        catch (IllegalArgumentException e) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "§c[Player Damage]§r Unknown limb: " + limbName +
                    "  Available: HEAD CHEST STOMACH RIGHT_ARM LEFT_ARM RIGHT_LEG LEFT_LEG"));
            return 0;
        }
        LimbHealthData limbs = KenshiCharacter.of(sp).limbs();
        // Damage is applied before the checks below, so they see the limb's state after the hit.
        limbs.damageLimb(lt, amount, isCut);
        // KO check — otherwise crossing the threshold by command doesn't trigger KO
        // and the test is useless.
        int tgh = Skills.get(sp, KenshiSkill.TOUGHNESS);
        // The KO timer starts only when the hit limb is at its KO point and no timer is already
        // running (0 seconds), so a second hit during a KO does not restart it.
        if (limbs.isAtKoPoint(lt, tgh) && limbs.getKoTimerSec() == 0)
            limbs.triggerKoTimer(lt, amount, tgh);
        // Amputation -> shock.
        if (lt.isLimb && limbs.isAmputated(lt))
            limbs.triggerShock(limbs.shockSecondsForCondition(tgh));
        KenshiCharacter.of(sp).saveLimbs(limbs);
        syncDbgPlayer(sp, limbs);
        // Reports the limb's HP and bleed rate read after the checks above.
        LimbType finalLt = lt;
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                "§6[Player]§r %s §c-%d§r %s  eff=§a%.0f§r  nat=§e%.0f§r  bleed=§c%.2f§r/s",
                finalLt.name(), amount, isCut ? "§ccut§r" : "§8blunt§r",
                limbs.getHp(finalLt), limbs.getNaturalHp(finalLt), limbs.getBleedRate(finalLt))), false);
        return 1;
    }

    // ── Pain-vision commands ─────────────────────────────────────────────────

    private static int cmdPlayerVision(
            com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx, boolean enable) {
        // Sends a force on or off flag to the player's client; no server-side state is changed or
        // saved.
        net.minecraft.server.level.ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) { ctx.getSource().m_81352_(Component.m_237113_("§c[Vision] Players only.")); return 0; }
        KenshiPackets.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                new PainVisionForcePacket(enable));
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[Vision]§r Pain filter " + (enable ? "§cON§r (force)" : "§aOFF§r (force)")), false);
        return 1;
    }

    /**
     * Sends one pain-vision setting to the caller's client. The paramId set in register maps 0 to
     * the B&W threshold, 1 to red sensitivity, 2 to minimum white brightness and 3 to maximum
     * black brightness; the value is always between 0 and 1.
     */
    private static int cmdVisionParam(
            com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx,
            int paramId, String label) {
        net.minecraft.server.level.ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) { ctx.getSource().m_81352_(Component.m_237113_("§c[Vision] Players only.")); return 0; }
        float value = FloatArgumentType.getFloat(ctx, "value");
        KenshiPackets.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                new PainVisionThresholdPacket(paramId, value));
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                String.format("§6[Vision]§r %s: §e%.2f", label, value)), false);
        return 1;
    }

    /** Give the player an item by adding it to the inventory. */
    private static void giveItem(net.minecraft.server.level.ServerPlayer player,
                                  net.minecraft.world.item.Item item) {
        // A new stack of the given item is made on each call and passed to the inventory add call;
        // no result of that call is checked.
        player.m_150109_().m_150079_(new net.minecraft.world.item.ItemStack(item));
    }

    /**
     * Suggests every LimbType name in lowercase; the handlers uppercase the input again before
     * valueOf, so a suggested word always resolves.
     */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<CommandSourceStack>
            LIMB_SUGGESTIONS = (ctx, builder) -> {
        for (LimbType lt : LimbType.values())
            builder.suggest(lt.name().toLowerCase());
        return builder.buildFuture();
    };

    /**
     * Suggests only the two type words; doPlayerDamage accepts any word and treats anything other
     * than "blunt" as a cut.
     */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<CommandSourceStack>
            CUT_BLUNT_SUGGESTIONS = (ctx, builder) -> {
        builder.suggest("cut"); builder.suggest("blunt");
        return builder.buildFuture();
    };
}

/*
 * Provides the server-side debug subcommands for the command source's own player. Most handlers
 * share one pattern: read the player's LimbHealthData from PlayerLimbState, change it, write it
 * back with PlayerLimbState.set, then send a PlayerLimbSyncPacket to that player so the client
 * shows the new values. The limbs handler only reads and prints. The speed handlers change the
 * movement-speed attribute instead of limb data. The vision handlers only send packets to that
 * player's client and change no server state. Every handler returns 1 on success and 0 on failure,
 * and reports the result in chat.
 */
package com.alvidor.command;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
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
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * Подкоманды /kenshi debug player: управление лимбами игрока (set/blood/reset/ko/speed,
 * damage, vision, test).
 */
final class DebugPlayerCommands {

    /**
     * The class holds only static handlers and is never instantiated.
     */
    private DebugPlayerCommands() {}

    /** Регистрирует ветку player под переданным debug-литералом. */
    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        // Argument ranges are enforced by the parser before any handler runs. For example, "set
        // head 250" is rejected because value is limited to -200..200, and blood is limited to
        // -150..100. "speed" with no number runs the display handler instead of the setter.
        // "damage" without a type runs the cut variant. Each vision subcommand passes a fixed
        // parameter id (0 to 3) and a chat label to cmdVisionParam.
        debug.then(Commands.m_82127_("player")
                .then(Commands.m_82127_("limbs")
                        .executes(DebugPlayerCommands::cmdPlayerLimbs))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("limb", StringArgumentType.word())
                                .suggests(LIMB_SUGGESTIONS)
                                .then(Commands.m_82129_("value", IntegerArgumentType.integer(-200, 200))
                                        .executes(DebugPlayerCommands::cmdPlayerSet))))
                .then(Commands.m_82127_("blood")
                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(-150, 100))
                                .executes(DebugPlayerCommands::cmdPlayerBlood)))
                .then(Commands.m_82127_("reset")
                        .executes(DebugPlayerCommands::cmdPlayerReset))
                .then(Commands.m_82127_("ko")
                        .executes(DebugPlayerCommands::cmdPlayerKo))
                // Скорость ходьбы. Множитель от ВАНИЛЬНОЙ скорости, 100 = штатно;
                // модификатор временный и не сохраняется.
                .then(Commands.m_82127_("speed")
                        .then(Commands.m_82129_("percent", IntegerArgumentType.integer(1, 2000))
                                .executes(DebugPlayerCommands::cmdPlayerSpeed))
                        .executes(DebugPlayerCommands::cmdPlayerSpeedShow))
                // /kenshi debug player damage <limb> <amount> [cut|blunt]
                .then(Commands.m_82127_("damage")
                        .then(Commands.m_82129_("limb", StringArgumentType.word())
                                .suggests(LIMB_SUGGESTIONS)
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 200))
                                        .executes(DebugPlayerCommands::cmdPlayerDamageCut)   // default: cut
                                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                                .suggests(CUT_BLUNT_SUGGESTIONS)
                                                .executes(DebugPlayerCommands::cmdPlayerDamage)))))
                // /kenshi debug player vision <on|off|threshold|red|white|black>
                .then(Commands.m_82127_("vision")
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> cmdPlayerVision(ctx, true)))
                        .then(Commands.m_82127_("off")
                                .executes(ctx -> cmdPlayerVision(ctx, false)))
                        .then(Commands.m_82127_("threshold")
                                .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0f, 1f))
                                        .executes(ctx -> cmdVisionParam(ctx, 0, "B&W threshold"))))
                        .then(Commands.m_82127_("red")
                                .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0f, 1f))
                                        .executes(ctx -> cmdVisionParam(ctx, 1, "red sensitivity"))))
                        .then(Commands.m_82127_("white")
                                .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0f, 1f))
                                        .executes(ctx -> cmdVisionParam(ctx, 2, "min white brightness"))))
                        .then(Commands.m_82127_("black")
                                .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0f, 1f))
                                        .executes(ctx -> cmdVisionParam(ctx, 3, "max black brightness")))))
                // /kenshi debug player test <fak|splint|blunt|bleed|cripple>
                .then(Commands.m_82127_("test")
                        .then(Commands.m_82127_("fak")
                                .executes(ctx -> cmdPlayerTest(ctx, "fak")))
                        .then(Commands.m_82127_("splint")
                                .executes(ctx -> cmdPlayerTest(ctx, "splint")))
                        .then(Commands.m_82127_("blunt")
                                .executes(ctx -> cmdPlayerTest(ctx, "blunt")))
                        .then(Commands.m_82127_("bleed")
                                .executes(ctx -> cmdPlayerTest(ctx, "bleed")))
                        .then(Commands.m_82127_("cripple")
                                .executes(ctx -> cmdPlayerTest(ctx, "cripple")))));
    }

    // ── Вспомогательные suggestion-провайдеры ───────────────────────────────

    private static final SuggestionProvider<CommandSourceStack> LIMB_SUGGESTIONS = (ctx, builder) -> {
        // Suggestions are the enum names in lower case. The handlers upper-case the typed word
        // before calling valueOf, so a suggested "right_arm" resolves to RIGHT_ARM. These static
        // fields are initialised when the class loads, so they are already set when register uses
        // them, even though they are declared below it.
        for (LimbType lt : LimbType.values()) builder.suggest(lt.name().toLowerCase());
        return builder.buildFuture();
    };

    private static final SuggestionProvider<CommandSourceStack> CUT_BLUNT_SUGGESTIONS = (ctx, builder) -> {
        // These are only hints. cmdPlayerDamage accepts any word and treats everything except
        // "blunt" as cut.
        builder.suggest("cut");
        builder.suggest("blunt");
        return builder.buildFuture();
    };

    // ── Player debug commands ─────────────────────────────────────────────────

    private static int dbgTgh(ServerPlayer sp) {
        // The Toughness skill value is passed to isKnockedOut, so the KO flag printed by limbs and
        // blood matches the player's current skill rather than a fixed threshold.
        return Skills.get(sp, KenshiSkill.TOUGHNESS);
    }

    /**
     * This handler only reads data: it never calls PlayerLimbState.set or sends a sync packet. It
     * prints a blood header, a KO-threshold line, a column legend and one row per limb.
     */
    private static int cmdPlayerLimbs(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§c[Player Limbs] Players only."));
            return 0;
        }
        LimbHealthData limbs = PlayerLimbState.get(sp);

        // Заголовок: кровь/KO/Dead + суммарное кровотечение.
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                "§6[Player]§r Blood: §c%.0f§r/%.0f  KO=%b  Dead=%b  bleed=§c%.2f§r/s",
                limbs.getBlood(), limbs.getMaxBlood(), limbs.isKnockedOut(dbgTgh(sp)), limbs.isDead(),
                limbs.getTotalBleedRate())), false);

        // Порог KO по крови, число стаков и эскалация KO.
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                "§7  bloodKoThreshold=§e%.0f§r (bloodKoStacks=%d)  koEscalation=%d",
                limbs.bloodKoThreshold(), limbs.getBloodKoStacks(), limbs.getKoEscalation())), false);

        // Таблица лимбов: eff/nat HP, слои green/yellow/splint, урон cut/blunt, кровотечение и состояние.
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "  §7limb       eff  nat | §aG§r green §eY§r yellow §7S§r splint §cC§r cut §8B§r blunt  bleed/s  §7state§r"), false);
        // There is one row per LimbType, in enum declaration order. Effective HP and natural HP
        // are printed side by side, so any gap between them is the effect of the green, yellow and
        // splint layers.
        for (LimbType lt : LimbType.values()) {
            float eff    = limbs.getHp(lt);
            float nat    = limbs.getNaturalHp(lt);
            float green  = limbs.getGreenHp(lt);
            float yellow = limbs.getYellowHp(lt);
            float splint = limbs.getSplintHp(lt);
            float cut    = limbs.getCutDamage(lt);
            float blunt  = limbs.getBluntDamage(lt);
            float bleed  = limbs.getBleedRate(lt);
            // The order of the checks matters. Amputation wins over everything. A crippled limb
            // that is still usable shows as SPLINT. A crippled limb that is not usable shows as
            // CRIPPLED. Only a limb that is neither amputated nor crippled shows OK.
            String state = limbs.isAmputated(lt) ? "§cAMPUT§r"
                    : (limbs.isCrippled(lt) && limbs.isUsable(lt)) ? "§7SPLINT§r"
                    : limbs.isCrippled(lt) ? "§eCRIPPLED§r" : "§aOK§r";
            ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                    "  §7%-10s§r %4.0f %4.0f | §a%5.0f§r §e%5.0f§r §7%5.0f§r §c%5.0f§r §8%5.0f§r  %.2f  %s",
                    lt.name(), eff, nat, green, yellow, splint, cut, blunt, bleed, state)), false);
        }
        return 1;
    }

    private static int cmdPlayerSet(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§c[Player Limbs] Players only."));
            return 0;
        }
        // The name is upper-cased so lower-case input matches an enum constant. An unknown name
        // makes valueOf throw, which is turned into a chat error and a return value of 0, and the
        // limb state is left untouched.
        String limbName = StringArgumentType.getString(ctx, "limb").toUpperCase();
        int value = IntegerArgumentType.getInteger(ctx, "value");
        LimbType lt;
        try { lt = LimbType.valueOf(limbName); }
        catch (IllegalArgumentException e) {
            ctx.getSource().m_81352_(Component.m_237113_("§c[Player Limbs] Unknown limb: " + limbName
                    + ". Options: head chest stomach right_arm left_arm right_leg left_leg"));
            return 0;
        }
        LimbHealthData limbs = PlayerLimbState.get(sp);
        // The value goes straight to setHp. Negative values down to -200 are allowed by the
        // parser, so the zones below zero can be set directly.
        limbs.setHp(lt, value);
        // The data is written back before it is synced, so the client receives the same state that
        // is now stored for the player.
        PlayerLimbState.set(sp, limbs);
        syncDbgPlayer(sp, limbs);
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                "§6[Player]§r %s HP → §e%d§r", lt.name(), value)), false);
        return 1;
    }

    private static int cmdPlayerBlood(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§c[Player Limbs] Players only."));
            return 0;
        }
        int value = IntegerArgumentType.getInteger(ctx, "value");
        LimbHealthData limbs = PlayerLimbState.get(sp);
        // The KO and Dead flags in the reply are read after setBlood, so they show the effect of
        // the new blood value. For example, setting -150 reports how the data judges that level,
        // not the previous one.
        limbs.setBlood(value);
        PlayerLimbState.set(sp, limbs);
        syncDbgPlayer(sp, limbs);
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                "§6[Player]§r Blood → §c%d§r  KO=%b  Dead=%b",
                value, limbs.isKnockedOut(dbgTgh(sp)), limbs.isDead())), false);
        return 1;
    }

    private static int cmdPlayerReset(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§c[Player Limbs] Players only."));
            return 0;
        }
        // reset is followed by a fresh get, so the packet carries the restored state rather than a
        // stale object read earlier.
        PlayerLimbState.reset(sp);
        LimbHealthData limbs = PlayerLimbState.get(sp);
        syncDbgPlayer(sp, limbs);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§6[Player]§r §aAll limbs restored to max."), false);
        return 1;
    }

    // ── /kenshi debug player speed — скорость ходьбы игрока (только сервер). ──
    // Множитель от ванильной скорости (100=штатно), реализован MULTIPLY_TOTAL-модификатором.
    private static final UUID SPEED_MOD_ID = UUID.fromString("7b1a5c3e-9f21-4c0a-8e55-6d2f0b3a1c77");
    /**
     * cmdPlayerSpeed finds and removes the previous modifier by the fixed SPEED_MOD_ID, not by
     * this name; the name is only the label stored on the modifier.
     */
    private static final String SPEED_MOD_NAME = "alvidor.debug.speed";

    private static int cmdPlayerSpeed(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Unlike the limb handlers, this handler has no "Players only" branch. It relies on
        // m_81375_, which is declared to throw CommandSyntaxException, to deal with a source that
        // is not a player.
        ServerPlayer sp = ctx.getSource().m_81375_();
        int percent = IntegerArgumentType.getInteger(ctx, "percent");
        AttributeInstance attr = sp.m_21051_(Attributes.f_22279_);
        // If the player has no movement-speed attribute instance, the command returns 0 and no
        // chat reply is sent.
        if (attr == null) return 0;
        // The modifier with the fixed id is removed first. A repeated command then replaces the
        // previous multiplier instead of stacking a second modifier under the same id.
        attr.m_22120_(SPEED_MOD_ID);
        // A value of exactly 100 leaves the attribute with no debug modifier at all, which is why
        // the reply says the modifier was removed.
        if (percent != 100) {
            // MULTIPLY_TOTAL scales the final value by (1 + amount), so the amount is percent/100
            // minus 1. For 150 the amount is 0.5 and the final value is ×1.5. For 1 it is -0.99,
            // giving ×0.01. For 2000 it is 19, giving ×20.
            attr.m_22125_(new AttributeModifier(SPEED_MOD_ID, SPEED_MOD_NAME,
                    percent / 100.0 - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§a[AlviDor]§r Скорость " + percent + "% от ванильной"
                        + (percent == 100 ? " §7(модификатор снят)" : "")), false);
        return 1;
    }

    private static int cmdPlayerSpeedShow(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer sp = ctx.getSource().m_81375_();
        AttributeInstance attr = sp.m_21051_(Attributes.f_22279_);
        // A missing attribute shows both values as 0. The percentage falls back to 100 whenever
        // base is not positive, which avoids a division by zero. For example, base 0.1 and current
        // 0.15 print 150%.
        double base = attr == null ? 0 : attr.m_22115_();
        double cur = attr == null ? 0 : attr.m_22135_();
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                "§a[AlviDor]§r скорость: база %.4f, сейчас %.4f (%.0f%%)%n§7/kenshi debug player speed <1..2000>",
                base, cur, base > 0 ? cur / base * 100.0 : 100.0)), false);
        return 1;
    }

    private static int cmdPlayerKo(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§c[Player Limbs] Players only."));
            return 0;
        }
        // Trigger KO by depleting blood
        LimbHealthData limbs = PlayerLimbState.get(sp);
        // Blood is forced to a fixed -30 and the reply text hardcodes that number, so the two must
        // change together. Whether the player is actually KO is decided by LimbHealthData, not
        // here.
        limbs.setBlood(-30f);
        PlayerLimbState.set(sp, limbs);
        syncDbgPlayer(sp, limbs);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§6[Player]§r §cKO!§r Blood → -30"), false);
        return 1;
    }

    /**
     * Sends the whole limb state as NBT only to this player. Every handler that changes limb data
     * calls this after PlayerLimbState.set. The second constructor argument is always -1 here.
     */
    private static void syncDbgPlayer(ServerPlayer sp, LimbHealthData limbs) {
        KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new PlayerLimbSyncPacket(limbs.toNbt(), -1));
    }

    // ── /kenshi debug player test <scenario> ─────────────────────────────────

    private static int cmdPlayerTest(CommandContext<CommandSourceStack> ctx, String scenario) {
        ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§c[Player Test] Players only."));
            return 0;
        }
        // Each scenario starts from a full reset, so damage left over from earlier tests does not
        // mix into the setup. The reset state is written back and synced only once the chosen
        // scenario has applied its damage.
        PlayerLimbState.reset(sp);
        LimbHealthData limbs = PlayerLimbState.get(sp);
        String msg;
        switch (scenario) {
            case "fak" -> {
                // Cut on 4 limbs; give a bandage → red→yellow on each.
                limbs.damageLimb(LimbType.RIGHT_ARM,  22f, true);
                limbs.damageLimb(LimbType.LEFT_ARM,   17f, true);
                limbs.damageLimb(LimbType.RIGHT_LEG,  28f, true);
                limbs.damageLimb(LimbType.CHEST,       12f, true);
                // The kit is given after the limbs are damaged, so the player can try the healing
                // item on the state the scenario just built.
                giveItem(sp, KenshiItems.BASIC_FIRST_AID_KIT.get());
                msg = "§e[Test: FAK]§r Cuts on 4 limbs. §aHold RMB with a bandage§r — red zone → yellow.";
            }
            case "splint" -> {
                // Both legs to the splint zone (natural crippled at -10).
                limbs.damageLimb(LimbType.RIGHT_LEG, 55f, true);
                limbs.damageLimb(LimbType.LEFT_LEG,  55f, true);
                giveItem(sp, KenshiItems.SPLINT_KIT.get());
                msg = "§e[Test: Splint]§r Legs crippled (natural -10) — you are §ccrawling§r. §aHold RMB with a splint§r — the grey zone puts you back on your feet.";
            }
            case "blunt" -> {
                // A false third argument means blunt damage, so no cuts are made. The message
                // expects these blunt zones to heal over time without any item.
                limbs.damageLimb(LimbType.RIGHT_ARM, 35f, false);
                limbs.damageLimb(LimbType.LEFT_ARM,  30f, false);
                limbs.damageLimb(LimbType.RIGHT_LEG, 25f, false);
                msg = "§e[Test: Blunt]§r Blunt damage (§8dark zones§r) on 3 limbs. No item needed — heals by itself in ~1 min.";
            }
            case "bleed" -> {
                // Five limbs get cuts at once, so the total bleed rate shown by the limbs command
                // is the sum of several per-limb rates.
                limbs.damageLimb(LimbType.HEAD,      8f, true);
                limbs.damageLimb(LimbType.CHEST,    12f, true);
                limbs.damageLimb(LimbType.STOMACH,  10f, true);
                limbs.damageLimb(LimbType.RIGHT_ARM, 18f, true);
                limbs.damageLimb(LimbType.LEFT_ARM,  16f, true);
                giveItem(sp, KenshiItems.BASIC_FIRST_AID_KIT.get());
                msg = "§e[Test: Bleed]§r Cuts on 5 limbs — §cbleeding§r ramps up. Watch §c<<<§r — bandage in time!";
            }
            case "cripple" -> {
                // Cripple both legs and both arms.
                limbs.damageLimb(LimbType.RIGHT_LEG, 55f, true);
                limbs.damageLimb(LimbType.LEFT_LEG,  55f, true);
                // The arms take 40 each against 55 on the legs. Both a splint kit and a first aid
                // kit are handed out so both treatments can be tested.
                limbs.damageLimb(LimbType.RIGHT_ARM, 40f, true);
                limbs.damageLimb(LimbType.LEFT_ARM,  40f, true);
                giveItem(sp, KenshiItems.SPLINT_KIT.get());
                giveItem(sp, KenshiItems.BASIC_FIRST_AID_KIT.get());
                msg = "§e[Test: Cripple]§r Legs and arms crippled. §7Splint§r → back on your feet;  §aBandage§r → stops the bleeding.";
            }
            default -> {
                ctx.getSource().m_81352_(Component.m_237113_("§c[Player Test]§r Unknown scenario. Options: §efak  splint  blunt  bleed  cripple§r"));
                return 0;
            }
        }
        // This point is reached only for the five known scenarios, because the default branch
        // returns earlier.
        PlayerLimbState.set(sp, limbs);
        syncDbgPlayer(sp, limbs);
        final String finalMsg = msg;
        ctx.getSource().m_288197_(() -> Component.m_237113_(finalMsg), false);
        return 1;
    }

    // ── /kenshi debug player damage <limb> <amount> [cut|blunt] ──────────────

    private static int cmdPlayerDamageCut(CommandContext<CommandSourceStack> ctx) {
        // Runs when no type word is given, so damage is cut by default.
        return doPlayerDamage(ctx, true);
    }

    private static int cmdPlayerDamage(CommandContext<CommandSourceStack> ctx) {
        // The comparison ignores case, so "BLUNT" counts as blunt, while "cut" or any other word
        // counts as cut.
        boolean isCut = !StringArgumentType.getString(ctx, "type").equalsIgnoreCase("blunt");
        return doPlayerDamage(ctx, isCut);
    }

    private static int doPlayerDamage(CommandContext<CommandSourceStack> ctx, boolean isCut) {
        ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§c[Player Damage] Players only."));
            return 0;
        }

        String limbName = StringArgumentType.getString(ctx, "limb").toUpperCase();
        int amount = IntegerArgumentType.getInteger(ctx, "amount");

        LimbType lt;
        try { lt = LimbType.valueOf(limbName); }
        catch (IllegalArgumentException e) {
            ctx.getSource().m_81352_(Component.m_237113_(
                "§c[Player Damage]§r Unknown limb: " + limbName
                + "  Available: HEAD CHEST STOMACH RIGHT_ARM LEFT_ARM RIGHT_LEG LEFT_LEG"));
            return 0;
        }

        LimbHealthData limbs = PlayerLimbState.get(sp);
        // The integer amount, limited to 1..200 by the parser, is applied as one hit of the chosen
        // kind.
        limbs.damageLimb(lt, amount, isCut);

        // Start the KO timer if the limb reached its KO point, using the current Toughness skill.
        int tgh = Skills.get(sp, KenshiSkill.TOUGHNESS);
        // The KO timer starts only when the limb is at its KO point and no timer is running (the
        // timer reads 0). Further hits during a countdown do not restart it. The same toughness
        // value is used both for the check and for starting the timer.
        if (limbs.isAtKoPoint(lt, tgh) && limbs.getKoTimerSec() == 0) {
            limbs.triggerKoTimer(lt, amount, tgh);
        }
        // Apply shock if the limb is amputated.
        if (lt.isLimb && limbs.isAmputated(lt)) {
            limbs.triggerShock(limbs.shockSecondsForCondition(tgh));
        }

        PlayerLimbState.set(sp, limbs);
        syncDbgPlayer(sp, limbs);

        // The reply is built after the damage, KO and shock steps, so it shows the effective HP,
        // natural HP, bleed rate and pain as they are after the hit.
        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                "§6[Player]§r %s §c-%d§r %s  eff=§a%.0f§r  nat=§e%.0f§r  bleed=§c%.2f§r/s  pain=§e%.0f§r",
                lt.name(), amount, isCut ? "§ccut§r" : "§8blunt§r",
                limbs.getHp(lt), limbs.getNaturalHp(lt), limbs.getBleedRate(lt), limbs.getPain())), false);
        return 1;
    }

    // ── /kenshi debug player vision — pain visual filter ─────────────────────

    private static int cmdPlayerVision(CommandContext<CommandSourceStack> ctx, boolean enable) {
        ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§c[Vision] Players only."));
            return 0;
        }
        // Only a force on/off packet goes to this player's client. No limb data is read or
        // changed, so no sync packet is needed.
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new PainVisionForcePacket(enable));
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[Vision]§r Pain filter " + (enable ? "§cON§r (force)" : "§aOFF§r (force)")), false);
        return 1;
    }

    private static int cmdVisionParam(CommandContext<CommandSourceStack> ctx,
                                       int paramId, String label) {
        ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§c[Vision] Players only."));
            return 0;
        }
        // The parser keeps the value within 0..1. Only the parameter id and the value are sent to
        // the client; the label is used only in the chat reply.
        float value = FloatArgumentType.getFloat(ctx, "value");
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new PainVisionThresholdPacket(paramId, value));
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                String.format("§6[Vision]§r %s: §e%.2f", label, value)), false);
        return 1;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static void giveItem(ServerPlayer player, Item item) {
        // Adds a new stack holding one of the given item to the player's inventory. Both the
        // splint and cripple scenarios rely on it to hand out the healing kits.
        player.m_150109_().m_36054_(new ItemStack(item));
    }

}

/*
 * Registers a "skills" command tree whose subcommands read, overwrite, add to or clear the running
 * player's level and XP for every KenshiSkill. The argument types hold levels to 0–100. Going from
 * level L to L+1 costs 20 × (L + 1) XP, both in the get display and in the addxp level-up loop.
 * Each handler that changes state writes through PlayerSkillState first and only then calls
 * SkillSync, so the values it pushes are the final ones. Skill words are resolved by parseSkill,
 * and an unknown name is answered with the list from skillNames.
 */
package com.alvidor.command;

import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.PlayerSkillState;
import com.alvidor.skills.SkillSync;
import com.alvidor.skills.Skills;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class SkillCommands {

    private SkillCommands() {}

    /**
     * Offers each constant's name in lower case, and parseSkill upper-cases whatever is typed, so
     * a suggestion and any other casing resolve to the same constant.
     */
    private static final SuggestionProvider<CommandSourceStack> SKILL_SUGGESTIONS =
        (ctx, builder) -> {
            for (KenshiSkill skill : KenshiSkill.values())
                builder.suggest(skill.name().toLowerCase());
            return builder.buildFuture();
        };

    /**
     * The level arguments accept only 0–100 and addxp accepts only 0 to 100000, so no handler ever
     * sees a negative value; get and reset take no arguments.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("skills")
            .then(Commands.m_82127_("get")
                .executes(SkillCommands::cmdGet))
            .then(Commands.m_82127_("set")
                .then(Commands.m_82127_("all")
                    .then(Commands.m_82129_("level", IntegerArgumentType.integer(0, 100))
                        .executes(SkillCommands::cmdSetAll)))
                .then(Commands.m_82129_("skill", StringArgumentType.word())
                    .suggests(SKILL_SUGGESTIONS)
                    .then(Commands.m_82129_("level", IntegerArgumentType.integer(0, 100))
                        .executes(SkillCommands::cmdSet))))
            .then(Commands.m_82127_("addxp")
                .then(Commands.m_82129_("skill", StringArgumentType.word())
                    .suggests(SKILL_SUGGESTIONS)
                    .then(Commands.m_82129_("amount", FloatArgumentType.floatArg(0f, 100000f))
                        .executes(SkillCommands::cmdAddXp))))
            .then(Commands.m_82127_("reset")
                .executes(SkillCommands::cmdReset));
    }

    // ── /skills get ──────────────────────────────────────────────────────────

    private static int cmdGet(CommandContext<CommandSourceStack> ctx) {
        // Each handler starts with this check: a source without a player gets "Players only." and
        // result 0, because all the state it touches lives on the player.
        ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) { ctx.getSource().m_81352_(Component.m_237113_("§c[Skills] Players only.")); return 0; }
        ctx.getSource().m_288197_(() -> Component.m_237113_("§6[Skills]§r current skills:"), false);
        for (KenshiSkill skill : KenshiSkill.values()) {
            int   level = Skills.get(sp, skill);
            float rawXp = PlayerSkillState.getXp(sp, skill);
            // XP needed for the next level; for example, level 4 needs 20 × 5 = 100, while a maxed
            // skill shows 0 and the MAX tag instead.
            float needed = level < 100 ? 20f * (level + 1) : 0f;
            float xpFrac = Skills.getXpFraction(sp, skill);
            String maxed = level >= 100 ? " §aMAX§r" : "";
            ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                "  §e%s§r: Lv.§b%d§r%s  XP §a%.1f§r/%.0f (§a%.0f%%§r)",
                skill.name(), level, maxed, rawXp, needed, xpFrac * 100f)), false);
        }
        return 1;
    }

    // ── /skills set <skill> <level> ──────────────────────────────────────────

    private static int cmdSet(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) { ctx.getSource().m_81352_(Component.m_237113_("§c[Skills] Players only.")); return 0; }

        KenshiSkill skill = parseSkill(ctx, "skill");
        if (skill == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§c[Skills] Unknown skill: " + skillNames()));
            return 0;
        }
        int level = IntegerArgumentType.getInteger(ctx, "level");

        // XP is zeroed along with the level, so progress toward the old next level does not carry
        // over to the new one.
        PlayerSkillState.setLevel(sp, skill, level);
        PlayerSkillState.setXp(sp, skill, 0f);
        syncSkill(sp, skill);

        ctx.getSource().m_288197_(() -> Component.m_237113_(
            String.format("§6[Skills]§r §e%s§r → Lv.§b%d§r  XP reset to 0.", skill.name(), level)), false);
        return 1;
    }

    // ── /skills set all <level> ───────────────────────────────────────────────

    private static int cmdSetAll(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) { ctx.getSource().m_81352_(Component.m_237113_("§c[Skills] Players only.")); return 0; }
        int level = IntegerArgumentType.getInteger(ctx, "level");

        // Every skill is written before one syncAllSkills call, instead of one sync per skill.
        for (KenshiSkill skill : KenshiSkill.values()) {
            PlayerSkillState.setLevel(sp, skill, level);
            PlayerSkillState.setXp(sp, skill, 0f);
        }
        syncAllSkills(sp);

        ctx.getSource().m_288197_(() -> Component.m_237113_(
            String.format("§6[Skills]§r все навыки (%d шт.) → Lv.§b%d§r, XP обнулён.",
                KenshiSkill.COUNT, level)), false);
        return 1;
    }

    // ── /skills addxp <skill> <amount> ───────────────────────────────────────

    private static int cmdAddXp(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) { ctx.getSource().m_81352_(Component.m_237113_("§c[Skills] Players only.")); return 0; }

        KenshiSkill skill = parseSkill(ctx, "skill");
        if (skill == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§c[Skills] Unknown skill: " + skillNames()));
            return 0;
        }
        float amount = FloatArgumentType.getFloat(ctx, "amount");

        // Adds levels as long as the pooled XP covers the next cost, and carries the remainder
        // forward. Example: level 3 with 10 XP plus 150 gives 160; 80 is spent to reach level 4,
        // leaving 80, which is below the 100 needed for level 5, so the result is level 4 with 80
        // XP. At level 100 the loop stops and any further XP just accumulates.
        int before = PlayerSkillState.getLevel(sp, skill);
        float xp   = PlayerSkillState.getXp(sp, skill) + amount;
        int   lvl  = before;
        while (lvl < 100) {
            float needed = 20f * (lvl + 1);
            if (xp >= needed) { xp -= needed; lvl++; } else break;
        }
        PlayerSkillState.setLevel(sp, skill, lvl);
        PlayerSkillState.setXp(sp, skill, xp);
        syncSkill(sp, skill);

        int after = lvl;
        // The tag appears only when at least one level was gained.
        String lvlUp = after > before
            ? String.format("  §a[LVL UP %d→%d]§r", before, after) : "";
        ctx.getSource().m_288197_(() -> Component.m_237113_(
            String.format("§6[Skills]§r §e%s§r +%.0f XP  →  Lv.§b%d§r%s",
                skill.name(), amount, after, lvlUp)), false);
        return 1;
    }

    // ── /skills reset ────────────────────────────────────────────────────────

    private static int cmdReset(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) { ctx.getSource().m_81352_(Component.m_237113_("§c[Skills] Players only.")); return 0; }
        // Uses the same write-all-then-sync-once order as set all, with both level and XP set to
        // 0.
        for (KenshiSkill skill : KenshiSkill.values()) {
            PlayerSkillState.setLevel(sp, skill, 0);
            PlayerSkillState.setXp(sp, skill, 0f);
        }
        syncAllSkills(sp);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§6[Skills]§r §cAll skills reset to 0."), false);
        return 1;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static KenshiSkill parseSkill(CommandContext<CommandSourceStack> ctx, String argName) {
        try {
            // For an unknown name, valueOf throws IllegalArgumentException, which becomes null so
            // that callers can reply with the name list instead of failing the command.
            return KenshiSkill.valueOf(StringArgumentType.getString(ctx, argName).toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Builds the comma-separated, lower-case name list for the unknown-skill message, with
     * separators only between entries.
     */
    private static String skillNames() {
        StringBuilder sb = new StringBuilder();
        for (KenshiSkill s : KenshiSkill.values()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(s.name().toLowerCase());
        }
        return sb.toString();
    }

    /**
     * Package-visible so that TestBattleCommands pushes a single skill the same way.
     */
    static void syncSkill(ServerPlayer sp, KenshiSkill skill) {
        SkillSync.one(sp, skill);
    }

    /**
     * Pushes every skill of the player in one call, after bulk writes.
     */
    static void syncAllSkills(ServerPlayer sp) {
        SkillSync.all(sp);
    }
}

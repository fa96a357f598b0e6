/*
 * Serves the "cloak" debug node for adjusting the racial cloak fit (x, y, z, pitch, scale) per
 * race key while in game. A race key comes either from the KenshiMobBase the player is looking at,
 * from the nearest such mob ("here"), or from the typed name. Every read or write of CloakFit,
 * including load and save, goes through run, so it happens only on the client distribution. After
 * each change the fit is saved and the new value is echoed in chat.
 */
package com.alvidor.command;

import com.alvidor.client.CloakFit;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.race.KenshiRace;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * In-game fitting of the racial cloak. После каждой правки в чат
 * пишется строка {@code <раса> · <поле> = <значение>}.
 */
public final class DebugCloakCommand {
    private DebugCloakCommand() {}

    /**
     * Order sets the suggestion order; because the field argument is a free word, this list also
     * serves as the check that rejects unknown fields.
     */
    private static final List<String> FIELDS = List.of("x", "y", "z", "pitch", "scale");
    /**
     * Suggests "DEFAULT", "here" and every KenshiRace name; these are suggestions only, since
     * resolveRace accepts any word.
     */
    private static final SuggestionProvider<CommandSourceStack> RACES = (ctx, b) -> {
        List<String> names = new ArrayList<>();
        names.add("DEFAULT");
        names.add("here");
        for (KenshiRace r : KenshiRace.values()) names.add(r.name());
        return SharedSuggestionProvider.m_82970_(names, b);
    };

    /**
     * Delta and value arguments are limited to -4..4, so one nudge can never move a field by more
     * than 4.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("cloak")
                .requires(src -> src.m_6761_(2))
                // по взгляду: раса берётся от моба под прицелом
                .then(Commands.m_82129_("field", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(FIELDS, b))
                        .then(Commands.m_82129_("delta", DoubleArgumentType.doubleArg(-4, 4))
                                .executes(ctx -> nudge(ctx, true))))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("field", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(FIELDS, b))
                                .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(-4, 4))
                                        .executes(ctx -> nudge(ctx, false)))))
                .then(Commands.m_82127_("list").executes(DebugCloakCommand::list))
                .then(Commands.m_82127_("reload").executes(ctx -> {
                    // The confirmation is sent even where the load did not run.
                    run(CloakFit::load);
                    return say(ctx, "посадки перечитаны из файла", ChatFormatting.GREEN);
                }))
                // явный режим (на любую расу, а не только на взглянутую):
                // /kenshi debug cloak <раса|here> <поле> <значение>
                .then(Commands.m_82129_("race", StringArgumentType.word())
                        .suggests(RACES)
                        .then(Commands.m_82129_("field", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(FIELDS, b))
                                .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(-4, 4))
                                        .executes(DebugCloakCommand::set))));
    }

    /**
     * DistExecutor runs the runnable only on the client distribution; elsewhere nothing happens,
     * so callers must not rely on side effects from it.
     */
    private static void run(Runnable clientSide) {
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> clientSide);
    }

    /**
     * Returns 1 so every successful branch can end with return say(...).
     */
    private static int say(CommandContext<CommandSourceStack> ctx, String text, ChatFormatting color) {
        ctx.getSource().m_288197_(() -> Component.m_237113_(text).m_130940_(color), false);
        return 1;
    }

    /** Живой моб вдоль взгляда (в пределах ~24 блоков). */
    @Nullable
    private static KenshiMobBase lookedAt(ServerPlayer sp) {
        Vec3 eye = sp.m_146892_();
        Vec3 dir = sp.m_20252_(1f);
        AABB box = sp.m_20191_()
                .m_82369_(dir.m_82490_(24.0)).m_82400_(3.0);
        KenshiMobBase best = null;
        // Minimum cosine between the look direction and the direction to a mob; only mobs inside
        // this cone are candidates.
        double bestDot = 0.985; // ~10°
        for (var m : sp.m_284548_().m_6443_(KenshiMobBase.class, box, m1 -> m1.m_6084_())) {
            // Aims at a point half of m_20206_ above the mob's position rather than at its feet.
            Vec3 to = m.m_20182_().m_82520_(0, m.m_20206_() / 2f, 0).m_82546_(eye);
            double len = to.m_82553_();
            // Skipping len below 0.1 avoids dividing by nearly zero when the vector is normalized;
            // beyond 24 the mob is out of range even if the box contains it.
            if (len < 0.1 || len > 24) continue;
            double dot = to.m_82490_(1.0 / len).m_82526_(dir);
            // The mob closest to the crosshair wins, not the nearest: one 10 blocks ahead and 1
            // block off axis gives 10 / √101 ≈ 0.995 and beats a closer mob that sits further off
            // axis.
            if (dot > bestDot) { bestDot = dot; best = m; }
        }
        return best;
    }

    /** Правка по взгляду. delta=true → прибавить, иначе задать. */
    private static int nudge(CommandContext<CommandSourceStack> ctx, boolean delta) {
        ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) { ctx.getSource().m_81352_(Component.m_237113_(
                "нужен игрок — раса берётся по взгляду")); return 0; }
        var mob = lookedAt(sp);
        if (mob == null) { ctx.getSource().m_81352_(Component.m_237113_(
                "не вижу моба под прицелом — наведись на нужную модель (стенд: /kenshi debug emblem)")); return 0; }
        KenshiRace race = KenshiRace.of(mob.raceProfile());
        // A mob whose profile maps to no KenshiRace edits the shared "DEFAULT" fit.
        String key = race == null ? "DEFAULT" : race.name();
        String field = StringArgumentType.getString(ctx, "field").toLowerCase(Locale.ROOT);
        double v = DoubleArgumentType.getDouble(ctx,
                delta ? "delta" : "value");
        // Validation happens after the mob lookup, so a missing mob is reported before a bad field
        // name.
        if (!FIELDS.contains(field)) { ctx.getSource().m_81352_(Component.m_237113_("поле должно быть одним из " + FIELDS)); return 0; }
        // A one-slot array lets the lambda hand its result back; it stays 0.0 if the block does
        // not run.
        final double[] shown = new double[1];
        run(() -> {
            var fit = CloakFit.own(key);
            // The default branch can only be "scale", because the field was checked against FIELDS
            // above.
            double cur = switch (field) { case "x" -> fit.x; case "y" -> fit.y; case "z" -> fit.z;
                case "pitch" -> fit.pitch; default -> fit.scale; };
            // Example: y = 0.2 with delta -0.05 gives 0.15, shown as "<key> · y = 0.150" with a
            // dot, since the format uses Locale.ROOT.
            double next = delta ? cur + v : v;
            switch (field) {
                case "x" -> fit.x = next; case "y" -> fit.y = next;
                case "z" -> fit.z = next; case "pitch" -> fit.pitch = next;
                case "scale" -> fit.scale = next;
            }
            shown[0] = next;
            CloakFit.save();
        });
        return say(ctx, String.format(Locale.ROOT, "%s · %s = %.3f", key, field, shown[0]), ChatFormatting.GREEN);
    }

    /** «here» → раса ближайшего кенши-моба у игрока (в пределах 12 блоков). */
    private static String resolveRace(CommandContext<CommandSourceStack> ctx, String raw) {
        // Any word other than "here" is only upper-cased, not matched against KenshiRace, so "abc"
        // edits a fit under the key "ABC".
        if (!"here".equalsIgnoreCase(raw)) return raw.toUpperCase(Locale.ROOT);
        ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) return "DEFAULT";
        AABB box = sp.m_20191_().m_82400_(12);
        KenshiMobBase best = null;
        double bestD = Double.MAX_VALUE;
        for (var m : sp.m_284548_().m_6443_(
                KenshiMobBase.class, box,
                m1 -> m1.clientLeaderTier() >= 0)) {
            // The mob with the smallest m_20280_ value to the player is picked; ties keep the one
            // found first.
            double d = m.m_20280_(sp);
            if (d < bestD) { bestD = d; best = m; }
        }
        // With no player or no candidate, "here" falls back to "DEFAULT".
        if (best == null) return "DEFAULT";
        KenshiRace race = KenshiRace.of(best.raceProfile());
        return race == null ? "DEFAULT" : race.name();
    }

    private static int set(CommandContext<CommandSourceStack> ctx) {
        String race = resolveRace(ctx, StringArgumentType.getString(ctx, "race"));
        String field = StringArgumentType.getString(ctx, "field").toLowerCase(Locale.ROOT);
        double value = DoubleArgumentType.getDouble(ctx, "value");
        if (!FIELDS.contains(field)) {
            ctx.getSource().m_81352_(Component.m_237113_("поле должно быть одним из " + FIELDS));
            return 0;
        }
        run(() -> {
            var fit = CloakFit.own(race);
            switch (field) {
                // Unlike nudge, the value replaces the field outright, with no current value read.
                case "x" -> fit.x = value; case "y" -> fit.y = value;
                case "z" -> fit.z = value; case "pitch" -> fit.pitch = value;
                case "scale" -> fit.scale = value;
            }
            CloakFit.save();
        });
        // The echo shows the requested value and says it was saved, whether or not the client-side
        // block ran.
        return say(ctx, String.format(Locale.ROOT, "%s · %s = %.3f (сохранено)", race, field, value), ChatFormatting.GREEN);
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // The header and the usage hint are sent outside run, so they appear even where the fit
        // entries cannot be read.
        src.m_288197_(() -> Component.m_237113_("── ПОСАДКА ПЛАЩЕЙ ──").m_130940_(ChatFormatting.GOLD), false);
        run(() -> {
            for (Map.Entry<String, CloakFit.Fit> e
                    : CloakFit.all().entrySet()) {
                // Each entry is shown with its key and the Fit's string form.
                src.m_288197_(() -> Component.m_237113_("  " + e.getKey() + ": " + e.getValue())
                        .m_130940_(ChatFormatting.WHITE), false);
            }
        });
        src.m_288197_(() -> Component.m_237113_(
                "правка: /kenshi debug cloak <раса|here> <x|y|z|pitch|scale> <значение>")
                .m_130940_(ChatFormatting.GRAY), false);
        return 1;
    }
}

/*
 * Registers client-side chat commands when Forge fires the client command registration event: a
 * standalone /voicefake and a /kenshi tree whose visibility is decided by allowsClient. Each leaf
 * handler either writes a static value into the animation, profiler, recording or billboard
 * classes, or reads their static debug fields. It then answers in chat with colour-coded text.
 * Settings that must survive a restart are mirrored into KenshiClientConfig and saved, or stored
 * through KenshiAnimEngine.saveGaits. This class keeps no state of its own; everything it changes
 * lives in static fields elsewhere.
 */
package com.alvidor.client.event;

import com.alvidor.client.anim.AnimLibrary;
import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.cosmetic.FakePlayers;
import com.alvidor.client.voice.VoiceClient;
import com.alvidor.config.KenshiClientConfig;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Клиентские команды. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientCommandEvents {
    /**
     * Only static members; Forge reaches onRegister through the class annotation, so no instance
     * is ever needed.
     */
    private ClientCommandEvents() {}

    /**
     * Доступ к /kenshi: нужен уровень прав 2. В выживании в своём (встроенном)
     * мире - только если данные мира это разрешают ({@code m_5468_()}).
     */
    private static boolean allowsClient(CommandSourceStack src) {
        // Checked first, so a source without level 2 loses the whole /kenshi tree before any world
        // or mode state is looked at.
        if (!src.m_6761_(2)) return false;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // With no player or no game-mode holder, such as before a world is joined, the predicate
        // lets the command through; only the survival branch below can still refuse.
        if (mc.f_91074_ == null || mc.f_91072_ == null) return true;
        // Creative, adventure and spectator all pass here; only SURVIVAL goes on to the world-data
        // check.
        if (mc.f_91072_.m_105295_() != net.minecraft.world.level.GameType.SURVIVAL) return true;
        net.minecraft.client.server.IntegratedServer is = mc.m_91092_();
        // A null integrated server means the client is on a remote server, so the permission level
        // alone decides.
        if (is == null) return true;
        return is.m_129910_().m_5468_();
    }

    /**
     * Both root literals go onto the same dispatcher, so /voicefake has no requires predicate and
     * stays available even where /kenshi is hidden.
     */
    @SubscribeEvent
    public static void onRegister(RegisterClientCommandsEvent event) {
        // /voicefake - тестовый голос; VoiceClient.fake() вернёт null, если мира нет
        event.getDispatcher().register(LiteralArgumentBuilder.<CommandSourceStack>literal("voicefake").executes(ctx -> {
            // Called once per run; the result is captured by the lambda, and the null case picks
            // the no-world reply.
            String who = VoiceClient.fake();
            ctx.getSource().m_288197_(() -> Component.m_237113_(who == null
                    ? "Нет мира"
                    : "Тестовый голос от: " + who + " (6 с)"), false);
            return 1;
        }));

        // The requires on the root guards every child below it. A bare "perf" or "perf record"
        // with no sub-literal toggles by passing the negation of the current state, while on/off
        // and start/stop force a value.
        event.getDispatcher().register(
                LiteralArgumentBuilder.<CommandSourceStack>literal("kenshi")
                        .requires(ClientCommandEvents::allowsClient)
                        // /kenshi debug - диагностика
                        .then(LiteralArgumentBuilder.<CommandSourceStack>literal("debug")
                                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("bakebillboards")
                                        .executes(ClientCommandEvents::cmdBakeBillboards))
                                .then(FakePlayers.command()))
                        // /kenshi anim - сведения об анимации того, на кого смотришь
                        .then(LiteralArgumentBuilder.<CommandSourceStack>literal("anim")
                                .executes(ClientCommandEvents::cmdAnimInfo)
                                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("armlog")
                                        .executes(ctx -> {
                                            // The field holds an epoch-millisecond deadline;
                                            // running the command again restarts the 20 second
                                            // window from the new current time rather than adding
                                            // to the old one.
                                            com.alvidor.client.anim.AnimPose.armLogUntil =
                                                    System.currentTimeMillis() + 20_000L;
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                    "§a[Анимации]§r пишу замеры правой руки 20 секунд"
                                                            + " - иди и беги. §7Файл: .minecraft/kenshi_armlog.txt"), false);
                                            return 1;
                                        }))
                                // /kenshi anim pose - что отрисовано + состояние правой руки
                                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("pose")
                                        .executes(ClientCommandEvents::cmdPoseInfo))
                                // /kenshi anim speed <x> - темп шага, 1.0 как в ванили
                                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("speed")
                                        .then(RequiredArgumentBuilder.<CommandSourceStack, Float>argument("множитель", FloatArgumentType.floatArg(0.1f, 10f))
                                                .executes(ctx -> {
                                                    // floatArg(0.1, 10) makes Brigadier reject values
                                                    // outside that range before this lambda runs, so v
                                                    // is never zero or negative here.
                                                    float v = FloatArgumentType.getFloat(ctx, "множитель");
                                                    // The engine field gives the immediate effect, and
                                                    // the config field plus save() keeps it for the next
                                                    // launch. The config value must be set before save()
                                                    // or the old value would be written.
                                                    KenshiAnimEngine.stepSpeed = v;
                                                    KenshiClientConfig.animStepSpeed = v;
                                                    KenshiClientConfig.save();
                                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                            "§a[Анимации]§r темп шага x" + v
                                                                    + " §7(1.0 - как в ванили; больше = чаще шаги)"), false);
                                                    return 1;
                                                })))
                                // /kenshi anim blend <сек> - плавность между состояниями
                                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("blend")
                                        .then(RequiredArgumentBuilder.<CommandSourceStack, Float>argument("секунды", FloatArgumentType.floatArg(0.01f, 2f))
                                                .executes(ctx -> {
                                                    // Bounded to 0.01..2 seconds by the argument type;
                                                    // handled the same way as speed: engine first, then
                                                    // config, then save.
                                                    float v = FloatArgumentType.getFloat(ctx, "секунды");
                                                    KenshiAnimEngine.blendSeconds = v;
                                                    KenshiClientConfig.animBlendSeconds = v;
                                                    KenshiClientConfig.save();
                                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                            "§a[Анимации]§r переход между состояниями " + v + "с"), false);
                                                    return 1;
                                                })))
                                // /kenshi anim gait <ступень> from <скорость> | speed <темп> - настройка ступени
                                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("gait")
                                        .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("ступень", StringArgumentType.word())
                                                .suggests((c, b) -> {
                                                    // Suggestions list every name in Gaits.ALL, but the
                                                    // argument is a free word, so unknown names still
                                                    // reach cmdGait, which rejects them there.
                                                    for (var g : com.alvidor.client.anim.Gaits.ALL) b.suggest(g.name);
                                                    return b.buildFuture();
                                                })
                                                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("from")
                                                        .then(RequiredArgumentBuilder.<CommandSourceStack, Float>argument("скорость", FloatArgumentType.floatArg(0f, 40f))
                                                                .executes(ctx -> cmdGait(ctx, true))))
                                                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("speed")
                                                        .then(RequiredArgumentBuilder.<CommandSourceStack, Float>argument("темп", FloatArgumentType.floatArg(0.1f, 10f))
                                                                .executes(ctx -> cmdGait(ctx, false))))))
                                // /kenshi anim reload - перечитать ресурсы (новые клипы)
                                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("reload")
                                        .executes(ctx -> {
                                            // The chat reply follows immediately after the call
                                            // and does not report how the reload turned out.
                                            Minecraft.m_91087_().m_91391_();
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                    "§a[Анимации]§r перезагружаю ресурсы - новые клипы подхватятся"), false);
                                            return 1;
                                        })))
                        // /kenshi perf - профайлер кадра: on/off/record
                        .then(LiteralArgumentBuilder.<CommandSourceStack>literal("perf")
                                .executes(ctx -> cmdPerf(ctx, !com.alvidor.client.diag.FrameProfiler.isOn()))
                                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("on").executes(ctx -> cmdPerf(ctx, true)))
                                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("off").executes(ctx -> cmdPerf(ctx, false)))
                                // /kenshi perf record - писать замер в файл, пока игрок играет
                                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("record")
                                        .executes(ctx -> cmdRecord(ctx,
                                                !com.alvidor.client.diag.ClientRecording.active()))
                                        .then(LiteralArgumentBuilder.<CommandSourceStack>literal("start").executes(ctx -> cmdRecord(ctx, true)))
                                        .then(LiteralArgumentBuilder.<CommandSourceStack>literal("stop").executes(ctx -> cmdRecord(ctx, false))))));
    }

    /** Включить/выключить запись замера в файл. */
    private static int cmdRecord(CommandContext<CommandSourceStack> ctx, boolean start) {
        String msg;
        if (start) {
            // Starting while a recording is active only warns; start() is not called again, so
            // this command never opens a second recording.
            if (com.alvidor.client.diag.ClientRecording.active())
                msg = "§e[Запись]§r уже идёт - остановить: /kenshi perf record stop";
            else {
                // A null path is reported as a failure to open, pointing the player to the log.
                java.nio.file.Path f = com.alvidor.client.diag.ClientRecording.start();
                msg = f == null
                        ? "§c[Запись]§r не открылась - причина в latest.log"
                        : "§a[Запись]§r идёт: поиграй там, где проседает, потом "
                          + "/kenshi perf record stop. Файл: §f" + f.getFileName();
            }
        } else {
            // stop is called even when nothing runs, with "command" as its argument; a null result
            // becomes the "was not running" reply instead of an error.
            java.nio.file.Path f = com.alvidor.client.diag.ClientRecording.stop("command");
            msg = f == null
                    ? "§e[Запись]§r не шла"
                    : "§a[Запись]§r готова: §f" + f
                    + "§r - пришли этот файл разработчику";
        }
        String m = msg;
        ctx.getSource().m_288197_(() -> Component.m_237113_(m), false);
        return 1;
    }

    /** Включить/выключить замер и сразу открыть его окно поверх игры. */
    private static int cmdPerf(CommandContext<CommandSourceStack> ctx, boolean on) {
        // Set before the windows are queued, so they open with the profiler already on. Turning it
        // off only changes the flag and leaves any open windows as they are.
        com.alvidor.client.diag.FrameProfiler.setOn(on);
        if (on) {
            // окна открываем отложенно, через очередь задач клиента
            Minecraft mc = Minecraft.m_91087_();
            // The screen is opened before the two named windows inside the same queued task, so
            // they run in that order on the client thread.
            mc.m_6937_(() -> {
                com.alvidor.client.sdk.SdkScreen.open();
                com.alvidor.client.sdk.SdkWindows.open("frame_profiler");
                com.alvidor.client.sdk.SdkWindows.open("ai_systems");
            });
        }
        String msg = on
                ? "§a[Кадр]§r замер включён - окно «Профайлер кадра» в SDK (клавиша «[»). "
                  + "§7Провалы кадра пишутся в latest.log строкой SLOW FRAME."
                : "§a[Кадр]§r замер выключен.";
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    // ===== Темп шагов: два рычага на ступень =====

    /** from задаёт скорость, с которой включается ступень, speed - её темп.
     *  Сразу сохраняет ступени и пишет новые значения в чат. */
    private static int cmdGait(CommandContext<CommandSourceStack> ctx, boolean isFrom) {
        // The raw word is looked up by name, and any spelling not found gives null.
        String name = StringArgumentType.getString(ctx, "ступень");
        com.alvidor.client.anim.Gaits.Gait g = com.alvidor.client.anim.Gaits.byName(name);
        // Unknown gait: the reply lists all known names in Gaits.ALL order and returns 0; nothing
        // is changed or saved.
        if (g == null) {
            StringBuilder all = new StringBuilder();
            for (com.alvidor.client.anim.Gaits.Gait x : com.alvidor.client.anim.Gaits.ALL)
                all.append(' ').append(x.name);
            ctx.getSource().m_81352_(Component.m_237113_(
                    "§c[Анимации]§r нет такой ступени. Есть:" + all));
            return 0;
        }
        // The argument name must match the branch taken: the from path defines "скорость" (0..40)
        // and the speed path defines "темп" (0.1..10). Reading the other name would fail because
        // that path does not have it.
        float v = FloatArgumentType.getFloat(ctx, isFrom ? "скорость" : "темп");
        // Mutates the gait object returned by byName, then saveGaits persists the gaits, so the
        // change applies and is stored at once.
        if (isFrom) g.from = v; else g.speed = v;
        KenshiAnimEngine.saveGaits();
        // подсказка: играет ли сейчас у игрока именно эта ступень
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Without a player, active stays null and the hint is empty. Example: editing "run" while
        // "walk" is active adds the yellow note that the change is not visible right now.
        String active = (mc.f_91074_ == null) ? null
                : com.alvidor.client.anim.KenshiAnimEngine.activeGaitOf(mc.f_91074_);
        String hint = (active == null) ? ""
                : g.name.equals(active) ? " §7(она сейчас и играет)"
                : " §e(сейчас у тебя играет " + active + " - эта настройка не видна)";
        ctx.getSource().m_288197_(() -> Component.m_237113_("§a[Анимации]§r "
                + g.name + (isFrom ? ": включается от " : ": темп x") + v + hint), false);
        return 1;
    }

    /**
     * Prints whatever the last render left in the static debug fields, so the values describe the
     * most recent frame drawn, not the moment the command runs. Each value goes out as its own
     * chat message.
     */
    private static int cmdPoseInfo(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // что и как было отрисовано последним - для отладки позы
        src.m_288197_(() -> Component.m_237113_("§6[поза]§r последняя отрисованная: §e"
                + com.alvidor.client.anim.AnimPose.dbgEntity), false);
        src.m_288197_(() -> Component.m_237113_("§6[клип]§r §e"
                + com.alvidor.client.anim.KenshiAnimEngine.dbgClip), false);
        src.m_288197_(() -> Component.m_237113_("§6[правая рука]§r клип задал её: "
                + (com.alvidor.client.anim.AnimPose.dbgArmSet ? "§aДА" : "§cНЕТ")), false);
        src.m_288197_(() -> Component.m_237113_("§6  из клипа:§r §e"
                + com.alvidor.client.anim.AnimPose.dbgArmRotClip), false);
        // поворот руки, который в итоге стоит на модели
        src.m_288197_(() -> Component.m_237113_("§6  на модели:§r §e"
                + com.alvidor.client.anim.AnimPose.dbgArmRotFinal), false);
        // Head pitch is printed as stored, while body pitch is converted from radians with
        // Math.toDegrees; for example, 0.5 shows as 28.6°.
        src.m_288197_(() -> Component.m_237113_(String.format(
                "  взгляд (headPitch) = §e%.1f°§r → наклон корпуса = §e%.1f°",
                com.alvidor.client.anim.AnimPose.dbgHeadPitch,
                Math.toDegrees(com.alvidor.client.anim.AnimPose.dbgBodyPitch))), false);
        // Raw xRot values before and after adjustment, shown to three decimals with no unit
        // conversion.
        src.m_288197_(() -> Component.m_237113_(String.format(
                "  body.xRot: было §e%.3f§r → стало §e%.3f",
                com.alvidor.client.anim.AnimPose.dbgBodyBefore,
                com.alvidor.client.anim.AnimPose.dbgBodyAfter)), false);
        src.m_288197_(() -> Component.m_237113_("  пояс (пивот ноги) = §e"
                + com.alvidor.client.anim.AnimPose.dbgWaist), false);
        src.m_288197_(() -> Component.m_237113_("  body  §e" + com.alvidor.client.anim.AnimPose.dbgBodyPos), false);
        src.m_288197_(() -> Component.m_237113_("  arm   §e" + com.alvidor.client.anim.AnimPose.dbgArmPos), false);
        src.m_288197_(() -> Component.m_237113_("  head  §e" + com.alvidor.client.anim.AnimPose.dbgHeadPos), false);
        return 1;
    }

    private static int cmdAnimInfo(CommandContext<CommandSourceStack> ctx) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns 0 with no message when there is no local player.
        if (mc.f_91074_ == null) return 0;
        // показываем того, на кого смотрит игрок, иначе самого игрока
        LivingEntity target = mc.f_91074_;
        // Only a living entity under the player's view replaces the player; any other entity, or
        // none, falls back to the local player.
        if (mc.f_91076_ instanceof LivingEntity le) target = le;

        String name = target.m_7755_().getString();
        String info = KenshiAnimEngine.debugInfo(target);
        int loaded = AnimLibrary.INSTANCE.size();
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add("§a[Анимации]§r " + name);
        // \R splits on any line-break style, and blank lines are dropped; for example, "a\n\nb"
        // yields two grey lines.
        for (String l : info.split("\\R")) {
            if (!l.isBlank()) lines.add("§7" + l);
        }
        lines.add("§7всего клипов загружено: " + loaded);
        lines.add("§8/kenshi anim gait <ступень> from <скорость> · speed <темп>");

        // Each line is sent as a separate message; the enhanced-for variable is effectively final
        // on each pass, so every lambda sees its own line.
        for (String l : lines) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(l), false);
        }
        return 1;
    }

    private static int cmdBakeBillboards(CommandContext<CommandSourceStack> ctx) {
        // start() returning false means a bake is already running; the reply is an error and the
        // command returns 0.
        if (!com.alvidor.client.lod.RaceBillboardBaker.start()) {
            ctx.getSource().m_81352_(Component.m_237113_(
                    "§c[AlviDor]§r Процесс печи уже идёт, подожди."));
            return 0;
        }
        // This confirmation is sent only after start() has accepted the request.
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§a[AlviDor]§r Запускаю фотобудку - камера переключится на неё (твой персонаж останется на месте), жди 'Готово'."),
                false);
        return 1;
    }
}

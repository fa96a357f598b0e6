package com.alvidor.command;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Отладочные стенды в живом мире: дёргают системы мода и пишут вердикт в чат.
 */
final class DebugScenarioCommands {

    /**
     * СТЕНД «КАРТА ПРОТИВ МИРА».
     *
     * Проверяет ДВЕ вещи. Первая — что рельеф, которым рисуется карта, совпадает с
     * настоящим рельефом мира вокруг игрока. Вторая — что ГОРОДА В ФАЙЛЕ стоят там же,
     * где в живом мире: читаем kenshi_map.json прямо с диска и сверяем с живыми.
     *
     * Команда ТОЛЬКО МЕРИТ — на мир не пишет.
     */
    private static int scenarioMapFit(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        head(src, "СТЕНД «КАРТА ПРОТИВ МИРА»");

        var bs = com.alvidor.worldgen.KenshiBiomeSource.getActiveInstance();
        if (bs == null) {
            src.m_81352_(Component.m_237113_("§cбиом-сорс Кенши не активен"));
            return 0;
        }
        var tdf = new com.alvidor.worldgen.KenshiTerrainDensityFunction(
            bs.getSeedOffset(), bs.getIslandScale());

        // ── 1. рельеф: реальный и нарисованный ────────────────────────────
        int checked = 0, near = 0, maxDiff = 0;
        long sumAbs = 0;
        BlockPos me = sp.m_20183_();
        for (int i = 0; i < 400 && checked < 200; i++) {
            // The offsets run from -200 to +200 blocks around the player. Since 401 is prime and
            // 37 and 53 share no factor with it, each axis offset is distinct across the 400
            // tries. For i=1 the offset is x+37-200 = -163 and z+53-200 = -147.
            int x = me.m_123341_() + (i * 37 % 401) - 200;
            int z = me.m_123343_() + (i * 53 % 401) - 200;
            // Unloaded columns are skipped rather than read. The loop stops after 400 tries or 200
            // measured columns, whichever comes first. The `>> 4` shift floors negatives too, so
            // block x=-1 maps to chunk -1.
            if (!com.alvidor.util.LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;
            int real  = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
            int drawn = tdf.surfaceHeightAt(x, z);
            int d = Math.abs(real - drawn);
            checked++;
            sumAbs += d;
            if (d > maxDiff) maxDiff = d;
            if (d <= 3) near++;
        }
        // This guard keeps the percentage and mean below from dividing by zero.
        if (checked == 0) {
            src.m_81352_(Component.m_237113_("§cвокруг ничего не прогружено — мерить нечего"));
            return 0;
        }
        // The percentage is truncated, so 179 close columns out of 200 give 89 and fail the 90%
        // bar.
        int pct = (int) (100L * near / checked);
        say(src, "рельеф: колонок " + checked + ", в пределах ±3 блоков — "
            + pct + "%, среднее расхождение " + (sumAbs / checked) + ", худшее " + maxDiff);
        verdict(src, pct >= 90,
            "картинка карты рисуется тем же рельефом, что и настоящий мир",
            pct >= 90 ? "совпадает у " + pct + "% колонок"
                      : "совпадает только у " + pct + "% — карта рисует ДРУГОЙ мир");

        // ── 2. города внутри рельефа и в файле рядом ──────────────────────
        var onDisk = new java.util.HashMap<String, int[]>();
        // Any failure here aborts the whole stand with 0, so cities are never compared against a
        // partly read file. That covers a missing file, bad JSON, or a missing ox/oz/size key.
        try {
            java.io.File dir = com.alvidor.worldgen.ContinentMapExporter.worldDir(level);
            String json = java.nio.file.Files.readString(new java.io.File(dir, "kenshi_map.json").toPath());
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.has("cities")) {
                for (JsonElement e : root.getAsJsonArray("cities")) {
                    JsonObject o = e.getAsJsonObject();
                    // If two entries share a name, the later one overwrites the earlier.
                    onDisk.put(o.get("name").getAsString(),
                        new int[]{o.get("x").getAsInt(), o.get("z").getAsInt()});
                }
            }
            say(src, "файл карты: ox=" + root.get("ox").getAsInt()
                + " oz=" + root.get("oz").getAsInt()
                + " size=" + root.get("size").getAsInt()
                + " placeprint="
                + (root.has("placeprint") ? Long.toHexString(root.get("placeprint").getAsLong()) : "нет"));
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("§cне прочитался kenshi_map.json: " + e));
            return 0;
        }

        int cities = 0, moved = 0, missing = 0, worst = 0;
        String worstName = "";
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            cities++;
            int[] d = onDisk.get(c.name());
            if (d == null) { missing++; continue; }
            // The casts to double keep large coordinate differences from overflowing int when
            // squared. The distance is truncated: dx=6, dz=6 gives √72 ≈ 8.49, which becomes 8 and
            // still counts as in place.
            int dist = (int) Math.sqrt(
                (double)(d[0] - c.cx()) * (d[0] - c.cx()) +
                (double)(d[1] - c.cz()) * (d[1] - c.cz()));
            if (dist > 8) {                        // допуск в 8 блоков
                moved++;
                // The worst case is tracked only among cities beyond the 8-block tolerance. It
                // stays 0 when only missing cities fail.
                if (dist > worst) { worst = dist; worstName = c.name(); }
            }
        }
        say(src, "города: живых " + cities + ", в файле нет " + missing
            + ", сдвинуто больше 8 блоков — " + moved);
        head(src, "ВЕРДИКТ");
        verdict(src, missing == 0 && moved == 0,
            "координаты городов в файле карты совпадают с живым миром",
            (missing == 0 && moved == 0) ? "совпадают все " + cities
                : "не совпадают: нет в файле " + missing + ", сдвинуто " + moved
                  + (worst > 0 ? " (худший — " + worstName + ", " + worst + " блоков)" : ""));
        verdict(src, pct >= 90,
            "и картинка нарисована тем же рельефом, что в мире", pct + "% колонок в пределах ±3");
        // This returns 1 whenever measuring finished, even if a verdict failed.
        return 1;
    }

    /**
     * СТЕНД «СКРЫТНОСТЬ» — ПОСТАВЛЕННЫЙ БОЙ, а не вывод логов.
     *
     * Рядом ставится вражеский боец; через 3 секунды, пока игрок в присяде, замеряется
     * детекция и взятие цели, когда боец стоит к игроку спиной и лицом.
     *
     * В конце игрок бьёт бойца в спину: после такого удара боец должен взять его целью.
     */
    private static int scenarioStealth(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        BlockPos base = buildPlatform(level, sp, 10);

        head(src, "СТЕНД «СКРЫТНОСТЬ ПРОТИВ ТАРГЕТИНГА»");
        KenshiMobBase foe = spawnHuman(level, base.m_7918_(0, 0, 6), FactionId.DUST_BANDITS, "Бандит");
        if (foe == null) {
            src.m_81352_(Component.m_237113_("§cне удалось заспавнить"));
            return 0;
        }
        // The AI goals are cleared so the foe does nothing on its own during the 3-second wait.
        foe.m_21553_(false);                                      // не агрессивен
        foe.f_21345_.m_262460_(g -> true);                        // снимаем все задачи и цели ИИ —
        foe.f_21346_.m_262460_(g -> true);                        // тихий манекен
        FactionManager.get(level).setPlayerReputation(sp.m_20148_(), FactionId.DUST_BANDITS, -100);

        say(src, "§eПрисядь и держи — замер через 3 секунды");
        // 60 ticks is 3 seconds at 20 ticks per second. The foe may die in the meantime, which the
        // check at the start of runStealthChecks handles.
        KenshiCommand.scheduleTask(60, () -> runStealthChecks(src, level, sp, foe));
        return 1;
    }

    private static void runStealthChecks(CommandSourceStack src, ServerLevel level,
                                         ServerPlayer sp, KenshiMobBase foe) {
        if (!foe.m_6084_()) {
            src.m_81352_(Component.m_237113_("§cбоец не дожил до замера"));
            return;
        }

        boolean sneaking = sp.m_6144_();
        verdict(src, sneaking, "ПРЕДУСЛОВИЕ: игрок в присяде",
            sneaking ? "крадётся" : "НЕ крадётся — стенд мерит скрытность, повтори и присядь");
        if (!sneaking) return;

        // Creative and spectator modes both fail this precondition.
        boolean survival = !sp.m_7500_() && !sp.m_5833_();
        verdict(src, survival, "ПРЕДУСЛОВИЕ: режим выживания",
            survival ? "выживание"
                     : "КРЕАТИВ/наблюдатель — скрытности в нём нет вовсе, переключись в выживание (/gamemode survival) и повтори");
        if (!survival) return;

        // Боец спиной к игроку.
        faceAwayFrom(foe, sp);
        boolean hiddenBehind = com.alvidor.stealth.StealthHandler.hidden(foe, sp);
        // The target is cleared first so the comparison below reflects this targeting call, not a
        // target left over from earlier.
        foe.m_6710_(null);
        foe.m_6710_(sp);
        boolean tookWhileBehind = foe.m_5448_() == sp;

        say(src, "спиной: детекция — " + (hiddenBehind ? "§aскрыт" : "§cвиден")
            + "§r, цель взята — " + yn(tookWhileBehind));

        // Боец лицом к игроку.
        faceToward(foe, sp);
        boolean hiddenFacing = com.alvidor.stealth.StealthHandler.hidden(foe, sp);
        foe.m_6710_(null);
        foe.m_6710_(sp);
        boolean tookWhileFacing = foe.m_5448_() == sp;

        say(src, "лицом:  детекция — " + (hiddenFacing ? "§aскрыт" : "§cвиден")
            + "§r, цель взята — " + yn(tookWhileFacing));

        head(src, "ВЕРДИКТ");
        verdict(src, hiddenBehind && !hiddenFacing,
            "детекция различает спину и лицо",
            hiddenBehind ? (hiddenFacing ? "скрыт в обоих положениях — конус обзора не работает"
                                         : "спиной скрыт, лицом виден")
                         : "спиной уже виден — конус обзора не работает");
        verdict(src, !tookWhileBehind && tookWhileFacing,
            "скрытность МЕНЯЕТ исход таргетинга",
            !tookWhileBehind ? (tookWhileFacing ? "за спиной цель не берётся, лицом берётся"
                                                : "цель не берётся НИ В КАКОМ положении — мешает не скрытность, а другие ворота таргетинга")
                             : "за спиной цель всё равно взята — двери мимо скрытности");

        // Игрок бьёт бойца в спину — после этого скрытность не должна прятать.
        faceAwayFrom(foe, sp);
        foe.m_6710_(null);
        // The target is cleared before the hit so that a later match comes from the retaliation
        // step.
        foe.m_6469_(level.m_269111_().m_269075_(sp), 1.0f);
        // The target is set again 5 ticks after the hit, not in the same tick.
        KenshiCommand.scheduleTask(5, () -> {
            foe.m_6710_(sp);
            boolean retaliates = foe.m_5448_() == sp;
            verdict(src, retaliates, "после СВОЕГО удара скрытность больше не прячет",
                retaliates ? "боец отвечает, стоя спиной" : "боец не отвечает тому, кто его только что ударил");
        });
    }

    /**
     * Adding 180 points exactly away. The yaw is not wrapped, so it may exceed 180.
     */
    private static void faceAwayFrom(KenshiMobBase m, ServerPlayer sp) { setFacing(m, yawToward(m, sp) + 180f); }
    private static void faceToward(KenshiMobBase m, ServerPlayer sp)  { setFacing(m, yawToward(m, sp)); }

    private static float yawToward(KenshiMobBase m, ServerPlayer sp) {
        double dx = sp.m_20185_() - m.m_20185_();
        double dz = sp.m_20189_() - m.m_20189_();
        // The atan2 angle counts from +X, and minus 90 turns it into Minecraft yaw, where 0 faces
        // +Z. A player straight at +Z gives 90-90 = 0. A player at +X gives -90.
        return (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
    }

    /**
     * Body, head and previous-tick yaw all get the same value, so no rotation field lags behind
     * during the measurement.
     */
    private static void setFacing(KenshiMobBase m, float yaw) {
        m.m_146922_(yaw);
        m.f_19859_ = yaw;
        m.m_5618_(yaw);
        m.f_20884_ = yaw;
        m.f_20885_ = yaw;
        m.f_20886_ = yaw;
    }
}

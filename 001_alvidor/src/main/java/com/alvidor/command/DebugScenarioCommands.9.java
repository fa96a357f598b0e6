package com.alvidor.command;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.SquadEventType;
import com.mojang.brigadier.context.CommandContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

final class DebugScenarioCommands {

    /**
     * Spawns a single test subject, hits it three times and then with a blow
     * of one and a half times its maximum health, and reports whether it
     * survived and whether its vanilla health came back to full.
     */
    private static int scenarioHealback(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        // Without a player behind the source there is nowhere to build the stand, so the command
        // returns 0 and does nothing.
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();

        BlockPos base = buildPlatform(level, sp, 4);
        KenshiMobBase subject = spawnHuman(level, base.m_7918_(0, 0, 0),
                FactionId.DUST_BANDITS, "ПОДОПЫТНЫЙ");
        if (subject == null) return 0;

        final float max = subject.m_21233_();  // max health
        head(src, "СТЕНД «ВОЗВРАТ ЗДОРОВЬЯ»  —  максимум "
                + String.format(Locale.ROOT, "%.1f", max));
        say(src, "§7модель: недостача обязана равняться самому крупному полученному удару");
        say(src, "§7после правки ванильное HP обязано ОСТАВАТЬСЯ полным после любого боевого удара");

        // Each hit is expected to leave vanilla health at the maximum.
        hitAndReport(src, subject, 15.0f, "первый удар 15",  max,  4);
        hitAndReport(src, subject, 15.0f, "второй удар 15", max, 12);
        hitAndReport(src, subject, 30.0f, "третий удар 30", max, 20);

        // For example, a maximum of 40 gives a blow of 60.
        final float lethal = max * 1.5f;
        // The lethal blow lands at tick 28, after the three hits at 4, 12 and 20. The verdict
        // reads the result eight ticks later, at 36.
        KenshiCommand.scheduleTask(28, () -> {
            say(src, String.format(Locale.ROOT,
                    "§eудар %.0f — В ПОЛТОРА РАЗА БОЛЬШЕ МАКСИМУМА ЗДОРОВЬЯ§r", lethal));
            subject.m_6469_(subject.m_269291_().m_269264_(), lethal);
        });

        KenshiCommand.scheduleTask(36, () -> {
            // The subject counts as alive only if both checks agree, so a mob that is still in the
            // world but dying fails.
            boolean alive = subject.m_6084_() && !subject.m_21224_();
            float deficit = max - subject.m_21223_();
            // less than half a point missing counts as full
            boolean pinned = alive && deficit < 0.5f;
            LimbHealthData limbs = subject.getLimbs();

            say(src, String.format(Locale.ROOT,
                    "после смертельного по ванили удара: жив %s, HP %.1f/%.1f, конечности %s",
                    alive ? "§aда§r" : "§cНЕТ§r", subject.m_21223_(), max,
                    limbs.isDead() ? "§cмертвы§r" : "§aцелы§r"));

            head(src, "ВЕРДИКТ");
            verdict(src, alive,
                    "удар больше максимума HP НЕ убивает — смерть решают только конечности",
                    alive ? "боец жив, система конечностей осталась единственным арбитром"
                          : "боец умер ванильной смертью с целыми конечностями — корень НЕ починен");
            verdict(src, pinned,
                    "ванильное HP возвращается полностью — оно декорация",
                    pinned ? "возвращено, недостачи нет"
                            : String.format(Locale.ROOT, "недостача %.1f осталась", deficit));
        });
        return 1;
    }

    private static void hitAndReport(CommandSourceStack src, KenshiMobBase m,
                                     float dmg, String label, float predicted, int atTick) {
        KenshiCommand.scheduleTask(atTick, () -> {
            m.m_6469_(m.m_269291_().m_269264_(), dmg);
            float now = m.m_21223_();
            // A reading within one point of the prediction counts as a match.
            boolean match = Math.abs(now - predicted) < 1.0f;
            say(src, String.format(Locale.ROOT,
                    "%s  §7ожидалось§r %.1f  §7факт§r %.1f  %s",
                    label, predicted, now, match ? "§aсовпало" : "§cразошлось"));
        });
    }

    /**
     * Spawns one of the player's fighters next to a fighter of the given
     * faction, prints the numbers the disposition is decided by, and watches
     * whether either of them picks a target on its own.
     */
    private static int scenarioNeutral(CommandContext<CommandSourceStack> ctx, String factionName) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();

        FactionId other;
        // Upper-casing with Locale.ROOT lets the faction name be typed in any case without
        // locale-specific letter mapping.
        try { other = FactionId.valueOf(factionName.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) {
            src.m_81352_(Component.m_237113_("§cнет такой фракции: " + factionName));
            return 0;
        }

        BlockPos base = buildPlatform(level, sp, 7);
        KenshiMobBase mine    = spawnHuman(level, base.m_7918_(-3, 0, 0), FactionId.PLAYER, "МОЙ БОЕЦ");
        KenshiMobBase them    = spawnHuman(level, base.m_7918_( 3, 0, 0), other,            "НЕЙТРАЛ");
        // If either spawn fails, nothing is scheduled.
        if (mine == null || them == null) return 0;

        // The fighter belongs to the calling player, so the owner's reputation applies.
        mine.setOwnerUUID(sp.m_20148_());

        FactionManager fm = FactionManager.get(level);
        head(src, "СТЕНД «КОГО БЬЁТ»  —  мой боец против " + other.displayName());

        say(src, "§7что говорят числа, по которым принимается решение:");
        say(src, "  отношение фракций PLAYER↔" + other.name() + ": §e"
                + fm.getRelation(FactionId.PLAYER, other));
        say(src, "  личная репутация владельца с " + other.name() + ": §e"
                + fm.getPlayerReputation(sp.m_20148_(), other));
        say(src, "  резолвер мой→нейтрал: §e" + DispositionResolver.resolve(mine, them));
        say(src, "  резолвер нейтрал→мой: §e" + DispositionResolver.resolve(them, mine));

        // Report both fighters' current targets at several moments.
        for (int t : new int[]{40, 100, 200, 400}) {
            KenshiCommand.scheduleTask(t, () -> {
                String a = mine.m_5448_() == null ? "никого" : mine.m_5448_().m_7755_().getString();
                String b = them.m_5448_() == null ? "никого" : them.m_5448_().m_7755_().getString();
                say(src, "§e" + t + " тик§r  мой целится в §f" + a + "§r, нейтрал в §f" + b);
            });
        }
        // The verdict looks only at the targets held at tick 420. Targets seen in the earlier
        // reports do not affect it.
        KenshiCommand.scheduleTask(420, () -> {
            boolean peace = mine.m_5448_() == null && them.m_5448_() == null;
            head(src, "ВЕРДИКТ");
            verdict(src, peace,
                    "оба стоят мирно — фракции не воюют",
                    peace ? "мирно" : "драка началась сама, без приказа и без удара");
        });

        return 1;
    }

    /**
     * Runs the given number of random ENEMY_KILLED events between factions,
     * with a cooldown every ten rounds, compares the number of hostile pairs
     * before and after, and then restores the relations from the snapshot.
     */
    private static int scenarioDiplomacy(CommandContext<CommandSourceStack> ctx, int rounds) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        FactionManager fm = FactionManager.get(level);

        // Only ordinary factions take part. NONE, PLAYER and any faction that attacks everything
        // are left out of both the events and the pair counts.
        List<FactionId> real = new ArrayList<>();
        for (FactionId f : FactionId.values())
            if (f != FactionId.NONE && f != FactionId.PLAYER && !f.attacksEverything())
                real.add(f);

        head(src, "ДИПЛОМАТИЯ В УСКОРЕННОМ ТЕМПЕ  —  " + rounds + " раундов, "
                + real.size() + " фракций");

        int hostileBefore = countHostilePairs(fm, real);
        say(src, "враждебных пар до прогона: §e" + hostileBefore + "§r из " + pairCount(real.size()));

        // Snapshot of the relation table, restored after the run.
        int n = real.size();
        // The n×n table is taken before any event so that the restore below can be checked against
        // hostileBefore.
        int[][] before = new int[n][n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                before[i][j] = fm.getRelation(real.get(i), real.get(j));

        RandomSource rng = level.m_213780_();
        int events = 0;
        for (int r = 0; r < rounds; r++) {
            // The list must be non-empty whenever rounds is above zero, since indexing into an
            // empty list fails.
            FactionId a = real.get(rng.m_188503_(real.size()));
            FactionId b = real.get(rng.m_188503_(real.size()));
            // A round that draws the same faction twice sends no event but still counts toward the
            // cooldown, so events can be fewer than rounds.
            if (a != b) {
                fm.applySquadEvent(a, b, SquadEventType.ENEMY_KILLED);
                events++;
            }
            // The cooldown runs whenever r is a multiple of ten, so it also fires right after
            // round 0. For example, 25 rounds give three cooldowns, at r = 0, 10 and 20.
            if (r % 10 == 0) fm.weeklyCooldown();
        }

        int hostileAfter = countHostilePairs(fm, real);
        say(src, "враждебных пар после:      §e" + hostileAfter + "§r  (событий: " + events + ")");

        // Only pairs with i < j are written back, one call per unordered pair. The diagonal and
        // lower half of the snapshot are read but never used here.
        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++)
                fm.setRelation(real.get(i), real.get(j), before[i][j]);

        int restored = countHostilePairs(fm, real);
        say(src, "§7мир возвращён к снимку до прогона: враждебных пар снова " + restored
                + (restored == hostileBefore ? " — совпало"
                        : " §c— НЕ совпало, проверь восстановление"));

        head(src, "ПОВОДЫ ИЗМЕНИТЬ ОТНОШЕНИЯ");
        for (SquadEventType t : SquadEventType.values()) {
            boolean positive = t.getRelationDelta() > 0;
            say(src, String.format(Locale.ROOT, "  %-16s %+d  %s", t.name(), t.getRelationDelta(),
                    positive ? "§aулучшает§r" : "§cухудшает§r"));
        }

        head(src, "ВЕРДИКТ");
        // An unchanged count passes; only growth in hostile pairs fails.
        boolean improved = hostileAfter <= hostileBefore;
        verdict(src, improved,
                "мир способен и мириться, и воевать",
                improved
                    ? "число враждебных пар не выросло"
                    : "враждебных пар стало больше на " + (hostileAfter - hostileBefore)
                        + " и ни одна не вернулась — единственный отправляемый повод ENEMY_KILLED только ухудшает, а остывание не выводит выше -20");
        return 1;
    }

}

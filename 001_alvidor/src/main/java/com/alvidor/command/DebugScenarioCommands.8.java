package com.alvidor.command;
import com.alvidor.combat.amputation.SeveredLimbEntity;
import com.alvidor.combat.limb.LimbDamageHandler;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.mojang.brigadier.context.CommandContext;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.AABB;

final class DebugScenarioCommands {

    /**
     * Шесть бойцов получают режущий или дробящий удар при включённом
     * FORCE_AMPUTATION. Проверяет, что конечность реально ОТОРВАЛАСЬ
     * (появился SeveredLimbEntity) и что боец при этом остался жив.
     */
    private static int scenarioAmputation(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try {
            // A source that is not a player ends the command with result 0 and builds nothing.
            sp = src.m_81375_();
        } catch (Exception e) {
            return 0;
        }
        ServerLevel level = sp.m_284548_();
        BlockPos base = buildPlatform(level, sp, 6);

        head(src, "СТЕНД «ЧАСТОЕ РАСЧЛЕНЕНИЕ»");

        // The flag is static and shared with normal play, so its prior value is kept and restored
        // in finally; an exception mid-stand cannot leave forced amputation on.
        boolean saved = LimbDamageHandler.FORCE_AMPUTATION;
        LimbDamageHandler.FORCE_AMPUTATION = true;

        try {
            int cutLost = 0, bluntLost = 0, killed = 0;
            final int N = 6;
            AABB box = new AABB(base).m_82400_(24);
            // Severed limbs already lying in the 24-block box are counted first and subtracted at
            // the end, so only this run's drops are reported.
            int limbsBefore = level.m_45976_(SeveredLimbEntity.class, box).size();

            for (int i = 0; i < N; i++) {
                // Even indices get the cutting hit and odd ones the blunt hit, so N must stay even
                // for the N / 2 expectations below to hold; with N = 6 that is three of each.
                boolean cut = (i % 2 == 0);
                // Offsets i - N / 2 spread the fighters along x from -3 to 2, two blocks off the
                // platform base.
                KenshiMobBase m = spawnHuman(level, base.m_7918_(i - N / 2, 0, 2),
                        FactionId.DUST_BANDITS,
                        (cut ? "Клинок-" : "Дубина-") + i);
                // A failed spawn is skipped but still counted in N, so the verdicts then report
                // fewer losses than expected.
                if (m == null) continue;

                m.f_21345_.m_262460_(g -> true);

                // Режущий — удар от игрока, дробящий — удар моба.
                DamageSource srcDmg = cut
                        ? level.m_269111_().m_269075_(sp)
                        : level.m_269111_().m_269333_(m);

                m.m_6469_(srcDmg, 8.0f);

                // Считаем по ампутациям, а не по здоровью конечностей.
                boolean lost = false;
                for (LimbType lt : LimbType.values()) {
                    if (lt.isLimb && m.getLimbs().isAmputated(lt)) {
                        lost = true;
                        break;
                    }
                }
                if (lost) {
                    if (cut) cutLost++; else bluntLost++;
                }
                if (!m.m_6084_()) killed++;
            }

            int spawned = level.m_45976_(SeveredLimbEntity.class, box).size() - limbsBefore;

            say(src, "бойцов " + N + ": режущим оторвано " + cutLost + " из " + (N / 2)
                    + ", дробящим " + bluntLost + " из " + (N / 2));
            say(src, "конечностей выпало в мир: " + spawned + ", убито на месте: " + killed);

            head(src, "ВЕРДИКТ");
            verdict(src, cutLost == N / 2,
                    "режущий удар отрывает конечность в этом режиме",
                    cutLost + " из " + (N / 2));
            verdict(src, bluntLost == N / 2,
                    "дробящий тоже отрывает — через переполнение в режущую рану",
                    bluntLost == N / 2 ? "все" : bluntLost + " из " + (N / 2) + " — дубиной ничего не оторвать");
            // This uses >= rather than ==, since each amputation must drop at least one limb, and
            // other drops inside the box only raise the count.
            verdict(src, spawned >= cutLost + bluntLost,
                    "оторванная конечность выпадает в мир",
                    spawned + " штук на " + (cutLost + bluntLost) + " ампутаций");
            verdict(src, killed == 0,
                    "потеря конечности НЕ убивает на месте",
                    killed == 0 ? "все живы" : killed + " умерли — расчленения игрок не увидит");

        } finally {
            LimbDamageHandler.FORCE_AMPUTATION = saved;
            say(src, "§7режим возвращён в исходное состояние: " + (saved ? "вкл" : "выкл"));
        }

        // Затем обычный путь, уже без форсирования.
        checkNaturalAmputation(src, level, base);
        return 1;
    }

    /**
     * Проверяет обычный путь отсечения конечности: до порога она держится,
     * за порогом отсекается, а боец остаётся жив.
     */
    private static void checkNaturalAmputation(CommandSourceStack src, ServerLevel level, BlockPos base) {
        head(src, "ОБЫЧНЫЙ ПУТЬ (режим выключен)");

        KenshiMobBase m = spawnHuman(level, base.m_7918_(0, 0, -3), FactionId.DUST_BANDITS, "Подопытный");
        if (m == null) {
            src.m_81352_(Component.m_237113_("§cне заспавнился"));
            return;
        }
        m.f_21345_.m_262460_(g -> true);

        LimbType lt = LimbType.LEFT_ARM;
        LimbHealthData limbs = m.getLimbs();

        // Доводим руку до порога отсечения минус 2.
        float max = limbs.getMaxHp(lt);
        // Example: hp 20 and threshold 5 give 15. Dealing 13 leaves the arm 2 above the threshold,
        // and the later 4.0 carries it 2 past.
        float toThreshold = limbs.getHp(lt) - limbs.severThreshold(lt);
        limbs.damageLimb(lt, toThreshold - 2.0F, true, 0);
        // The changed data is passed back through setLimbs before isAmputated is read from the mob
        // again.
        m.setLimbs(limbs);

        boolean earlyLoss = m.getLimbs().isAmputated(lt);
        say(src, "рука: запас " + String.format(java.util.Locale.ROOT, "%.0f", max)
                + ", нанесено до порога минус 2 — оторвана: " + yn(earlyLoss));

        verdict(src, !earlyLoss,
                "до порога конечность держится",
                earlyLoss
                        ? "отвалилась РАНЬШЕ порога — руки будут отлетать от царапин"
                        : "держится, как и должна");

        // Добиваем за порог.
        LimbHealthData l2 = m.getLimbs();
        // 4.0 is twice the 2.0 margin left above, so this hit crosses the threshold by the same
        // amount.
        l2.damageLimb(lt, 4.0F, true, 0);
        m.setLimbs(l2);
        boolean lost = m.getLimbs().isAmputated(lt);
        verdict(src, lost,
                "за порогом конечность отсекается",
                lost ? "отсечена"
                        : "не отсеклась даже за порогом — расчленения в обычной игре нет");

        verdict(src, m.m_6084_(),
                "боец пережил потерю руки",
                m.m_6084_() ? "жив" : "умер — потеря конечности не должна убивать сама по себе");
    }

    /**
     * Проверяет удержание марша: без него урон проходит, с ним отменяется,
     * а без подтверждения колонной удержание истекает само.
     */
    private static int scenarioMarching(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try {
            sp = src.m_81375_();
        } catch (Exception e) {
            return 0;
        }
        ServerLevel level = sp.m_284548_();
        BlockPos base = buildPlatform(level, sp, 4);
        KenshiMobBase m = spawnHuman(level, base.m_7918_(0, 0, 0), FactionId.DUST_BANDITS, "КОЛОННА");
        if (m == null) {
            return 0;
        }

        head(src, "СТЕНД «УДЕРЖАНИЕ МАРША»");
        // Damage lands on one of seven zones at random, so only the sum over all zones shows
        // whether a hit landed.
        say(src, "§7мерим по СУММЕ здоровья всех зон: удар выбирает зону случайно из семи,");
        say(src, "§7а ванильное HP у нас декорация и для замера не годится вовсе");

        // mark[0] — здоровье тела на момент предыдущего замера.
        float[] mark = new float[1];

        // Each damage hit is read back five ticks later. The single-element array lets these
        // lambdas share and update the last reading.
        KenshiCommand.scheduleTask(5, () -> {
            mark[0] = bodyHp(m);
            m.m_6469_(m.m_269291_().m_269264_(), 12.0F);
        });

        KenshiCommand.scheduleTask(10, () -> {
            float now = bodyHp(m);
            // The 1.0 margin keeps small health changes from counting as a landed hit.
            boolean hurt = now < mark[0] - 1.0F;
            say(src, String.format(Locale.ROOT,
                    "1) обычный боец: тело %.1f → %.1f (%+.1f)",
                    mark[0], now, now - mark[0]));
            verdict(src, hurt,
                    "ПРЕДУСЛОВИЕ: без марша урон проходит",
                    hurt ? "прошёл" : "НЕ прошёл — стенд мерит не то, дальше смотреть бессмысленно");
            mark[0] = now;
            // Marching is marked once, at this tick, and never renewed, so the later checks see
            // whether it lapses by itself.
            m.markMarching(level.m_46467_());
            say(src, "§7— поставлено удержание марша, колонна его больше НЕ подтверждает —");
        });

        KenshiCommand.scheduleTask(35, () -> m.m_6469_(m.m_269291_().m_269264_(), 12.0F));

        KenshiCommand.scheduleTask(40, () -> {
            float now = bodyHp(m);
            boolean blocked = now >= mark[0] - 1.0F;
            say(src, String.format(Locale.ROOT,
                    "2) в марше: тело %.1f → %.1f (%+.1f), marching %s",
                    mark[0], now, now - mark[0], yn(m.marching)));
            verdict(src, blocked,
                    "ПРЕДУСЛОВИЕ: удержание марша реально защищает",
                    blocked ? "урон отменён" : "урон прошёл — значит и защищать было нечему");
            mark[0] = now;
        });

        // This check comes 80 ticks after the hit at 35; the last hit is dealt only after marching
        // is read.
        KenshiCommand.scheduleTask(115, () -> {
            boolean expired = !m.marching;
            say(src, "3) через 80 тиков без подтверждения: marching " + yn(m.marching));
            verdict(src, expired,
                    "удержание истекло само — колонна перестала подтверждать",
                    expired ? "истекло" : "боец остался неуязвим навсегда");
            m.m_6469_(m.m_269291_().m_269264_(), 12.0F);
        });

        KenshiCommand.scheduleTask(125, () -> {
            float now = bodyHp(m);
            boolean hurt = now < mark[0] - 1.0F;
            say(src, String.format(Locale.ROOT,
                    "4) после истечения: тело %.1f → %.1f (%+.1f)",
                    mark[0], now, now - mark[0]));
            head(src, "ВЕРДИКТ");
            verdict(src, hurt,
                    "боец снова уязвим — брошенная колонна не оставляет бессмертных",
                    hurt ? "урон снова проходит" : "урон по-прежнему отменяется");
        });
        return 1;
    }

}

/*
 * Records one player's fight against a row of bandit mobs to a per-tick CSV table and a text log
 * of events, then writes both to disk. start spawns the foes, saves and replaces the player's gear
 * and skills, and stores the session in the static cur. onTick samples the fight at the end of
 * every server tick. It logs changes by comparing this tick's state with flags kept from the last
 * tick, and it appends one table row. finish is reached from onTick, the death and logout
 * handlers, or a new start. It clears cur, writes the files, stops the probes, and gives the saved
 * gear and skills back.
 */
package com.alvidor.diag;

import com.alvidor.AlviDor;
import com.alvidor.admin.PlayerArchive;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.DodgeRoll;
import com.alvidor.combat.Stamina;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.combat.swing.SwingRegistry;
import com.alvidor.combat.swing.WeaponLength;
import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.mob.combat.MeleeFightGoal;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.PlayerSkillState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Запись боя «игрок против группы бандитов» в файлы для разбора.
 *
 * <ul>
 *   <li>Файл {@code *_ticks.csv}: каждый тик одна строка - позиция игрока, ход относительно
 *       ближайшего врага, расстояние до него, сколько врагов ближе четырёх блоков и сколько
 *       из них сбоку/сзади, угол взгляда мимо ближайшего, фаза и сторона замаха, блок,
 *       кувырок, выносливость, кровь, сколько врагов машут и сколько в досягаемости.</li>
 *   <li>Файл {@code *_events.txt}: события словами и итог боя.</li>
 * </ul>
 *
 * <p>Файлы кладутся в каталог {@code logs/kenshi_duel/}. Бой кончается, когда упал игрок
 * или все бандиты, через 10 минут или по {@code /kenshi test duel stop}.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DuelRecorder {

    /**
     * Level given to every skill of every bandit and of the player, so neither side starts with a
     * skill edge.
     */
    public static final int SKILL = 40;

    /**
     * The only running fight, or null when no fight is being recorded. Every entry point checks it
     * before doing anything.
     */
    private static Session cur;

    private DuelRecorder() {}

    /** Один бой. Все счётчики тикового потока, финальный итог строится по ним. */
    private static final class Session {
        /**
         * n is fixed from foes.size() when the session is made. Every per-foe array below is
         * indexed the same way as foes, and events number foes as index plus one.
         */
        final ServerPlayer p;
        final List<KenshiMobBase> foes;
        final int n;
        final long start;

        /**
         * Filled by start and written back by finish. The skill map holds the player's levels as
         * they were before they were raised to SKILL.
         */
        final EnumMap<EquipmentSlot, ItemStack> savedGear = new EnumMap<>(EquipmentSlot.class);
        final EnumMap<KenshiSkill, Integer> savedSkills = new EnumMap<>(KenshiSkill.class);

        final StringBuilder csv = new StringBuilder();
        final StringBuilder events = new StringBuilder();

        /**
         * Flags from the previous tick. onTick compares the current state against them so that a
         * swing, block or roll is counted once when it begins rather than on every tick it lasts.
         */
        boolean charging, busy, blocking, rolling, down;
        int chargeStart, swingStart;

        /**
         * These hold how many probe hits and blocks were already turned into events for each foe.
         * The probe totals only grow, so any gap above these values is new hits.
         */
        final int[] foeHitCount;        // по каждому бандиту: сколько ударов уже записано
        final int[] foeBlockedCount;
        final boolean[] foeBusy;
        final boolean[] foeDown;
        /**
         * True while that foe was in reach during a charge on the last tick. A foe counts as a new
         * entry only after it has left reach or the charge has ended.
         */
        final boolean[] foeInReachUnderCharge;   // входил в дистанцию, пока держишь заряд

        // итоги
        int hitsOnPlayer, blockedByPlayer;       // они по тебе / ты в блок
        /**
         * The player and npc totals are bumped together with the per-tick counters and are printed
         * in the summary.
         */
        int playerSwings, playerReleases, playerHits, playerHitsBlocked;
        int npcSwings, npcHits, npcHitsBlocked;
        int rolls, blocksRaised, npcDowns;
        // доли времени
        int ticksSprint, ticksWalkAway, ticksWalkTo, ticksStrafe, ticksStill, ticksChargingAway,
            ticksCharging, ticksBlocking;
        // заряд
        int entriesUnderCharge;
        /**
         * Hits on the player where the attacker was more than about 70 degrees off the look
         * direction at the moment the hit was recorded.
         */
        int hitsFromBehind;                       // по тебе сзади/сбоку
        /**
         * A player hit counts as free when more than 20 ticks (one second) have passed since the
         * last recorded hit on the player.
         */
        int freeHits;                             // твои попадания, когда по тебе не попадали больше секунды
        int releasesTotal;
        /**
         * Sums of the distance to the nearest foe and of the charge length in ticks, taken at each
         * release. The summary divides them by releasesTotal.
         */
        double releaseDistSum, holdSum;
        final List<Integer> playerHitTicks = new ArrayList<>();
        final List<Integer> npcHitTicks = new ArrayList<>();
        int lastPlayerHitTick = -1000;
        /**
         * NaN marks that no position has been seen yet, so the first tick counts as zero movement.
         */
        double prevX = Double.NaN, prevZ;

        // для разбора промахов: сколько твоих ударов было на старте замаха и как близко
        // были враги (любой и спереди), пока замах шёл
        int swingHitsAtStart;
        /**
         * MAX_VALUE means no foe has been sampled during the current swing. Such a swing falls
         * through to a far miss.
         */
        double swingMinFront = Double.MAX_VALUE;
        double swingMinAny = Double.MAX_VALUE;

        /**
         * Each finished swing that changed neither hit counter lands in exactly one of these three
         * buckets.
         */
        int missFar;        // промах: никого в досягаемости
        int missNearFront;  // промах, хотя враг был спереди в досягаемости
        int missNearSide;

        /**
         * The per-foe arrays get their size from the list passed in, so the list must not change
         * size during the session.
         */
        Session(ServerPlayer p, List<KenshiMobBase> foes, long start) {
            this.p = p; this.foes = foes; this.n = foes.size(); this.start = start;
            foeHitCount = new int[n];
            foeBlockedCount = new int[n];
            foeBusy = new boolean[n];
            foeDown = new boolean[n];
            foeInReachUnderCharge = new boolean[n];
        }
    }

    /**
     * True while a fight is being recorded.
     */
    public static boolean active() { return cur != null; }

    /**
     * Ставит n бандитов перед игроком, уравнивает навыки и оружие и начинает запись.
     */
    public static Component start(ServerPlayer p, int n) {
        // A fight that is already running is closed first, so its gear and skills are restored
        // before the new fight saves them again.
        if (cur != null) finish("новый бой");
        ServerLevel level = p.m_284548_();

        // The random source is seeded with a constant, and the one stack it yields arms every
        // bandit and the player.
        ItemStack blade = KenshiCommand.factionMeleeWeapon(FactionId.DUST_BANDITS, new Random(3L));

        // строим строй: перед лицом, в четырнадцати блоках, в ряд через 2 блока
        List<KenshiMobBase> foes = new ArrayList<>();
        // Builds a horizontal direction from the player's yaw and a sideways vector at right
        // angles to it, (-z, 0, x). Foes are spaced along the sideways vector.
        Vec3 look = Vec3.m_82498_(0f, p.m_146908_());
        Vec3 side = new Vec3(-look.f_82481_, 0, look.f_82479_);
        // Offsets are centred on the line of sight. With n=3, (i-1)*2 gives -2, 0 and 2 blocks.
        // With n=4, (i-1.5)*2 gives -3, -1, 1 and 3.
        for (int i = 0; i < n; i++) {
            Vec3 at = p.m_20182_()
                    .m_82549_(look.m_82490_(14.0))
                    .m_82549_(side.m_82490_((i - (n - 1) / 2.0) * 2.0));
            // Each foe's height is taken from the heightmap at that column, so the foe stands on
            // the surface and not at the player's height.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82481_));
            KenshiMobBase m = (KenshiMobBase) KenshiEntities.HUMAN.get().m_20615_(level);
            // The yaw is turned 180 degrees so each spawned foe faces back toward the player.
            m.m_7678_(at.f_82479_, y, at.f_82481_, p.m_146908_() + 180f, 0f);
            m.m_6518_(level, level.m_6436_(m.m_20183_()),
                    MobSpawnType.COMMAND, null, null);
            level.m_7967_(m);
            m.setFactionId(FactionId.DUST_BANDITS);
            // всем бандитам одинаковые навыки и только клинок
            for (KenshiSkill sk : KenshiSkill.values()) m.setSkillLevel(sk, SKILL);
            // Every slot is emptied first and the blade is put in after, so bandits wear no armour
            // whatever their spawn setup gave them.
            for (EquipmentSlot s : EquipmentSlot.values()) m.m_8061_(s, ItemStack.f_41583_);
            m.m_8061_(EquipmentSlot.MAINHAND, blade.m_41777_());
            m.m_21530_();
            m.m_6710_(p);
            foes.add(m);
        }

        // The world time at start is the zero for every tick number t written later.
        Session s = new Session(p, foes, level.m_46467_());

        // снаряжение игрока сохраняем и снимаем, в руку - тот же клинок
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            s.savedGear.put(slot, p.m_6844_(slot).m_41777_());
            p.m_8061_(slot, ItemStack.f_41583_);
        }
        p.m_8061_(EquipmentSlot.MAINHAND, blade.m_41777_());

        // навыки игрока на уровне бандитов
        for (KenshiSkill sk : KenshiSkill.values()) {
            s.savedSkills.put(sk, PlayerSkillState.getLevel(p, sk));
            PlayerSkillState.setLevel(p, sk, SKILL);
        }
        PlayerArchive.heal(p);
        Stamina.refill(p);

        // счётчики попаданий и блоков по игроку и бандитам
        SwingProbe.watch(p);
        for (KenshiMobBase m : foes) SwingProbe.watch(m);

        // заголовок таблицы
        s.csv.append("t;x;z;ход;к_врагу_бл/т;вбок_бл/т;до_врага;врагов_в4;взгляд_мимо_град;"
                + "замах;сторона;блок;кувырок;выносл;кровь;врагов_машут;врагов_в_досяг;врагов_сзади\n");
        // The session becomes visible to onTick and to the handlers only here, after setup is
        // complete.
        cur = s;
        String race = String.valueOf(KenshiCharacter.raceOf(p));
        ev(s, "СТАРТ: против " + n + ", навыки " + SKILL + " у всех, оружие " + blade.m_41786_().getString()
                + " (досягаемость " + String.format(Locale.ROOT, "%.2f", WeaponLength.reach(p, blade))
                + "), без брони; раса игрока " + race + ", бандиты - люди");

        return Component.m_237113_("Бой: против " + n + ". Навыки " + SKILL + " у всех, одинаковое оружие,"
                + " без брони. Запись идёт. Конец - когда упадёшь ты или все они;"
                + " досрочно: /kenshi test duel stop");
    }

    /** Тиковая запись. */
    public static void onTick(TickEvent.ServerTickEvent e) {
        // Samples once per tick, in the END phase only, so counts and time shares match ticks one
        // to one.
        if (e.phase != TickEvent.Phase.END) return;
        Session s = cur;
        if (s == null) return;
        ServerPlayer p = s.p;

        // досрочные случаи
        if (p.m_213877_()) { finish("игрок вышел из мира"); return; }
        if (!p.m_6084_()) { finish("игрок погиб"); return; }

        ServerLevel level = p.m_284548_();
        // Ticks since the fight began. Event times divide it by 20 to get seconds.
        int t = (int) (level.m_46467_() - s.start);

        SwingRegistry reg = SwingRegistry.get(level);

        // --- состояние строя за тик
        KenshiMobBase near = null;
        double nd = Double.MAX_VALUE;
        int within4 = 0, foesSwinging = 0, foesInReach = 0, foesBehind = 0, alive = 0;
        double myReach = WeaponLength.reach(p, p.m_21205_());
        Vec3 look = Vec3.m_82498_(0f, p.m_6080_());

        boolean charging = reg.isCharging(p);

        for (int i = 0; i < s.n; i++) {
            KenshiMobBase m = s.foes.get(i);
            // A dead or downed foe is logged once, on the tick its flag first flips. After that it
            // is skipped, so alive only counts foes still fighting.
            boolean out = !m.m_6084_() || m.isDown();
            if (out && !s.foeDown[i]) {
                s.foeDown[i] = true;
                s.npcDowns++;
                ev(s, t, "БАНДИТ " + (i + 1) + " УПАЛ (" + s.npcDowns + " из " + s.n + ")");
            }
            if (out) continue;
            alive++;
            // A foe whose target is gone is aimed at the player again, so the group keeps pressing
            // the fight.
            if (m.m_5448_() == null) m.m_6710_(p);   // возвращаем цель на игрока

            double dx = m.m_20185_() - p.m_20185_(), dz = m.m_20189_() - p.m_20189_();
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d < nd) { nd = d; near = m; }
            if (d < 4.0) within4++;
            // Distance is measured flat. The foe counts as behind or to the side when the cosine
            // between the look direction and the direction to the foe is below 0.34, about 70
            // degrees. A foe almost on top of the player (d of 0.001 or less) never counts.
            boolean behind = d > 0.001 && (look.f_82479_ * dx + look.f_82481_ * dz) / d < 0.34;
            if (d < 4.0 && behind) foesBehind++;

            // ===== кто замахнулся, важно по ПЕРЕХОДУ, иначе насчитает каждый тик
            boolean busy = reg.isBusy(m);
            if (busy) foesSwinging++;
            // Only the change from idle to busy counts as a new swing. The flag stored below keeps
            // a long swing from being counted on every tick.
            if (busy && !s.foeBusy[i]) {
                s.npcSwings++;
                ev(s, t, "бандит " + (i + 1) + " замахнулся, до тебя " + f(d)
                        + (behind ? " (сбоку/сзади)" : ""));
            }
            s.foeBusy[i] = busy;

            // пока ты замахиваешься без заряда, запоминаем ближайшего врага вообще и спереди
            if (busy(s) && !charging) {
                s.swingMinAny = Math.min(s.swingMinAny, d);
                if (!behind && d > 0.001 && (look.f_82479_ * dx + look.f_82481_ * dz) / d > 0.5)
                    s.swingMinFront = Math.min(s.swingMinFront, d);
            }

            // ===== вошёл ли в досягаемость, пока ты держишь заряд
            boolean inReach = d <= myReach;
            if (inReach) foesInReach++;
            // myReach comes from the weapon in the player's main hand on this tick.
            if (inReach && charging && !s.foeInReachUnderCharge[i]) {
                s.entriesUnderCharge++;
                ev(s, t, "бандит " + (i + 1) + " вошёл в твою досягаемость, пока ты держишь заряд");
            }
            s.foeInReachUnderCharge[i] = inReach && charging;

            // ===== твои удары по этому: читаем счётчики пробивов и блоков
            int landed = SwingProbe.count(m);
            int stopped = SwingProbe.blocked(m);
            // Loops instead of comparing once, so several hits recorded in one tick each become
            // their own event and count.
            while (s.foeHitCount[i] < landed) {
                s.foeHitCount[i]++;
                s.playerHits++;
                s.playerHitTicks.add(t);
                // Uses the tick of the last recorded hit on the player, or -1000 before any. A hit
                // early in the fight therefore always counts as free.
                int gap = t - lastHitOnPlayer(s);
                if (gap > 20) s.freeHits++;   // по тебе не попадали больше секунды
                ev(s, t, "ТЫ ПОПАЛ по бандиту " + (i + 1) + " (до него " + f(d) + ")");
            }
            while (s.foeBlockedCount[i] < stopped) {
                s.foeBlockedCount[i]++;
                s.playerHitsBlocked++;
                ev(s, t, "бандит " + (i + 1) + " принял твой удар в блок");
            }
        }

        // --- удары бандитов по тебе
        int onMe = SwingProbe.count(p);
        int blockedByMe = SwingProbe.blocked(p);
        // The player's own probe totals are caught up the same way as each foe's. The side of each
        // hit is judged from the attacker's position on the tick the hit is seen.
        while (s.hitsOnPlayer < onMe) {
            s.hitsOnPlayer++;
            s.npcHits++;
            s.npcHitTicks.add(t);
            LivingEntity by = p.m_21188_();
            boolean behind = by != null && isBehind(p, by);
            if (behind) s.hitsFromBehind++;
            ev(s, t, "ПО ТЕБЕ ПОПАЛ " + (by == null ? "?" : by.m_7755_().getString())
                    + (behind ? " сбоку/сзади" : " спереди") + ", кровь " + f(blood(p)));
        }
        while (s.blockedByPlayer < blockedByMe) {
            s.blockedByPlayer++;
            s.npcHitsBlocked++;
            ev(s, t, "ты принял удар в блок");
        }

        // ===== завершённый ТВОЙ замах, в котором ты ни по кому не попал
        boolean busy = reg.isBusy(p);
        // A swing ends on the change from busy to idle. If both hit counters still equal their
        // value at swing start, the swing missed. It is then sorted by the closest foe seen during
        // the swing: in front and in reach, in reach only at the side, or nothing in reach.
        if (!busy && s.busy && (s.playerHits + s.playerHitsBlocked) == s.swingHitsAtStart) {
            if (s.swingMinFront <= myReach) {
                s.missNearFront++;
                ev(s, t, "ПРОМАХ, хотя враг был перед тобой в " + f(s.swingMinFront)
                        + " (в досягаемости) - клинок не засчитал");
            } else if (s.swingMinAny <= myReach) {
                s.missNearSide++;
                ev(s, t, "промах: враг в досягаемости только сбоку/сзади ("
                        + f(s.swingMinAny) + ")");
            } else {
                s.missFar++;
                // Capped at 99 so a swing in which no foe was sampled prints 99.00 and not the
                // MAX_VALUE sentinel.
                ev(s, t, "промах: ближе " + f(Math.min(s.swingMinAny, 99.0)) + " никого не было (далеко)");
            }
        }
        // Resets the state for each swing when a new one begins. This runs after the miss check
        // above, which still needs the last swing's values, and before s.busy is updated below.
        if (busy && !s.busy) {
            s.swingHitsAtStart = s.playerHits + s.playerHitsBlocked;
            s.swingMinFront = Double.MAX_VALUE;
            s.swingMinAny = Double.MAX_VALUE;
        }

        // ===== начало замаха и отпуск заряда
        if (busy && !s.busy) {
            s.playerSwings++;
            s.swingStart = t;
            ev(s, t, "ты начал замах " + reg.incomingDir(p) + (charging ? " (держишь заряд)" : "")
                    + ", до врага " + f(nd));
        }
        if (charging && !s.charging) s.chargeStart = t;
        // A release counts only when the charge ends while the swing is still running. A charge
        // that ends along with the swing is not counted.
        if (!charging && s.charging && busy) {
            s.releasesTotal++;
            s.releaseDistSum += nd;
            s.holdSum += (t - s.chargeStart);
            ev(s, t, "ты отпустил заряд через " + (t - s.chargeStart) + " тиков, до врага " + f(nd)
                    + (nd <= myReach ? " (в досягаемости)" : " (ДАЛЬШЕ досягаемости)"));
        }
        // Stores this tick's states for the next tick's change checks. This must come after every
        // comparison above has read the old values.
        s.charging = charging;
        s.busy = busy;

        boolean blocking = BlockDefence.isBlocking(p);
        if (blocking && !s.blocking) {
            s.blocksRaised++;
            ev(s, t, "ты поднял блок (" + BlockDefence.guardOf(p) + "), до врага " + f(nd));
        }
        if (!blocking && s.blocking) ev(s, t, "ты опустил блок");
        s.blocking = blocking;

        // A roll is taken to be under way for as long as DodgeRoll reports the player as
        // invulnerable.
        boolean rolling = DodgeRoll.invulnerable(p);
        if (rolling && !s.rolling) { s.rolls++; ev(s, t, "ты сделал кувырок, до врага " + f(nd)); }
        s.rolling = rolling;

        // ===== ход за тик относительно ближайшего врага
        Vec3 v = Double.isNaN(s.prevX) ? Vec3.f_82478_ : new Vec3(p.m_20185_() - s.prevX, 0,
                p.m_20189_() - s.prevZ);
        s.prevX = p.m_20185_(); s.prevZ = p.m_20189_();
        double toward = 0, lateral = 0, offAim = 0;
        // toward is the move projected onto the direction to the nearest foe. lateral is the size
        // of the part of the move at right angles to it. Example: move (0.1, 0) with the foe at
        // dx=3, dz=4, so d=5, gives toward 0.06 and lateral 0.08. A walking player in that case is
        // logged as moving sideways.
        if (near != null) {
            double dx = near.m_20185_() - p.m_20185_(), dz = near.m_20189_() - p.m_20189_();
            double d = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            toward = (v.f_82479_ * dx + v.f_82481_ * dz) / d;
            lateral = Math.abs((v.f_82479_ * -dz + v.f_82481_ * dx) / d);
            // The cosine is clamped to [-1, 1] before acos, so rounding just past 1 cannot give
            // NaN.
            offAim = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, (look.f_82479_ * dx + look.f_82481_ * dz) / d))));
        }
        double speed = v.m_82553_();
        String mode;
        // Below 0.03 blocks per tick counts as standing. Sprinting is split into away, toward or
        // sideways using a band of plus or minus 0.05. Walking is split by whichever part of the
        // move is larger.
        if (speed < 0.03) { mode = "стоит"; s.ticksStill++; }
        else if (p.m_20142_()) {
            mode = toward < -0.05 ? "бег_прочь" : toward > 0.05 ? "бег_к" : "бег_вбок";
            s.ticksSprint++;
        } else if (lateral > Math.abs(toward)) { mode = "вбок"; s.ticksStrafe++; }
        else if (toward < 0) { mode = "назад"; s.ticksWalkAway++; }
        else { mode = "к_врагу"; s.ticksWalkTo++; }
        if (charging) s.ticksCharging++;
        if (charging && toward < -0.05) s.ticksChargingAway++;
        if (blocking) s.ticksBlocking++;

        // The swing phase is judged only while busy. Charging wins first, then a non-negative
        // count of ticks until impact means the blow is still coming, and anything else is the
        // recovery.
        String phase = !busy ? "-" : charging ? "заряд" : reg.ticksUntilHit(p) >= 0 ? "удар" : "возврат";

        // One row per tick. The nearest-foe distance is "-" once every foe is out.
        s.csv.append(t).append(';').append(f(p.m_20185_())).append(';').append(f(p.m_20189_())).append(';')
                .append(mode).append(';').append(f(toward)).append(';').append(f(lateral)).append(';')
                .append(near == null ? "-" : f(nd)).append(';').append(within4).append(';')
                .append(Math.round(offAim)).append(';').append(phase).append(';')
                .append(busy ? String.valueOf(reg.incomingDir(p)) : "-").append(';')
                .append(blocking ? BlockDefence.guardOf(p) : "-").append(';')
                .append(rolling ? "да" : "-").append(';')
                .append(Math.round(Stamina.get(p))).append(';').append(Math.round(blood(p))).append(';')
                .append(foesSwinging).append(';').append(foesInReach).append(';').append(foesBehind).append('\n');

        // ===== исход
        boolean pDown = BodyRules.isDown(p);
        if (pDown && !s.down) { ev(s, t, "ТЫ УПАЛ"); }
        s.down = pDown;
        if (pDown) { finish("ты упал"); return; }
        if (alive == 0) { finish("все бандиты лежат"); return; }
        // The time limit is checked last, so a fall or the last bandit going down on the same tick
        // gives the more specific reason.
        if (t > 12000) { finish("10 минут"); return; } // 12000 тиков = 10 минут
    }

    /**
     * The player's death or logout closes the fight at once, so the gear goes back onto the player
     * before death drops it or the logout saves the player's data.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        // Compared by identity with the session player. Deaths of the bandits do not end the fight
        // here; onTick counts them.
        if (cur != null && e.getEntity() == cur.p) finish("игрок погиб");
    }

    /**
     * Any other player logging out leaves the fight running.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (cur != null && e.getEntity() == cur.p) finish("игрок вышел из мира");
    }

    private static boolean busy(Session s) { return s.busy; }

    /**
     * Returns the tick of the most recent recorded hit on the player, or -1000 when there has been
     * none.
     */
    private static int lastHitOnPlayer(Session s) {
        return s.npcHitTicks.isEmpty() ? -1000 : s.npcHitTicks.get(s.npcHitTicks.size() - 1);
    }

    /**
     * Uses the same 0.34 cosine test as the per-tick loop. It is measured from the attacker's
     * position on the tick the hit is seen.
     */
    private static boolean isBehind(ServerPlayer p, Entity by) {
        Vec3 look = Vec3.m_82498_(0f, p.m_6080_());
        double dx = by.m_20185_() - p.m_20185_(), dz = by.m_20189_() - p.m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        return d > 0.001 && (look.f_82479_ * dx + look.f_82481_ * dz) / d < 0.34;
    }

    /** Закрывает бой, пишет файлы и возвращает состояние игроку. */
    public static void finish(String why) {
        Session s = cur;
        if (s == null) return;
        // cur is cleared before any other work. A second call, such as a death handler fired while
        // finish runs, therefore returns at once instead of restoring gear twice.
        cur = null;
        ServerPlayer p = s.p;
        int t = (int) (p.m_284548_().m_46467_() - s.start);
        ev(s, t, "КОНЕЦ: " + why);

        // The summary is built from the counters before cleanup. The same text is put at the end
        // of the event log and sent to the player.
        String sum = summary(s, t, why);
        s.events.append('\n').append(sum).append('\n');
        for (KenshiMobBase m : s.foes) {
            // Each foe's state is read from the first MeleeFightGoal among its goals, or "-" if it
            // has none. This happens before the foes are handled in the cleanup loop.
            String st = m.f_21345_.m_148105_().stream()
                    .map(w -> w.m_26015_()).filter(g -> g instanceof MeleeFightGoal)
                    .map(g -> ((MeleeFightGoal) g).debugState()).findFirst().orElse("-");
            s.events.append("бандит ").append(m.m_7755_().getString()).append(": ").append(st).append('\n');
        }

        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        try {
            Path dir = p.f_8924_.m_6237_().toPath().resolve("logs").resolve("kenshi_duel");
            Files.createDirectories(dir);
            // Files are named after the local start of writing and the fight size, for example
            // "<stamp>_3v1_ticks.csv" for three foes.
            String base = stamp + "_" + s.n + "v1";
            Files.writeString(dir.resolve(base + "_ticks.csv"), s.csv, StandardCharsets.UTF_8);
            Files.writeString(dir.resolve(base + "_events.txt"), s.events, StandardCharsets.UTF_8);
            AlviDor.LOGGER.warn("[duel] записано: {}", dir.resolve(base + "_events.txt"));
        } catch (IOException e) {
            AlviDor.LOGGER.warn("[duel] не записать файлы боя: {}", e.toString());
        }

        SwingProbe.stop(p);
        for (KenshiMobBase m : s.foes) { SwingProbe.stop(m); m.m_146870_(); }

        // снаряжение и навыки обратно
        for (Map.Entry<EquipmentSlot, ItemStack> en : s.savedGear.entrySet()) p.m_8061_(en.getKey(), en.getValue());
        for (Map.Entry<KenshiSkill, Integer> en : s.savedSkills.entrySet()) PlayerSkillState.setLevel(p, en.getKey(), en.getValue());
        // A dying player is not healed: the server takes no respawn from a player with health left.
        if (p.m_6084_()) PlayerArchive.heal(p);

        // The same summary text goes into the event file, so what the player reads matches the
        // record.
        p.m_213846_(Component.m_237113_(sum));
    }

    /**
     * Итог боя одной строкой для чата и файла событий.
     */
    private static String summary(Session s, int t, String why) {
        // Twenty ticks per second, so t=600 gives 30.0 seconds.
        double sec = t / 20.0;
        return String.format(Locale.ROOT,
                "ИТОГ (%s): против %d, %.1f с. Бандитов упало %d из %d. "
                + "Твои замахи %d, попал %d (%d в блок), «бесплатно» (по тебе не били 1 с до) %d. "
                + "Их замахи %d, попали %d (%d в твой блок), из них сбоку/сзади %d. "
                + "Заряд: отпустил %d раз, держал в среднем %.0f тиков, отпускал в среднем в %.2f бл.; "
                + "бандиты вошли под твой заряд %d раз. "
                + "Промахи: далеко %d, враг в досягаемости только сбоку %d, ВРАГ ПЕРЕД ТОБОЙ В ДОСЯГАЕМОСТИ, НО НЕ ЗАСЧИТАНО %d. "
                + "Блок поднимал %d раз (%.0f%% времени), кувырков %d. "
                + "Ход: стоял %.0f%%, шагом к врагу %.0f%%, шагом назад %.0f%%, вбок %.0f%%, бегом %.0f%%; "
                + "держал заряд %.0f%% времени, из него отходя %.0f%%.",
                why, s.n, sec, s.npcDowns, s.n,
                s.playerSwings, s.playerHits, s.playerHitsBlocked, s.freeHits,
                s.npcSwings, s.npcHits, s.npcHitsBlocked, s.hitsFromBehind,
                s.releasesTotal, s.releasesTotal == 0 ? 0.0 : s.holdSum / s.releasesTotal,
                s.releasesTotal == 0 ? 0.0 : s.releaseDistSum / s.releasesTotal,
                s.entriesUnderCharge,
                s.missFar, s.missNearSide, s.missNearFront,
                s.blocksRaised, pct(s.ticksBlocking, t), s.rolls,
                pct(s.ticksStill, t), pct(s.ticksWalkTo, t), pct(s.ticksWalkAway, t),
                pct(s.ticksStrafe, t), pct(s.ticksSprint, t),
                pct(s.ticksCharging, t), s.ticksCharging == 0 ? 0.0 : 100.0 * s.ticksChargingAway / s.ticksCharging);
    }

    /**
     * Returns 0 for a zero or negative tick count. This avoids dividing by zero when a fight ends
     * on its first tick.
     */
    private static double pct(int part, int all) { return all <= 0 ? 0 : 100.0 * part / all; }

    /**
     * Writes a line with no time stamp. It is used for the opening line of the log.
     */
    private static void ev(Session s, String line) { s.events.append(line).append('\n'); }

    /**
     * Prefixes the fight time in seconds with two decimals, so t=45 shows as "  2.25 с".
     */
    private static void ev(Session s, int t, String line) {
        s.events.append(String.format(Locale.ROOT, "%6.2f с  ", t / 20.0)).append(line).append('\n');
    }

    /**
     * Uses Locale.ROOT so decimals always use a dot and do not clash with the ';' column
     * separator.
     */
    private static String f(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    /**
     * Returns 0 when the entity has no character data or no limb data. The table then reads 0 and
     * not an error.
     */
    private static float blood(LivingEntity e) {
        LimbHealthData limbs = KenshiCharacter.of(e) == null ? null
                : KenshiCharacter.of(e).limbs();
        return limbs == null ? 0 : limbs.getBlood();
    }
}

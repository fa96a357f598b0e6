package com.alvidor.mob.combat;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.HuntMemory;
import com.alvidor.mob.Near;
import com.alvidor.mob.overmind.BattleOvermind;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameRules;

/**
 * Выбор цели моба по рангам: угроза хозяину (0), обидчик моба (1), затем источники
 * {@link Targeting.Source} по возрастанию ранга; цель, выставленная извне, получает ранг 3.
 *
 * <p>Скан идет раз в {@link #SCAN_EVERY} тиков, а после пустых обходов часть сканов пропускается.
 */
public class TargetPickGoal extends Goal {
    /** Ранг цели, выставленной извне. */
    private static final int EXTERNAL_RANK = 3;

    /** Угроза хозяину. */
    private static final int OWNER_RANK = 0;
    /** Обидчик моба. */
    private static final int HURT_RANK = 1;

    /** Сколько проверок подряд цель может оставаться вне видимости. */
    private static final int UNSEEN_MEMORY = 30;
    /** Период скана, тиков. */
    private static final int SCAN_EVERY = 10;
    /** Предел пропускаемых сканов после пустых обходов. */
    private static final int IDLE_STEPS = 4;

    /** Дальность поиска монстров для моба без лука и арбалета. */
    private static final double MELEE_SEARCH = 24.0D;

    private final KenshiMobBase mob;

    /** Источники скана по возрастанию ранга. */
    private final List<Targeting.Source> scans = new ArrayList<>();

    /** Условие ответа обидчику; null — не отвечаем. */
    @Nullable
    private Predicate<KenshiMobBase> hurtGate;

    /** Защищать хозяина. */
    private boolean ownerDefence;

    /** Буфер соседей для поиска. */
    private final List<LivingEntity> near = new ArrayList<>();

    /** Ранг текущей цели. */
    private int rank = EXTERNAL_RANK;

    /** Цель, взятая нами последней. */
    @Nullable
    private LivingEntity held;

    /** Метка последнего обработанного удара по мобу. */
    private int hurtStamp;
    /** Проверок подряд без видимости цели. */
    private int unseen;

    private int scanCd;
    /** Сколько сканов еще пропустить. */
    private int idleSkip;
    /** Пустых обходов подряд, не больше {@link #IDLE_STEPS}. */
    private int emptyStreak;

    public TargetPickGoal(KenshiMobBase mob) {
        this.mob = mob;
        // Ids give a start of 0..9. At 0 or below, the first scanNow() already scans, because it
        // decrements before testing.
        scanCd = mob.m_19879_() % SCAN_EVERY; // разносим сканы мобов по тикам
        this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    /** Добавляет источник, сохраняя порядок по рангу. */
    public TargetPickGoal scan(Targeting.Source source) {
        int i = 0;
        while (i < scans.size() && scans.get(i).rank() <= source.rank()) i++;
        scans.add(i, source);
        return this;
    }

    /** Отвечать обидчику, если {@code gate} пропускает. */
    public TargetPickGoal retaliate(Predicate<KenshiMobBase> gate) {
        this.hurtGate = gate;
        return this;
    }

    /** Защищать хозяина — высший ранг. */
    public TargetPickGoal defendOwner() {
        this.ownerDefence = true;
        return this;
    }

    /** Без скана: остаются только ответные цели. */
    public void onlyRetaliate() {
        scans.clear();
    }

    /** Находит эту цель среди целей селектора. */
    @Nullable
    public static TargetPickGoal of(KenshiMobBase mob, GoalSelector targets) {
        for (WrappedGoal wrapped : targets.m_148105_()) {
            // Only the first TargetPickGoal in the selector is returned.
            if (wrapped.m_26015_() instanceof TargetPickGoal goal) return goal;
        }
        return null;
    }

    @Override
    public boolean m_8036_() {
        // While the overmind is on and counts the mob out of the fight, no target is picked, not
        // even an external one.
        if (BattleOvermind.ON && mob.overmind.outOfFight(mob.m_9236_().m_46467_())) return false;
        // цель уже выставлена извне — держим ее
        LivingEntity current = mob.m_5448_();
        if (current != null && current.m_6084_()) {
            // An external target is tagged rank 3 on every check, so owner threats and hits can
            // still override it in m_8037_().
            take(current, EXTERNAL_RANK);
            return valid(current);
        }
        // Hits and owner threats are checked before the scan timer, so idle skips never delay
        // them.
        LivingEntity hitter = event(Integer.MAX_VALUE);
        if (hitter != null) return true;
        // The countdown is spent before the peace check, so a scan skipped by peace waits a full
        // period.
        if (!scanNow()) return false;
        if (mob.peace.skipsTargetScan(mob.m_9236_().m_46467_())) {
            mob.peace.noteSaved();
            return false;
        }
        return pickByScan();
    }

    public boolean m_8045_() {
        LivingEntity target = mob.m_5448_();
        if (target == null) return false;
        // цель сменили без нас — берем ее как внешнюю
        if (target != held) take(target, EXTERNAL_RANK);
        return valid(target);
    }

    public void m_8056_() {
        unseen = 0;
    }

    public void m_8041_() {
        mob.m_6710_(null);
        held = null;
        // Resetting to EXTERNAL_RANK lets any event outrank the empty slot after a stop.
        rank = EXTERNAL_RANK;
    }

    @Override
    public void m_8037_() {
        // дирижер ведет бой и цель уже есть — не вмешиваемся
        if (mob.overmind.live(mob.m_9236_().m_46467_()) != null && mob.m_5448_() != null) return;
        // события выше текущего ранга перебивают цель, не дожидаясь скана
        event(rank);
    }

    /** Берет цель с заданным рангом. */
    private void take(LivingEntity target, int claim) {
        if (mob.m_5448_() != target) mob.m_6710_(target);
        held = target;
        rank = claim;
        unseen = 0;
    }

    /** Проверяет события с рангом ниже {@code below}: угрозу хозяину и удар по мобу. */
    @Nullable
    private LivingEntity event(int below) {
        if (ownerDefence && OWNER_RANK < below) {
            LivingEntity threat = Targeting.ownerThreat(mob);
            // The same entity at the same rank is not taken again, since that would reset unseen
            // every tick.
            if (threat != null && (threat != held || OWNER_RANK < rank)) {
                take(threat, OWNER_RANK);
                return threat;
            }
        }
        if (hurtGate != null && HURT_RANK < below) {
            int stamp = mob.m_21213_();
            LivingEntity hitter = mob.m_21188_();
            // hurtStamp makes each hit count once. It is updated even when the hitter is rejected
            // below, so a rejected hit is not retried.
            if (stamp != hurtStamp && hitter != null && hurtGate.test(mob)) {
                hurtStamp = stamp;
                // A hitter of type EntityType.f_20532_ while GameRules.f_46127_ is on uses up the
                // hit without a response.
                boolean anger = hitter.m_6095_() == EntityType.f_20532_
                        && mob.m_9236_().m_46469_().m_46207_(GameRules.f_46127_);
                if (!anger && HURT.m_26885_(mob, hitter) && (hitter != held || HURT_RANK < rank)) {
                    take(hitter, HURT_RANK);
                    return hitter;
                }
            }
        }
        return null;
    }

    /** Проверка обидчика без учета прямой видимости. */
    private static final TargetingConditions HURT = TargetingConditions.m_148352_()
            .m_148355_().m_26893_();

    /** Пора ли сканировать: раз в {@link #SCAN_EVERY} тиков, с пропусками после пустых обходов, пока моба не ударили. */
    private boolean scanNow() {
        if (--scanCd > 0) return false;
        scanCd = SCAN_EVERY;
        // Skips grow with empty scans. After one, one period is skipped, giving 20 ticks to the
        // next scan. From four on, four are skipped, so a scan runs every 50 ticks. Being hit
        // stops the skipping.
        if (mob.m_21188_() == null && idleSkip > 0) { idleSkip--; return false; }
        return true;
    }

    private boolean pickByScan() {
        for (Targeting.Source source : scans) {
            // The first ready source with any candidate wins. Later sources are not consulted even
            // if they hold a closer target.
            if (!source.ready().test(mob)) continue;
            LivingEntity target = nearest(source, searchRange(source));
            if (target != null) {
                take(target, source.rank());
                idleSkip = 0;
                emptyStreak = 0;
                return true;
            }
        }
        emptyStreak = Math.min(emptyStreak + 1, IDLE_STEPS);
        idleSkip = emptyStreak;
        return false;
    }

    /** Дальность поиска: по игрокам — полная, по монстрам без лука и арбалета — не больше {@link #MELEE_SEARCH}. */
    private double searchRange(Targeting.Source source) {
        double ai = follow();
        if (source.players()) return ai;
        // This local held is the item from m_21205_(), not the held target field.
        Item held = mob.m_21205_().m_41720_();
        boolean ranged = held instanceof CrossbowItem || held instanceof BowItem;
        return ranged ? ai : Math.min(ai, MELEE_SEARCH);
    }

    /** Ближайший подходящий кандидат источника в радиусе {@code range}. */
    @Nullable
    private LivingEntity nearest(Targeting.Source source, double range) {
        TargetingConditions conditions = TargetingConditions.m_148352_().m_26883_(range).m_26888_(source.candidate());
        if (!source.mustSee()) conditions = conditions.m_148355_();
        // The shared buffer is emptied before and after, so no entity stays referenced between
        // scans.
        near.clear();
        Near.living(mob, range, e -> {
            if (source.players() ? e instanceof Player : e instanceof Monster) near.add(e);
            return true;
        });

        LivingEntity best = null;
        double bestSq = Double.MAX_VALUE;
        for (LivingEntity entity : near) {
            double distSq = mob.m_20280_(entity);
            // The cheaper distance test runs first, so conditions are checked only for entities
            // closer than the best so far.
            if (distSq >= bestSq || !conditions.m_26885_(mob, entity)) continue;
            bestSq = distSq;
            best = entity;
        }
        near.clear();
        return best;
    }

    /** Отладочная сводка по выбору цели. */
    public String probe() {
        StringBuilder line = new StringBuilder("выбор цели: ранг ").append(rank)
                .append(", удар ").append(hurtGate != null)
                .append(", хозяин ").append(ownerDefence)
                .append(", пропусков ").append(idleSkip).append(';');
        for (Targeting.Source s : scans) {
            double range = searchRange(s);
            int[] nearby = {0};
            Near.living(mob, range, e -> {
                if (s.players() ? e instanceof Player : e instanceof Monster) nearby[0]++;
                return true;
            });
            LivingEntity target = s.ready().test(mob) ? nearest(s, range) : null;
            // показываем, почему первый подходящий по типу сосед не взят
            if (target == null && s.ready().test(mob)) Near.living(mob, range, e -> {
                if (s.players() ? !(e instanceof Player) : !(e instanceof Monster)) return true;
                line.append(" [").append(e.m_7755_().getString())
                        .append(": отбор ").append(s.candidate().test(e))
                        .append(", canAttack ").append(mob.m_6779_(e))
                        .append(", свой ").append(mob.m_7307_(e))
                        .append(", видит ").append(mob.m_21574_().m_148306_(e)).append(']');
                // Returning false ends the walk after the first entity of the right type.
                return false;
            });
            line.append(' ').append(s.name()).append(s.ready().test(mob) ? "" : "(не готов)")
                    .append(": соседей ").append(nearby[0]).append(" в ").append((int) range)
                    .append(", цель ").append(target == null ? "нет" : target.m_7755_().getString())
                    .append(';');
        }
        return line.toString();
    }

    private double follow() {
        return mob.m_21133_(Attributes.f_22277_);
    }

    /** Годится ли цель: жива, в пределах досягаемости, видна или еще памятна. */
    private boolean valid(LivingEntity target) {
        if (!target.m_6084_()) return false;
        if (target instanceof Player player && (player.m_5833_() || player.m_7500_())) return false;

        double reach = follow();
        // угрозу хозяину держим дальше и без прочих проверок
        if (rank == OWNER_RANK) reach = 64.0;
        if (mob.m_20280_(target) > reach * reach) return false;
        if (rank == OWNER_RANK) return true;
        if (!mob.m_6779_(target)) return false;
        // A retaliation target is dropped as soon as the gate stops passing.
        if (rank == HURT_RANK && hurtGate != null && !hurtGate.test(mob)) return false;
        if (mob.m_21574_().m_148306_(target)) {
            unseen = 0;
            return true;
        }
        // Each check without sight counts once. Up to 30 in a row are forgiven, after which only
        // HuntMemory keeps the target. unseen resets on sight, in take() and in m_8056_().
        return ++unseen <= UNSEEN_MEMORY || HuntMemory.remembers(mob, target);
    }
}

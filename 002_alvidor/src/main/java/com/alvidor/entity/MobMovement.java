package com.alvidor.entity;

import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillConfig;
import com.alvidor.skills.SkillFacts;
import com.alvidor.skills.SkillXpHandler;
import com.alvidor.skills.XpFatigue;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

/**
 * KenshiMobBase's self-contained movement features, each its own method.
 */
final class MobMovement {

    private final KenshiMobBase mob;       // owning mob

    private int railingTicks;             // railing(): 100-tick accumulator behind the occasional stuck log
    /**
     * Value of lvl.m_46467_() at the last stuck log; another log needs it to have grown by more
     * than 1200 since then.
     */
    private long railingLogAt;

    MobMovement(KenshiMobBase mob) {
        this.mob = mob;
    }

    /** Автопрыжок: моб упёрся в ступень высотой в 1 блок — запрыгивает, если за ней
     *  есть пол. С обрыва за ступенью не прыгает. */
    void tickAutoHop() {
        // Cooldown drops by one per call, and a hop is tried only at zero. It is set to 8 after a
        // hop and to 20 after a cliff, so a blocked mob doesn't re-probe every tick.
        if (mob.autoHopCd > 0) mob.autoHopCd--;
        if (mob.autoHopCd == 0 && mob.f_19862_ && mob.m_20096_() && !mob.isDown()
                && mob.medRestBed == null
                && mob.m_21566_().m_24995_()) {
            double hdx = mob.m_21566_().m_25000_() - mob.m_20185_();
            double hdz = mob.m_21566_().m_25002_() - mob.m_20189_();
            // The hlen > 0.4 guard skips targets almost underfoot and keeps the division below
            // from ever using a zero length.
            double hlen = Math.hypot(hdx, hdz);
            if (hlen > 0.4) {
                net.minecraft.world.level.Level lvl = mob.m_9236_();
                // Probe cell 0.8 blocks out along the unit direction to the move target.
                var ahead = net.minecraft.core.BlockPos.m_274561_(mob.m_20185_() + hdx / hlen * 0.8,
                        mob.m_20186_() + 0.1, mob.m_20189_() + hdz / hlen * 0.8);
                // впереди — блок с коллизией, над ним два блока пусто
                boolean oneHigh = !lvl.m_8055_(ahead).m_60812_(lvl, ahead).m_83281_()
                        && lvl.m_8055_(ahead.m_7494_()).m_60812_(lvl, ahead.m_7494_()).m_83281_()
                        && lvl.m_8055_(ahead.m_6630_(2)).m_60812_(lvl, ahead.m_6630_(2)).m_83281_();
                if (oneHigh) {
                    // за ступенью должен быть пол, иначе это край/обрыв — туда не прыгаем
                    var beyond = net.minecraft.core.BlockPos.m_274561_(mob.m_20185_() + hdx / hlen * 1.9,
                            mob.m_20186_() + 1.1, mob.m_20189_() + hdz / hlen * 1.9);
                    // Cliff only if all three cells are empty, meaning no floor within two blocks
                    // past the step.
                    boolean cliff = lvl.m_8055_(beyond).m_60812_(lvl, beyond).m_83281_()
                            && lvl.m_8055_(beyond.m_7495_()).m_60812_(lvl, beyond.m_7495_()).m_83281_()
                            && lvl.m_8055_(beyond.m_6625_(2)).m_60812_(lvl, beyond.m_6625_(2)).m_83281_();
                    if (!cliff) { mob.m_21569_().m_24901_(); mob.autoHopCd = 8; }
                    else mob.autoHopCd = 20;
                }
            }
        }
    }

    /** Спринт: множитель скорости от Атлетики и Ловкости. Модификатор меняется только
     *  при изменении нужного значения. */
    void tickAthleticsSprint() {
        var attr = mob.m_21051_(Attributes.f_22279_);
        if (attr != null) {
            // спринт — бег (mob.locomotion) или ванильный спринт
            boolean running = mob.m_20142_() || mob.locomotion.isRunningNow();
            // want is the extra fraction over 1: athletics 1.2 × agility 1.1 gives 0.32, and
            // MULTIPLY_TOTAL then scales speed by 1.32. When not running, want is 0.
            double want = running
                    ? SkillXpHandler.athleticsMult(mob.getSkillLevel(KenshiSkill.ATHLETICS))
                            * SkillFacts.agilitySprintMult(mob.getSkillLevel(KenshiSkill.AGILITY)) - 1.0 : 0.0;
            AttributeModifier mod = attr.m_22111_(KenshiMobBase.ATH_SPRINT_UUID);
            // The 1e-4 tolerance keeps the modifier from being re-added every tick. It is removed
            // when want is about 0 and replaced only when the value really changes.
            if (Math.abs(want) < 1e-4) { if (mod != null) attr.m_22120_(KenshiMobBase.ATH_SPRINT_UUID); }
            else if (mod == null || Math.abs(mod.m_22218_() - want) > 1e-4) {
                // The old modifier is removed first, so only one modifier with this UUID is ever
                // present.
                if (mod != null) attr.m_22120_(KenshiMobBase.ATH_SPRINT_UUID);
                attr.m_22118_(new AttributeModifier(KenshiMobBase.ATH_SPRINT_UUID, "kenshi_athletics_sprint",
                        want, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
        // опыт Атлетики — за каждые 40 тиков непрерывного перемещения
        double dx = mob.m_20185_() - mob.athLastX, dz = mob.m_20189_() - mob.athLastZ;
        // 0.0009 is 0.03 squared, so the mob must move more than 0.03 horizontally since the last
        // call. The first call only records the position.
        boolean moved = mob.athLastPosInit && dx * dx + dz * dz > 0.0009;
        mob.athLastX = mob.m_20185_(); mob.athLastZ = mob.m_20189_(); mob.athLastPosInit = true;
        if (moved) {
            // Any movement counts, not only running. Every 40 moving calls in a row give XP, and
            // one still call resets the count.
            if (++mob.athSprintTicks >= 40) { mob.athSprintTicks = 0;
                mob.addSkillXp(KenshiSkill.ATHLETICS, XpFatigue.scale(mob, KenshiSkill.ATHLETICS, XpFatigue.here(mob), SkillConfig.ATH_XP_PER_GRANT)); }
        } else mob.athSprintTicks = 0;
    }

    /** Убирает атрибут скорости из набора на синхронизацию. */
    void dropSpeedSync() {
        var speed = mob.m_21051_(Attributes.f_22279_);
        if (speed != null) mob.m_21204_().m_22145_().remove(speed);
    }

    /** Снимает старый модификатор скорости и возвращает базовую скорость к значению
     *  из DefaultAttributes, если она была снижена до 0.7 от него. */
    void migrateOldSpeed() {
        var attr = mob.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
        if (attr == null) return;
        if (attr.m_22111_(KenshiMobBase.OWNED_SPEED_UUID) != null)
            attr.m_22120_(KenshiMobBase.OWNED_SPEED_UUID); // старый модификатор
        var defaults = DefaultAttributes.m_22297_(mob.m_6095_());
        double want = defaults.m_22253_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
        // This applies only when the base is within 1e-4 of 0.7 × default, for example 0.175 for a
        // default of 0.25. Other bases are left alone, so a second call changes nothing.
        if (Math.abs(attr.m_22115_() - want * 0.7) < 1e-4) attr.m_22100_(want);
    }

    /** Следующий узел пути опасен (открытый люк над пустотой, лава, движущийся поршень,
     *  течение к лаве или обрыву) — сбрасываем путь и толкаем моба в случайную сторону. */
    void hazardLookahead() {
        var nav = mob.m_21573_();
        var path = nav.m_26570_();
        if (path == null || nav.m_26571_()) return;
        int idx = path.m_77399_();
        // An index at or past m_77398_() means there is no next node to inspect.
        if (idx >= path.m_77398_()) return;
        net.minecraft.core.BlockPos next = path.m_77375_(idx).m_77288_();
        net.minecraft.world.level.Level lvl = mob.m_9236_();
        net.minecraft.world.level.block.state.BlockState state = lvl.m_8055_(next);
        boolean hazard;
        if (state.m_60734_() instanceof net.minecraft.world.level.block.TrapDoorBlock
                && state.m_61143_(net.minecraft.world.level.block.TrapDoorBlock.f_57514_)) {
            // An open trapdoor counts only if the cell under it has an empty shape. Over solid
            // ground it passes.
            hazard = lvl.m_8055_(next.m_7495_()).m_60812_(lvl, next.m_7495_()).m_83281_();
        // лава
        } else if (state.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13132_)) {
            hazard = true;
        // движущийся поршень
        } else if (state.m_60734_() instanceof net.minecraft.world.level.block.piston.MovingPistonBlock) {
            hazard = true;
        // текущая вода — опасна, если несёт к лаве или к обрыву
        } else if (state.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13131_)
                && state.m_60819_().m_76182_() > 0
                && !state.m_60819_().m_76179_(lvl, next).equals(net.minecraft.world.phys.Vec3.f_82478_)) {
            // клетка по направлению течения
            var beyond = next.m_121945_(net.minecraft.core.Direction.m_122366_(
                    state.m_60819_().m_76179_(lvl, next).f_82479_, 0,
                    state.m_60819_().m_76179_(lvl, next).f_82481_));
            // Hazard if the downstream cell is lava, or if it and the two cells below are all dry
            // and empty, a drop of three or more.
            hazard = lvl.m_8055_(beyond).m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13132_)
                    || (!KenshiMobBase.isWater(lvl, beyond)
                        && lvl.m_8055_(beyond).m_60812_(lvl, beyond).m_83281_()
                        && !KenshiMobBase.isWater(lvl, beyond.m_7495_())
                        && lvl.m_8055_(beyond.m_7495_()).m_60812_(lvl, beyond.m_7495_()).m_83281_()
                        && !KenshiMobBase.isWater(lvl, beyond.m_6625_(2))
                        && lvl.m_8055_(beyond.m_6625_(2)).m_60812_(lvl, beyond.m_6625_(2)).m_83281_());
        } else hazard = false;
        if (!hazard) return;
        // The path is dropped before the shove. The shove adds 0.2 horizontally at a random angle
        // to the current motion and leaves the vertical part unchanged.
        nav.m_26573_();
        double angle = mob.m_217043_().m_188500_() * Math.PI * 2.0;
        mob.m_20256_(mob.m_20184_().m_82520_(Math.cos(angle) * 0.2, 0.0, Math.sin(angle) * 0.2));
    }

    /** Тормозит моба у обрыва глубже 3 блоков, если падение может его убить; под
     *  бомбардировкой города — всегда. */
    void edgeGuard() {
        // во время прыжка через щель не мешаем
        if (mob.f_19797_ < mob.gapJumpUntil) return;
        net.minecraft.world.phys.Vec3 motion = mob.m_20184_();
        double hlen = Math.hypot(motion.f_82479_, motion.f_82481_);
        // Below 0.02 there is no usable direction, and this also avoids dividing by a near-zero
        // length.
        if (hlen < 0.02) return; // стоим
        net.minecraft.world.level.Level lvl = mob.m_9236_();
        // клетка в 0.6 блока впереди на уровне ступней
        var ahead = net.minecraft.core.BlockPos.m_274561_(mob.m_20185_() + motion.f_82479_ / hlen * 0.6,
                mob.m_20186_() - 0.1, mob.m_20189_() + motion.f_82481_ / hlen * 0.6);
        // A cell with collision ahead means the ground continues.
        if (!lvl.m_8055_(ahead).m_60812_(lvl, ahead).m_83281_()) return;
        // вода впереди — не обрыв
        if (KenshiMobBase.isWater(lvl, ahead)) return;
        boolean cliff = true;
        for (int dy = 1; dy <= 3; dy++) {
            // пол или вода внизу — не провал
            var below = ahead.m_6625_(dy);
            // A cliff needs the cell ahead and all three cells under it to be empty and dry.
            if (KenshiMobBase.isWater(lvl, below) || !lvl.m_8055_(below).m_60812_(lvl, below).m_83281_()) { cliff = false; break; }
        }
        if (!cliff) return;
        // Horizontal motion is zeroed and vertical motion is kept, so falling and jumping still
        // work.
        if (mob.isUnderCityBombardment()) { mob.m_20334_(0, motion.f_82480_, 0); return; }
        // тормозим, только если падение ранит с учётом здоровья и раненности
        int dropDepth = KenshiMobBase.fallDepthBelow(lvl, ahead);
        float estDamage = Math.max(0f, dropDepth - 3f); // первые 3 блока без урона
        float survivable = mob.m_21233_() * com.alvidor.combat.Woundedness.condition(mob);
        // Example: depth 10 gives an estimate of 7. With m_21233_() 20 and condition 0.5,
        // survivable is 10, and 7 is not below 6, so the mob brakes.
        if (estDamage < survivable - 4f) return;
        mob.m_20334_(0, motion.f_82480_, 0);
    }

    /** Клетка и три под ней пусты и не вода — провал. */
    private static boolean cliffCell(net.minecraft.world.level.Level lvl, int x, int fy, int z) {
        var origin = new net.minecraft.core.BlockPos(x, fy, z);
        // Checks fy down to fy-3, four cells. Any collision or water means it is not a drop.
        for (int dy = 0; dy <= 3; dy++) {
            var cell = origin.m_6625_(dy);
            // вода под краем — не провал
            if (KenshiMobBase.isWater(lvl, cell) || !lvl.m_8055_(cell).m_60812_(lvl, cell).m_83281_()) return false;
        }
        return true;
    }

    /** Перила: моб с домом не подходит к краю обрыва ближе полосы H. Если он стоит
     *  у края ~5 с — пишем в лог. */
    void railing() {
        if (mob.f_19797_ < mob.gapJumpUntil) { railingTicks = 0; return; } // прыжок через щель
        if (mob.m_5448_() != null || mob.m_20159_() || mob.m_20069_()) { railingTicks = 0; return; }
        String home = mob.brain().guardHome();
        // Mobs without a home return without resetting railingTicks.
        if (home == null || home.isEmpty()) return;
        net.minecraft.world.level.Level lvl = mob.m_9236_();
        double x = mob.m_20185_(), z = mob.m_20189_();
        int fy = net.minecraft.util.Mth.m_14107_(mob.m_20186_() - 0.1); // уровень ступней
        final double H = 0.33; // полуширина полосы у края
        double nx = x, nz = z, vx = mob.m_20184_().f_82479_, vz = mob.m_20184_().f_82481_;
        boolean hit = false;
        int ix = net.minecraft.util.Mth.m_14107_(x), iz = net.minecraft.util.Mth.m_14107_(z);
        // каждая ось проверяется отдельно
        if (cliffCell(lvl, net.minecraft.util.Mth.m_14107_(x + H), fy, iz)) {
            // Example: x=10.8 puts x+H in cell 11, so nx = 11-0.33-0.001 = 10.669 and vx is capped
            // at ≤0. The mob is held 0.33 back from the cell boundary.
            nx = Math.floor(x + H) - H - 0.001; vx = Math.min(vx, 0); hit = true;
        } else if (cliffCell(lvl, net.minecraft.util.Mth.m_14107_(x - H), fy, iz)) {
            // Example: x=10.2 puts x-H in cell 9, so nx = 10.331 and vx is kept ≥0.
            nx = Math.floor(x - H) + 1 + H + 0.001; vx = Math.max(vx, 0); hit = true;
        }
        // Each axis tests only the mob's own cell on the other axis, so diagonal corners are not
        // checked. The positive side wins if both sides drop.
        if (cliffCell(lvl, ix, fy, net.minecraft.util.Mth.m_14107_(z + H))) {
            nz = Math.floor(z + H) - H - 0.001; vz = Math.min(vz, 0); hit = true;
        } else if (cliffCell(lvl, ix, fy, net.minecraft.util.Mth.m_14107_(z - H))) {
            nz = Math.floor(z - H) + 1 + H + 0.001; vz = Math.max(vz, 0); hit = true;
        }
        if (!hit) { railingTicks = 0; return; } // края рядом нет
        // Position and velocity are written once, after both axes are resolved.
        mob.m_6034_(nx, mob.m_20186_(), nz);
        mob.m_20334_(vx, mob.m_20184_().f_82480_, vz);
        // The equality fires once per stretch at the edge. If the minute check fails at 100, that
        // stretch logs nothing.
        if (++railingTicks == 100 && lvl.m_46467_() - railingLogAt > 1200) { // ~5 с у края, не чаще раза в минуту
            railingLogAt = lvl.m_46467_();
            StringBuilder goals = new StringBuilder();
            mob.f_21345_.m_25386_().forEach(g -> goals.append(' ').append(g.m_26015_().getClass().getSimpleName()));
            // The -1 discounts the mob itself.
            int around = lvl.m_45976_(KenshiMobBase.class, mob.m_20191_().m_82400_(2.5)).size() - 1;
            com.alvidor.AlviDor.LOGGER.warn(
                    "[ТОЛПА] у края 5 с: {} роль={} дом={} цели:{} путь={} рядом={} у {}",
                    mob.m_6095_().m_147048_(), mob.brain().role(), home, goals,
                    mob.m_21573_().m_26567_() == null ? "нет" : mob.m_21573_().m_26567_().m_123344_(),
                    around, mob.m_20183_().m_123344_());
        }
    }

    void updateOnWallWalk() {
        mob.onWallWalk = mob.computeOnWallWalk();
    }

    void tickStuckStepHeight() {
        // прибавка к высоте шага растёт, пока моб с домом застрял, и спадает после
        boolean cityAffiliated = mob.brain().guardHome() != null && !mob.brain().guardHome().isEmpty();
        boolean stuck = cityAffiliated && mob.locomotion.isStuck();
        // Grows 0.01 per stuck call up to 0.6 (60 calls) and decays 0.05 per call, back to 0 in 12
        // calls.
        if (stuck) mob.stuckStepBonus = Math.min(0.6f, mob.stuckStepBonus + 0.01f);
        else if (mob.stuckStepBonus > 0) mob.stuckStepBonus = Math.max(0f, mob.stuckStepBonus - 0.05f);
    }

    void swimTravel(net.minecraft.world.phys.Vec3 input) {
        // y0 is kept so the hop test subtracts how far this move already rose.
        double y0 = mob.m_20186_();
        mob.m_19920_(0.01f, input);
        mob.m_6478_(net.minecraft.world.entity.MoverType.SELF, mob.m_20184_());
        mob.m_20256_(mob.m_20184_().m_82490_(0.9));
        // упёрся в берег, а на высоте ступени свободно — подскок на берег
        net.minecraft.world.phys.Vec3 motion = mob.m_20184_();
        // Tests an offset raised to 0.6 above y0. If it is free, the mob gets an upward 0.3 to
        // climb onto the bank.
        if (mob.f_19862_
                && mob.m_20229_(motion.f_82479_, motion.f_82480_ + 0.6 - mob.m_20186_() + y0, motion.f_82481_))
            mob.m_20334_(motion.f_82479_, 0.3, motion.f_82481_);
    }

    public void updateSwimming() {
        if (mob.m_9236_().m_5776_()) return;
        boolean swim = mob.swimMode() && !mob.isDown() && !mob.isCrawling()
                && mob.getCarrierId() < 0 && !mob.m_20159_() && !mob.m_5803_();
        // Written only on change.
        if (mob.m_6069_() != swim) mob.m_20282_(swim);
        if (swim) {
            if (mob.m_20089_() != net.minecraft.world.entity.Pose.SWIMMING)
                mob.m_20124_(net.minecraft.world.entity.Pose.SWIMMING);
        } else if (mob.m_20089_() == net.minecraft.world.entity.Pose.SWIMMING) {
            mob.m_20124_(net.minecraft.world.entity.Pose.STANDING);
        }
        if (mob.waterNavigation == null) return;
        // Ground navigation is captured lazily on the first call with a water navigation present.
        if (mob.groundNavigation == null) mob.groundNavigation = mob.currentNavigation();
        // цель в воде — водная навигация, иначе наземная
        net.minecraft.world.entity.LivingEntity tgt = mob.m_5448_();
        // Water navigation is used only while swimming at a live target that is in water.
        // Everything else uses ground navigation.
        boolean waterFight = swim && tgt != null && tgt.m_6084_() && tgt.m_20069_();
        net.minecraft.world.entity.ai.navigation.PathNavigation nav = waterFight ? mob.waterNavigation : mob.groundNavigation;
        if (mob.currentNavigation() != nav) {
            // The old navigation is stopped first so its path doesn't survive the swap.
            mob.currentNavigation().m_26573_();
            mob.swapNavigation(nav);
        }
    }
}

/*
 * Runs /debug parity, which prints chat rows comparing the calling player with the one Kenshi mob
 * picked from those around them. The first block evaluates limb rules at a fixed toughness for
 * both sides and marks each row equal or different. The second block prints the current toughness,
 * limb HP, blood, legs, arm use and down state of both, which are expected to differ. All output
 * goes through line, cmp and st, with f, frac, hp and yn formatting the values.
 */
package com.alvidor.command;

import com.alvidor.combat.BodyRules;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbHandler;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.race.KenshiRace;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.Skills;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * /debug parity — сверка значений «игрок ↔ ближайший моб» по одним и тем же формулам
 * {@link LimbHealthData}, плюс текущее состояние обеих сторон.
 */
final class DebugParityCommand {
    private DebugParityCommand() {}

    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        debug.then(Commands.m_82127_("parity").executes(DebugParityCommand::run));
    }

    /**
     * Both sides' rule rows use this fixed toughness rather than their real levels, so a mismatch
     * there points at the limb formulas or limb data, not at differing skills.
     */
    private static final int PROBE_TGH = 50;

    private static int run(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp = src.m_230896_();
        if (sp == null) { src.m_81352_(Component.m_237113_("§c[Parity]§r Только для игрока.")); return 0; }

        Vec3 pos = sp.m_20182_();
        // The search box reaches 24 blocks each way horizontally and 8 up and down, 48×16×48 in
        // all.
        AABB box = new AABB(pos.f_82479_ - 24, pos.f_82480_ - 8, pos.f_82481_ - 24, pos.f_82479_ + 24, pos.f_82480_ + 8, pos.f_82481_ + 24);
        List<KenshiMobBase> mobs = src.m_81372_().m_6443_(KenshiMobBase.class, box, LivingEntity::m_6084_);
        if (mobs.isEmpty()) {
            src.m_81352_(Component.m_237113_("§c[Parity]§r Рядом (24 блока) нет НПС для сравнения."));
            return 0;
        }
        // Sorted ascending by m_20238_ against the player's position, and only the first mob is
        // compared even when several are in range.
        mobs.sort((a, b) -> Double.compare(a.m_20238_(pos), b.m_20238_(pos)));
        KenshiMobBase mob = mobs.get(0);

        LimbHealthData pl = PlayerLimbState.get(sp);
        LimbHealthData ml = mob.getLimbs();

        int pt = Skills.get(sp, KenshiSkill.TOUGHNESS);
        int mt = mob.getSkillLevel(KenshiSkill.TOUGHNESS);
        line(src, "§6[Parity]§r §eИГРОК§r  ↔  §e" + mob.m_7755_().getString() + "§r");
        // Раса моба берётся из его профиля; без распознанной расы — общее тело
        KenshiRace pRace = PlayerRaceState.current(sp);
        KenshiRace mRace = KenshiRace.of(mob.raceProfile());
        // A missing race is reported instead of stopping. For the mob the row adds its profile id
        // and class name so that an unrecognised profile can be traced.
        line(src, "§8· тело:§r " + (pRace == null ? "§cраса не выбрана§r" : pRace.name())
            + " §8|§r " + (mRace == null
                ? "§cраса не распознана (" + mob.raceProfile().id() + ", " + mob.getClass().getSimpleName()
                    + ") → общее тело§r"
                : mRace.name() + " (" + mob.getClass().getSimpleName() + ")"));
        line(src, "§6ПРАВИЛА§r §8(обе стороны при Крепости " + PROBE_TGH
            + ")§r");
        cmp(src, "Порог КО / макс",
            frac(pl.koPoint(LimbType.CHEST, PROBE_TGH), pl.getMaxHp(LimbType.CHEST)),
            frac(ml.koPoint(LimbType.CHEST, PROBE_TGH), ml.getMaxHp(LimbType.CHEST)));
        cmp(src, "Смерть / макс",
            frac(pl.severThreshold(LimbType.CHEST), pl.getMaxHp(LimbType.CHEST)),
            frac(ml.severThreshold(LimbType.CHEST), ml.getMaxHp(LimbType.CHEST)));
        // These rows call the same static function with the same input on both sides, so they
        // always show "=" and serve to display the value at PROBE_TGH.
        cmp(src, "Урон ×", f(LimbHealthData.toughnessDamageMult(PROBE_TGH)),
            f(LimbHealthData.toughnessDamageMult(PROBE_TGH)));
        cmp(src, "Гниение ран ×", f(LimbHealthData.woundDegenSpeed(PROBE_TGH)),
            f(LimbHealthData.woundDegenSpeed(PROBE_TGH)));
        cmp(src, "КО-таймер ×", f(LimbHealthData.koTimeMult(PROBE_TGH)),
            f(LimbHealthData.koTimeMult(PROBE_TGH)));
        // The lame, crawl and experience rows compare literals. Experience is 2.5 against 3.0, so
        // that row always shows "≠".
        cmp(src, "Хромота ×", f(0.58), f(0.58));
        cmp(src, "Ползание ×", f(0.28), f(0.28));
        cmp(src, "Опыт ×", f(2.5f), f(3.0f));

        line(src, "§6СОСТОЯНИЕ§r §8(разное — это норма)§r");
        st(src, "Крепость", String.valueOf(pt), String.valueOf(mt));
        st(src, "Виталь (грудь)", hp(pl, LimbType.CHEST), hp(ml, LimbType.CHEST));
        st(src, "Рука (правая)", hp(pl, LimbType.RIGHT_ARM), hp(ml, LimbType.RIGHT_ARM));
        st(src, "Кровь", f(pl.getBlood()) + "/" + f(pl.getMaxBlood()), f(ml.getBlood()) + "/" + f(ml.getMaxBlood()));
        st(src, "Ноги", BodyRules.legs(sp).name() + " ×" + f(BodyRules.speedMult(sp)),
            BodyRules.legs(mob).name() + " ×" + f(BodyRules.speedMult(mob)));
        st(src, "Махать / рука", yn(BodyRules.canSwing(sp)) + " / " + yn(BodyRules.canUseArm(sp, LimbType.RIGHT_ARM)),
            yn(BodyRules.canSwing(mob)) + " / " + yn(BodyRules.canUseArm(mob, LimbType.RIGHT_ARM)));
        st(src, "Лежит", yn(BodyRules.isDown(sp)), yn(BodyRules.isDown(mob)));
        // The player's value comes from PlayerLimbHandler and the mob's from its own
        // canBloodRegen, so this row compares two separate code paths.
        st(src, "Кровь регенит", yn(PlayerLimbHandler.canBloodRegenNow(sp)), yn(mob.canBloodRegen()));

        return 1;
    }

    private static String hp(LimbHealthData l, LimbType lt) {
        return f(l.getNaturalHp(lt)) + "/" + f(l.getMaxHp(lt));
    }

    /** Доля от максимума строкой с тремя знаками. */
    private static String frac(float v, float max) {
        // The divisor is at least 1, so a max of 0 cannot divide by zero: v=30, max=60 gives
        // "0.500", and v=30, max=0 gives "30.000".
        return String.format("%.3f", v / Math.max(1f, max));
    }

    private static String f(float v) {
        // Values within 0.005 of a whole number print as that integer, others with two decimals:
        // 2.996 gives "3", 0.58 gives "0.58".
        return Math.abs(v - Math.round(v)) < 0.005f ? String.valueOf(Math.round(v)) : String.format("%.2f", v);
    }

    private static String f(double v) { return f((float) v); }

    private static String yn(boolean b) { return b ? "§aда§r" : "§cнет§r"; }

    private static void line(CommandSourceStack src, String s) {
        src.m_288197_(() -> Component.m_237113_(s), false);
    }

    private static void cmp(CommandSourceStack src, String label, String a, String b) {
        // Colour codes are stripped before comparing, so equal numbers in different colours still
        // count as the same.
        boolean same = strip(a).equals(strip(b));
        src.m_288197_(() -> Component.m_237113_(String.format("  %s §7%-16s§r %-12s §8|§r %s",
                same ? "§8=§r" : "§c≠§r", label, a, b)), false);
    }

    private static void st(CommandSourceStack src, String label, String a, String b) {
        src.m_288197_(() -> Component.m_237113_(String.format("  §8·§r §7%-16s§r %-12s §8|§r %s",
                label, a, b)), false);
    }

    private static String strip(String s) {
        // The pattern removes each § together with the one character after it, which is the form
        // of every colour code used here.
        return s.replaceAll("§.", "");
    }
}

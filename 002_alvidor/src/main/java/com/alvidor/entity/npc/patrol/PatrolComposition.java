/*
 * Picks a patrol member's rank from its place in the banner and rolls a combat stat for that
 * faction and rank. It then equips the mob and applies a fighter profile. Valkyries use fixed
 * bands, factions with a canon tier defer to FactionCombatTier.roll, and all others scale a base
 * band by a faction multiplier. apply chains rollStat into applyStat, and applyStat can be called
 * directly when the stat is already known.
 */
package com.alvidor.entity.npc.patrol;

import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.NpcComposition;
import com.alvidor.factions.FactionCombatTier;
import com.alvidor.factions.FactionId;

import java.util.Random;

/** 巡逻编队构成：每队 leader + deputy + private，按势力与军衔滚属性并编发。 */
public final class PatrolComposition {
    private PatrolComposition() {}

    public enum Rank { LEADER, DEPUTY, PRIVATE }

    /** 编队序位：0=leader；1=deputy（队≥3 人时）；其余 private。 */
    public static Rank rankFor(int indexInBanner, int bannerSize) {
        if (indexInBanner == 0) return Rank.LEADER;
        // A two-member banner has no deputy: index 1 with size 2 gives PRIVATE.
        if (indexInBanner == 1 && bannerSize >= 3) return Rank.DEPUTY;
        return Rank.PRIVATE;
    }

    /** 滚 stat 后装备并套战斗档。 */
    public static void apply(KenshiMobBase m, FactionId f, Rank rank, Random r) {
        applyStat(m, f, rank, rollStat(f, rank, r), r);
    }

    /** 按势力与军衔随机抽一档 stat。 */
    public static int rollStat(FactionId f, Rank rank, Random r) {
        if (f == FactionId.VALKYRIES) {
            return switch (rank) {
                // Bands are inclusive: LEADER 68-70, DEPUTY 64-70, PRIVATE 60-70, so a rolled
                // private can equal a leader.
                case LEADER  -> 68 + r.nextInt(3);
                case DEPUTY  -> 64 + r.nextInt(7);
                case PRIVATE -> 60 + r.nextInt(11);
            };
        }
        // 有 canon 档的势力直接按其档滚
        var canon = com.alvidor.factions.FactionCombatTier.canon(f);
        if (canon != null) return com.alvidor.factions.FactionCombatTier.roll(canon, rank, r);
        // 其余势力：基础段再乘势力倍率
        int base = switch (rank) {
            case LEADER  -> 46 + r.nextInt(5);    // 46-50
            case DEPUTY  -> 40 + r.nextInt(7);
            // DEPUTY spans 40-46 and PRIVATE 30-44, so the two bands overlap.
            case PRIVATE -> 30 + r.nextInt(15);
        };
        // Example: a base of 50 with a multiplier of 1.1 rounds to 55.
        return Math.round(base * FactionCombatTier.multiplier(f));
    }

    /** 按已滚 stat 编发。 */
    public static void applyStat(KenshiMobBase m, FactionId f, Rank rank, int stat, Random r) {
        // Equipping runs first, then the fighter profile is applied with the same Random and stat.
        KenshiCommand.equipRole(m, f, rank, r);
        NpcComposition.applyFighter(m, f, profileFor(f, rank), stat, r);
    }

    /** 队长用 LEADER 档；其余按是否劫掠势力分 BANDIT / GUARD。 */
    public static NpcComposition.Profile profileFor(FactionId f, Rank rank) {
        if (rank == Rank.LEADER) return NpcComposition.Profile.LEADER;
        return f.isRaider() ? NpcComposition.Profile.BANDIT : NpcComposition.Profile.GUARD;
    }
}

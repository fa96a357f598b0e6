package com.alvidor.talk;

import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.character.PlayerSide;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * The entry points that combat and lifecycle code call to trigger NPC talk. Each hook works out
 * the moment's context (who, against whom, why) and hands it to {@link TalkDirector#fire}, which
 * decides whether a line is actually spoken.
 */
public final class TalkHooks
{
    private TalkHooks() {}

    // =====================================================================
    //  Friends of a mob within a horizontal radius (box of r x 6 x r): same owner, same squad,
    //  or unowned members of the same faction close by. Ordered nearest-first.
    // =====================================================================

    static List<KenshiMobBase> friendsOf(KenshiMobBase who, double r)
    {
        // The result holds only live, conscious mobs other than who, sorted nearest-first, so
        // callers that stop early (onDeath's cap of eight, onKnockedOut's first speaker) always
        // favour the closest friends.
        List<KenshiMobBase> out = new ArrayList<>();
        for (KenshiMobBase m : who.m_9236_().m_45976_(KenshiMobBase.class,
                who.m_20191_().m_82377_(r, 6.0, r))) {
            if (m == who || !m.m_6084_() || m.isKnockedOut()) continue;
            boolean mine;
            // Which rule applies depends on who has: an owner, else a squad, else only a faction.
            // A squadmate counts at any range in the box. Unowned same-faction mobs count only
            // within a squared distance of 144 (12 blocks) in the squad case and 196 (14 blocks)
            // in the faction-only case.
            if (who.getOwnerUUID().isPresent())
                mine = who.getOwnerUUID().equals(m.getOwnerUUID());
            else if (who.getSquadId().isPresent())
                mine = who.getSquadId().equals(m.getSquadId())
                        || (m.getFactionId() == who.getFactionId() && m.m_20280_(who) < 144
                        && m.getOwnerUUID().isEmpty());
            else
                mine = m.getFactionId() == who.getFactionId() && m.getOwnerUUID().isEmpty()
                        && m.m_20280_(who) < 196;
            if (mine) out.add(m);
        }
        out.sort((a, b) -> Double.compare(a.m_20280_(who), b.m_20280_(who)));
        return out;
    }

    // =====================================================================
    //  Death hook
    // =====================================================================

    /** A mob died. Up to eight nearby friends are considered; those who saw the body or the killer
     *  remember the loss, mark the killer (and the player responsible for it) as having killed
     *  their friend, and mourn. Only the first witness to get a line out shouts. */
    public static void onDeath(KenshiMobBase dead, @Nullable Entity killerEntity)
    {
        if (!(dead.m_9236_() instanceof ServerLevel level)) return;
        // A projectile is credited to its owner, so a mob shot dead blames the archer rather than
        // the arrow. Any other non-living killer leaves killer null.
        LivingEntity killer = killerEntity instanceof Projectile p && p.m_19749_() instanceof LivingEntity o ? o
                : killerEntity instanceof LivingEntity l ? l : null;
        String name = TalkFacts.name(dead);
        boolean female = TalkFacts.female(dead);
        long now = level.m_46467_();
        // Resolved once before the loop so every witness tags the same responsible player.
        Player blame = killer == null ? null : PlayerSide.responsible(killer);
        int seen = 0;
        boolean shouted = false;
        for (KenshiMobBase f : friendsOf(dead, 20)) {
            // seen counts every friend considered, witness or not, so at most the eight nearest
            // are examined even if few of them saw anything.
            if (seen >= 8) break;
            seen++;
            boolean witness = f.m_142582_(dead) || (killer != null && f.m_142582_(killer));
            if (!witness) continue;
            TalkMemory mem = f.talk();
            mem.lostFriend = name;
            mem.lostFriendFemale = female;
            mem.lostAt = now;
            mem.lostKiller = killer == null ? null : killer.m_20148_();
            // A friend that is itself the killer does not mark itself for revenge.
            if (killer != null && killer != f) {
                var a = mem.meet(killer.m_20148_());      // mark the killer for revenge
                a.add(TalkMemory.Tag2.KILLED_MY_FRIEND);
                a.name = TalkFacts.name(killer);
                a.female = TalkFacts.female(killer);
                a.friendName = name;
                a.friendFemale = female;
                // Skipped when the player landed the blow directly, because the killer entry above
                // already tags them.
                if (blame != null && blame != killer) {  // and the player who set it in motion
                    var b = mem.meet(blame.m_20148_());
                    b.add(TalkMemory.Tag2.KILLED_MY_FRIEND);
                    b.name = TalkFacts.name(blame);
                    b.female = TalkFacts.female(blame);
                    b.friendName = name;
                    b.friendFemale = female;
                }
            }
            // Once one witness's line is accepted, shouted stays true and later witnesses only
            // mourn. If the director declines, the next witness gets a try.
            if (!shouted) {
                // only one witness gets the loud reaction; the rest just mourn
                shouted = TalkDirector.fire(
                        new TalkContext(level, TalkEvent.ALLY_KILLED, f, killer).victim(name, female)
                                .intent(f.m_5448_() != null ? TalkLibrary.Intent.ATTACK : TalkLibrary.Intent.HELP));
            }
            TalkDirector.of(level).mourn(f, dead.m_20182_(), name, female);
        }
        // A mob killing itself gets no kill credit.
        if (killer instanceof KenshiMobBase km && km != dead) onKilledEnemy(km, dead);
    }

    // =====================================================================
    //  Vanquished the enemy (a counted kill — mob or player)
    // =====================================================================

    /** {@code mob} finished off {@code enemy}. A fulfilled revenge is checked first, then a boast
     *  about beating the whole squad, then a plain kill line. */
    public static void onKilledEnemy(KenshiMobBase mob, LivingEntity enemy)
    {
        if (!(mob.m_9236_() instanceof ServerLevel level) || !mob.m_6084_()) return;
        TalkMemory.Acquaintance a = mob.talk().known(enemy.m_20148_());
        if (a != null && a.has(TalkMemory.Tag2.KILLED_MY_FRIEND)) {
            // The win is counted even when the director declines the revenge line, and the method
            // then falls through to the other lines.
            a.lostToMe++;
            if (TalkDirector.fire(new TalkContext(level, TalkEvent.AVENGE_WON, mob, enemy)
                    .victim(a.friendName, a.friendFemale))) return;
        }
        TalkContext probe = new TalkContext(level, TalkEvent.I_DEFEATED_SQUAD, mob, enemy);
        // Example: with one enemy still standing, I_DEFEATED_SQUAD is skipped and only the plain
        // kill line is tried.
        boolean anyLeft = probe.enemies(mob) > 0;
        // the squad is only beaten once none of it is left standing
        if (!anyLeft && TalkDirector.fire(probe)) return;
        TalkDirector.fire(new TalkContext(level, TalkEvent.KILLED_ENEMY, mob, enemy)
                .intent(TalkLibrary.Intent.ATTACK));
    }

    /** A player went down to {@code by}. If the mob already knows the player, it counts the win and
     *  either declares its friend avenged or boasts about the defeat. */
    public static void onPlayerDown(Player p, @Nullable Entity by)
    {
        if (!(by instanceof KenshiMobBase m) || !(m.m_9236_() instanceof ServerLevel level)) return;
        TalkMemory.Acquaintance a = m.talk().known(p.m_20148_());
        // Players the mob has never met produce no line at all.
        if (a == null) return;
        a.lostToMe++;
        if (a.has(TalkMemory.Tag2.KILLED_MY_FRIEND))
            TalkDirector.fire(new TalkContext(level, TalkEvent.AVENGE_WON, m, p)
                    .victim(a.friendName, a.friendFemale));
        else
            TalkDirector.fire(new TalkContext(level, TalkEvent.I_DEFEATED_SQUAD, m, p));
    }

    // =====================================================================
    //  Knock-out — grudges and revenge
    // =====================================================================

    /** A mob crumpled. {@code down} remembers who beat it ({@code beatMe++}, plus a squad-defeat tag
     *  when it was a player), the attacker gets credit for the win, and the first friend who saw
     *  it and gets a line out reacts. */
    public static void onKnockedOut(KenshiMobBase down)
    {
        if (!(down.m_9236_() instanceof ServerLevel level)) return;
        LivingEntity by = down.m_21188_();
        if (by != null && down.talk() != null) {
            TalkMemory.Acquaintance a = down.talk().meet(by.m_20148_());
            a.beatMe++;
            a.name = TalkFacts.name(by);
            // Only a player as attacker adds the squad-defeat tag. Other attackers just raise
            // beatMe.
            if (by instanceof Player) a.add(TalkMemory.Tag2.DEFEATED_MY_SQUAD_ONCE);
        }
        // A knockout is credited to the attacker as a kill, so it can trigger revenge or squad
        // lines just like a death.
        if (by instanceof KenshiMobBase km && km != down) onKilledEnemy(km, down);
        // friends who saw it react to the one who put them down
        for (KenshiMobBase f : friendsOf(down, 16)) {
            if (!f.m_142582_(down)) continue;
            // Stops at the first friend whose line is accepted. Friends who saw it but were
            // declined let the next one try.
            if (TalkDirector.fire(new TalkContext(level, TalkEvent.ALLY_DOWN, f, by)
                    .victim(TalkFacts.name(down), TalkFacts.female(down))
                    .intent(f.m_5448_() != null ? TalkLibrary.Intent.ATTACK : TalkLibrary.Intent.HELP)))
                break;
        }
    }

    /** A mob just came to. With a hostile within 16 blocks it gets up fighting, otherwise it gets
     *  up peacefully. */
    public static void onWake(KenshiMobBase mob)
    {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        TalkContext probe = new TalkContext(level, TalkEvent.GET_UP_PEACE, mob, null);
        LivingEntity foe = null;
        for (LivingEntity e : probe.nearby())
            if (probe.hostile(e) && e.m_20280_(mob) < 256) { foe = e; break; }
        if (foe != null)
            TalkDirector.fire(new TalkContext(level, TalkEvent.GET_UP_FIGHT, mob, foe)
                    .intent(TalkLibrary.Intent.ATTACK));
        else TalkDirector.fire(probe);
    }

    /** The wound kind of a hit: FIRE, FALL, ARROW, BITE, FIST, BLUNT or BLADE; empty when the
     *  source has none of these. */
    static String hitKind(DamageSource src)
    {
        // Fire is checked before projectiles, so a burning hit from an arrow counts as FIRE.
        if (src.m_276093_(DamageTypes.f_268631_)
                || src.m_276093_(DamageTypes.f_268468_)
                || src.m_276093_(DamageTypes.f_268546_)) return "FIRE";
        if (src.m_276093_(DamageTypes.f_268671_)) return "FALL";
        // The direct source is checked before the attacker, so a ranged shot reads as ARROW
        // whatever the shooter holds.
        if (src.m_7640_() instanceof Projectile) return "ARROW";
        if (src.m_7639_() instanceof KenshiAnimalEntity) return "BITE";
        if (src.m_7639_() instanceof LivingEntity a) return switch (TalkFacts.weaponKind(a)) {
            case "NONE" -> "FIST";
            case "BLUNT_WEAPONS", "HEAVY_WEAPONS", "TOOL" -> "BLUNT";
            // A melee hit from someone holding a ranged weapon still reads as ARROW. Any weapon
            // kind not listed, including unknown ones, reads as BLADE.
            case "CROSSBOWS", "BOW" -> "ARROW";
            default -> "BLADE";
        };
        // The empty string means no kind. onHurt only compares it with FIRE and otherwise passes
        // it on as given.
        return "";
    }

    // =====================================================================
    //  Hurt — wound gambits (BURNING / AVENGE_LOSING / LOW_HP / CALL_FOR_HELP / HIT_TAKEN)
    // =====================================================================

    /** A mob took a hit; {@code healthBefore} is its health prior to the blow. Only a handful of
     *  gambits are rolled here so total chatter stays low. */
    public static void onHurt(KenshiMobBase mob, DamageSource src, float healthBefore)
    {
        if (!(mob.m_9236_() instanceof ServerLevel level) || !mob.m_6084_() || mob.isKnockedOut()) return;
        LivingEntity by = src.m_7639_() instanceof LivingEntity l ? l : null;
        String kind = hitKind(src);
        float h = TalkFacts.health(mob);

        // burning takes precedence over the generic low-HP line
        if (kind.equals("FIRE") && TalkDirector.fire(new TalkContext(level, TalkEvent.BURNING, mob, by))) return;
        // losing to the one who killed a friend
        if (by != null) {
            TalkMemory.Acquaintance a = mob.talk().known(by.m_20148_());
            // Example: at 0.40 health against a friend's killer, this line is tried. At 0.50 it is
            // not.
            if (a != null && a.has(TalkMemory.Tag2.KILLED_MY_FRIEND) && h < 0.45f
                    && TalkDirector.fire(new TalkContext(level, TalkEvent.AVENGE_LOSING, mob, by)
                    .victim(a.friendName, a.friendFemale).intent(TalkLibrary.Intent.ATTACK))) return;
        }
        // low HP — one-shot per descent (crossing 30%)
        if (healthBefore >= 0.30f && h < 0.30f && TalkDirector.fire(
                new TalkContext(level, TalkEvent.LOW_HP, mob, by).hit(kind))) return;

        // outnumbered: call for help, or else admit to losing
        if (by != null && mob.m_217043_().m_188501_() < 0.35f) {
            TalkContext c = new TalkContext(level, TalkEvent.LOSING, mob, by);
            // mayStart is checked before outnumbered so the crowd count is skipped when neither
            // line could start. CALL_FOR_HELP is tried first and LOSING is the fallback.
            if ((TalkDirector.mayStart(c) || TalkDirector.mayStart(
                    new TalkContext(level, TalkEvent.CALL_FOR_HELP, mob, by))) && c.outnumbered(mob)) {
                if (TalkDirector.fire(new TalkContext(level, TalkEvent.CALL_FOR_HELP, mob, by).intent(TalkLibrary.Intent.ATTACK))) return;
                if (TalkDirector.fire(c.intent(TalkLibrary.Intent.ATTACK))) return;
            }
        }
        // a generic hit — small chance to snap a remark
        if (mob.m_217043_().m_188501_() < 0.25f)
            TalkDirector.fire(new TalkContext(level, TalkEvent.HIT_TAKEN, mob, by).hit(kind)
                    .intent(TalkLibrary.Intent.ATTACK));
    }

    // =====================================================================
    //  Combat ticks — only while a target is set
    // =====================================================================

    /**
     * Combat barks while a target is held. {@code drewWeapon=true} marks the start of a fight;
     * otherwise the periodic beats are throttled per mob.
     */
    public static void combatTick(KenshiMobBase mob, boolean drewWeapon)
    {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        LivingEntity t = mob.m_5448_();
        if (t == null) return;

        if (drewWeapon) {
            // entering a fight: the "it is ON" line, or an avenger's vow if this is the killer
            TalkMemory.Acquaintance a = mob.talk().known(t.m_20148_());
            if (a != null && a.has(TalkMemory.Tag2.KILLED_MY_FRIEND) && TalkDirector.fire(
                    new TalkContext(level, TalkEvent.AVENGE_SPOTTED, mob, t)
                            .victim(a.friendName, a.friendFemale).intent(TalkLibrary.Intent.ATTACK)))
                return;
            TalkDirector.fire(new TalkContext(level, TalkEvent.COMBAT_START, mob, t)
                    .intent(TalkLibrary.Intent.ATTACK));
            return;
        }

        // periodic beats only fire ~1× per 2 s per mob
        if ((mob.f_19797_ + mob.m_19879_()) % 40 != 0) return;

        // target is gliding through the air
        if (t.m_21255_()) {
            TalkDirector.fire(new TalkContext(level, TalkEvent.TARGET_FLIES, mob, t)
                    .intent(TalkLibrary.Intent.ATTACK));
            return;
        }
        // target sprinting away beyond 6 blocks → give chase
        Vec3 away = t.m_20182_().m_82546_(mob.m_20182_());
        // 36 is 6 squared. A positive dot product means the target's velocity points away from
        // this mob, so sprinting towards it does not count.
        if (t.m_20142_() && away.m_82556_() > 36 && t.m_20184_().m_82526_(away) > 0) {
            TalkDirector.fire(new TalkContext(level, TalkEvent.TARGET_FLEES, mob, t)
                    .intent(TalkLibrary.Intent.ATTACK));
            return;
        }
        // a 15% chance to claim the fight or name a far stronger foe
        if (mob.m_217043_().m_188501_() < 0.15f) {
            TalkContext c = new TalkContext(level, TalkEvent.WINNING, mob, t);
            TalkContext skilled = new TalkContext(level, TalkEvent.TARGET_SKILLED, mob, t);
            if (!TalkDirector.mayStart(c) && !TalkDirector.mayStart(skilled)) return;   // neither line may start
            // Example: 4 allies against 2 enemies counts as winning. 3 against 2 does not.
            if (c.enemies(mob) == 0 || c.allies(mob) >= c.enemies(mob) * 2)   // no foes left or well outnumbering them
                TalkDirector.fire(c.intent(TalkLibrary.Intent.ATTACK));
            else if (TalkFacts.power(t) > TalkFacts.power(mob) * 1.6f)   // facing a much stronger foe: name it
                TalkDirector.fire(skilled.intent(TalkLibrary.Intent.ATTACK));
        }
    }

    /** {@code target} dodged an attack from {@code attacker}. Three evasions with no gap longer
     *  than 200 ticks trigger a remark, and the count starts over. */
    public static void onEvaded(KenshiMobBase attacker, LivingEntity target)
    {
        if (!(attacker.m_9236_() instanceof ServerLevel level)) return;
        TalkMemory m = attacker.talk();
        long now = level.m_46467_();
        // Example: evasions at ticks 0, 150 and 300 reach three. A gap of 250 ticks restarts the
        // count from that evasion.
        if (now - m.lastEvadeAt > 200L) m.evades = 0;
        m.lastEvadeAt = now;
        if (++m.evades < 3) return;
        // The count resets even if the director declines the remark.
        m.evades = 0;
        TalkDirector.fire(new TalkContext(level, TalkEvent.TARGET_EVADES, attacker, target)
                .intent(TalkLibrary.Intent.ATTACK));
    }

    /** A mob turned to flee from whoever last hurt it. */
    public static void onFlee(KenshiMobBase mob)
    {
        if (mob.m_9236_() instanceof ServerLevel level)
            TalkDirector.fire(new TalkContext(level, TalkEvent.FLEEING, mob, mob.m_21188_())
                    .intent(TalkLibrary.Intent.FLEE));
    }

    // =====================================================================
    //  Prisoner rescue — gratitude
    // =====================================================================

    /** A prisoner was just freed by {@code by}. The prisoner remembers the player as having freed
     *  it and thanks them. */
    public static void onFreed(ServerLevel level, KenshiMobBase freed, Player by)
    {
        TalkMemory.Acquaintance a = freed.talk().meet(by.m_20148_());
        a.add(TalkMemory.Tag2.FREED_ME);
        a.name = TalkFacts.name(by);
        a.female = TalkFacts.female(by);
        TalkDirector.fire(new TalkContext(level, TalkEvent.UNLOCK_MY_CAGE_OR_SHACKLES, freed, by)
                .intent(TalkLibrary.Intent.HELP));
        // word travels: post a rumor against the faction holding the city, if any
        CitySites.City city = Territories.cityAt(level, freed.m_146903_(), freed.m_146907_());
        // A city without a faction, or no city at all, posts against FactionId.NONE. Outside a
        // city the rumor carries an empty city name.
        FactionId owner = city != null && city.faction() != null
                ? FactionId.fromString(city.faction().name())
                : FactionId.NONE;
        // The rumor is posted whether or not the thank-you line was accepted.
        TalkRumors.post(level, TalkRumors.Kind.PRISONERS_FREED,
                FactionId.PLAYER, owner,
                city != null ? city.name() : "", TalkFacts.name(by),
                freed.m_146903_(), freed.m_146907_());
    }

    // =====================================================================
    //  Amputee (when a limb is lost)
    // =====================================================================

    /** A limb was just amputated on {@code mob}: a leg if {@code leg}, otherwise an arm. Fires the
     *  LOST_LEG / LOST_ARM lament. */
    public static void onAmputated(KenshiMobBase mob, boolean leg)
    {
        if (mob.m_9236_() instanceof ServerLevel level)
            TalkDirector.fire(new TalkContext(level, leg ? TalkEvent.LOST_LEG : TalkEvent.LOST_ARM, mob, mob.m_21188_()));
    }
}

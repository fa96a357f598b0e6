package com.alvidor.stealth;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionDoctrine;
import com.alvidor.factions.FactionId;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.race.KenshiRace;
import com.alvidor.talk.TalkDirector;
import com.alvidor.talk.TalkEvent;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Disguise. Wearing a faction's livery can pass a player off as one of that faction's members.
 *
 * <p>{@link #outfit} reads which faction's livery is worn on the most armour pieces;
 * {@link #chance} turns that into odds, adding a bonus when the wearer's race fits the faction and
 * returning zero when {@link FactionDoctrine#heresy} rules the race out.
 *
 * <p>Each faction mob rolls once per outfit version and remembers the result. Changing armour bumps
 * the version; hitting a member of the faction whose livery is worn blows the disguise for the
 * current version.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Disguise {

    /**
     * Worked odds: four matching pieces plus a fitting race give 4 × 0.2 + 0.2 = 1.0; two pieces
     * and an unfitting race give 0.4.
     */
    private static final float PER_PIECE = 0.2F;
    private static final float RACE = 0.2F;
    private static final double MEET_DIST = 24.0;
    private static final String NBT_VER = "KenshiOutfitVer";
    private static final String NBT_BLOWN = "KenshiDisguiseBlown";
    private static final String NBT_TOLD = "KenshiDisguiseToldAt";

    private Disguise() {}

    /** The four armour slots that make up an outfit. */
    private static final EquipmentSlot[] ARMOR =
            {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * The faction whose livery appears on the most armour pieces; the count is stored in
     * {@code pieces[0]}. On a tie the first slot found wins. Null when no piece carries a livery.
     */
    static FactionId outfit(Player p, int[] pieces) {
        FactionId best = null;
        int bestN = 0;
        String[] keys = new String[4];
        for (int i = 0; i < 4; i++) keys[i] = KenshiArmorItem.livery(p.m_6844_(ARMOR[i]));
        for (int i = 0; i < 4; i++) {
            // A slot with an empty livery key counts for no faction.
            if (keys[i].isEmpty()) continue;
            int n = 0;
            // Counts include the slot itself, so any non-empty key scores at least 1.
            for (int j = 0; j < 4; j++) if (keys[i].equals(keys[j])) n++;
            // Strict greater-than keeps the earlier slot in HEAD, CHEST, LEGS, FEET order on a
            // tie.
            if (n > bestN) { bestN = n; best = FactionId.fromString(keys[i]); }
        }
        pieces[0] = bestN;
        return best;
    }

    /** Does this race fit the faction's members? Factions not listed accept any race. */
    static boolean raceFits(FactionId f, KenshiRace r) {
        return switch (f) {
            case HOLY_NATION, HOLY_NATION_OUTLAWS, UNITED_CITIES, TRADERS_GUILD -> r == KenshiRace.HUMAN;
            case SHEK_KINGDOM, BERSERKERS -> r == KenshiRace.SHEK_MALE || r == KenshiRace.SHEK_FEMALE;
            case HIVE_SWARM, WESTERN_HIVE, SOUTHERN_HIVE -> r == KenshiRace.HIVE || r == KenshiRace.HIVE_WARRIOR
                    || r == KenshiRace.HIVE_PRINCE || r == KenshiRace.SOUTHERN_HIVE;
            case SECOND_EMPIRE, SKELETON_LEGION, SKELETON_KNIGHTS, SKELETON_BANDITS ->
                    r == KenshiRace.SKELETON || r == KenshiRace.SKELETON_MK2 || r == KenshiRace.SOLDIER
                    || r == KenshiRace.SCREAMER;
            default -> true;
        };
    }

    /**
     * Odds that a player dressed as {@code f} is read as one of them. Zero when the outfit is not
     * {@code f}'s or the race is heresy to {@code f}; otherwise a share per matching piece plus a bonus
     * when the race fits.
     */
    public static float chance(Player p, FactionId f) {
        int[] n = new int[1];
        if (outfit(p, n) != f) return 0f;
        KenshiRace race = KenshiCharacter.raceKindOf(p);
        if (FactionDoctrine.heresy(f, race)) return 0f;
        return n[0] * PER_PIECE + (raceFits(f, race) ? RACE : 0f);
    }

    /**
     * Does this player pass as a member of {@code mob}'s faction? Only unowned faction mobs within
     * range check. The roll is made once per outfit version and remembered by the mob.
     */
    public static boolean passes(KenshiMobBase mob, Player p) {
        FactionId f = mob.getFactionId();
        // Unaffiliated, player-faction and owned mobs never see through to a faction check.
        if (f == FactionId.NONE || f == FactionId.PLAYER || mob.getOwnerUUID().isPresent()) return false;
        int[] n = new int[1];
        if (outfit(p, n) != f) return false;                  // not wearing this faction's livery
        // Compared squared to skip a square root: 24 blocks is 576.
        if (mob.m_20280_(p) > MEET_DIST * MEET_DIST) return false;   // too far to eyeball the cloth
        int ver = p.getPersistentData().m_128451_(NBT_VER);
        // The blown marker is "FACTION@version"; any armour change bumps the version, so it no
        // longer matches.
        if ((f.name() + "@" + ver).equals(p.getPersistentData().m_128461_(NBT_BLOWN))) return false;

        Integer mem = mob.disguiseSeen(p.m_20148_());
        // Memory packs the outfit version above bit 0 and the result in bit 0: version 3 passed is
        // 7. A stale version rerolls.
        if (mem != null && mem >> 1 == ver) return (mem & 1) == 1;
        // A roll below the chance passes, so a chance of 1.0 always passes and 0 never does.
        boolean ok = mob.m_217043_().m_188501_() < chance(p, f);
        mob.rememberDisguise(p.m_20148_(), (ver << 1) | (ok ? 1 : 0));
        tell(p, mob, ok);
        // A failed roll calls the disguise out.
        if (!ok) TalkDirector.fire(TalkEvent.DISGUISE_BLOWN, mob, p);
        return ok;
    }

    private static void tell(Player p, KenshiMobBase mob, boolean ok) {
        if (!(p instanceof ServerPlayer sp)) return;
        long now = sp.m_9236_().m_46467_();
        // The timestamp lives on the player, so this limit is shared across every mob that rolls.
        if (now - p.getPersistentData().m_128454_(NBT_TOLD) < 60L) return;    // at most once per 60 ticks
        p.getPersistentData().m_128356_(NBT_TOLD, now);
        // true shows the message above the hotbar instead of in chat.
        sp.m_5661_(Component.m_237110_(
                ok ? "alvidor.disguise.pass" : "alvidor.disguise.fail", mob.m_5446_()), true);
    }

    /** Any armour change bumps the outfit version, so mobs roll the new outfit afresh. */
    @SubscribeEvent
    public static void onEquip(LivingEquipmentChangeEvent e) {
        // Versions are kept server-side only.
        if (!(e.getEntity() instanceof Player p) || p.m_9236_().m_5776_()) return;
        if (e.getSlot().m_20743_() != EquipmentSlot.Type.ARMOR) return;
        // An unchanged stack in the slot does not bump the version.
        if (ItemStack.m_41728_(e.getFrom(), e.getTo())) return;
        // A missing key reads as 0, so the first change stores 1.
        p.getPersistentData().m_128405_(NBT_VER, p.getPersistentData().m_128451_(NBT_VER) + 1);
    }

    /**
     * Hitting a member of the faction whose livery is worn blows the disguise for the current outfit
     * version.
     */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent e) {
        if (!(e.getSource().m_7639_() instanceof Player p)
                || !(e.getEntity() instanceof KenshiMobBase mob)) return;
        int[] n = new int[1];
        FactionId f = outfit(p, n);
        // Only hitting the faction whose livery is worn counts; hits on others leave the disguise
        // alone.
        if (f == null || f != mob.getFactionId()) return;
        String was = p.getPersistentData().m_128461_(NBT_BLOWN);
        String now = f.name() + "@" + p.getPersistentData().m_128451_(NBT_VER);
        // Stored on every hit, but the talk event fires only when the marker changes.
        p.getPersistentData().m_128359_(NBT_BLOWN, now);
        if (!now.equals(was)) TalkDirector.fire(TalkEvent.DISGUISE_BLOWN, mob, p); // once per outfit version
    }
}

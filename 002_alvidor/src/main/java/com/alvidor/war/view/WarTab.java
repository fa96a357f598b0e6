package com.alvidor.war.view;

import com.alvidor.combat.Woundedness;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Fighter;
import com.alvidor.war.Intel;
import com.alvidor.war.Stage;
import com.alvidor.war.Stages;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** What the war tab shows, for one player.
 *
 *  This is a VIEW over CampaignData: it reads the world and returns display
 *  models. Nothing here writes.
 */
public final class WarTab
{
    /** Close enough to the target that an incoming campaign is always seen. */
    static final double SEEN_RANGE = 1500.0;
    /** …otherwise, how long after its first journal entry a far one is seen. */
    static final long SEEN_AFTER = 60 * 20L;
    static final int JOURNAL = 5;

    private WarTab() {}

    /** One campaign's whole picture. Everything the tab shows is in here, so the
     *  holder draws it and decides nothing. */
    public record Card(UUID id, boolean incoming, Campaign.Kind kind, String faction, String who,
        String target, Stage stage, int eta, int alive, int start, int wounded, int loot,
        List<String> journal, @Nullable Intel intel, boolean scouting) {}

    /** Every war this player can see: campaigns their side fights, and invasions
     *  aimed at their side that have been seen. Scouts are only shown to their own
     *  side. Incoming cards come first, soonest arrival first. */
    public static List<Card> cards(ServerPlayer sp)
    {
        ServerLevel level = sp.f_8924_.m_129783_();
        CampaignData data = CampaignData.get(level);
        PlayerFactionData pfd = PlayerFactionData.get(level);
        UUID side = pfd.leaderOf(sp.m_20148_());
        long now = level.m_46467_();
        List<Card> in = new ArrayList<>();
        List<Card> mine = new ArrayList<>();
        for (Campaign c : data.all())
        {
            // Closed campaigns and non-war campaigns are never shown to anyone.
            if (c.stage() == Stage.CLOSED || !c.isWar()) continue;
            // A campaign is our own when its owner's leader matches the viewer's leader. Campaigns
            // with no owner are never our own.
            boolean own = c.owner != null && pfd.leaderOf(c.owner).equals(side);
            if (own) { mine.add(card(level, data, sp.m_20148_(), c, false, now)); continue; }
            // Another side's scouts are never shown, not even when they target us.
            if (c.kind == Campaign.Kind.SCOUT) continue;
            UUID tp = c.target.player();
            // Only campaigns aimed at a player on the viewer's side can be incoming. A target with
            // no player is skipped.
            if (tp == null || !pfd.leaderOf(tp).equals(side)) continue;
            if (seen(c, now)) in.add(card(level, data, sp.m_20148_(), c, true, now));
        }
        // Sorting is by ETA ascending, so -1 (neither on the road nor mustering) sorts ahead of
        // every real arrival. Own campaigns are appended after, in data.all() order.
        in.sort(Comparator.comparingInt(Card::eta));
        in.addAll(mine);
        return in;
    }

    public static String who(ServerLevel level, Campaign c)
    {
        // An owner whose profile is not in the cache shows as "?".
        return c.owner != null
            ? level.m_7654_().m_129927_().m_11002_(c.owner).map(GameProfile::getName).orElse("?")
            : FactionId.fromString(c.faction).displayName();
    }

    private static boolean seen(Campaign c, long now)
    {
        // Distance is measured in x and z only. For example, being 900 east and 1200 south of the
        // target gives exactly 1500, which counts as seen.
        if (Math.hypot(c.x - c.target.x(), c.z - c.target.z()) <= SEEN_RANGE) return true;
        // SEEN_AFTER is 1200 ticks. A far campaign with an empty journal stays unseen until it
        // comes within range.
        return !c.journal().isEmpty() && now - c.journal().get(0).tick() >= SEEN_AFTER;
    }

    private static Card card(ServerLevel level, CampaignData data, UUID viewer, Campaign c, boolean incoming, long now)
    {
        String who = who(level, c);

        // ETA in seconds. -1 when the campaign is neither on the road nor mustering.
        int eta = -1;
        // etaTicks is divided by the pace multiplier, then by 20 ticks per second. For example,
        // 2400 ticks at pace 2 gives 60 s. While mustering, the straight-line distance divided by
        // the speed is treated as ticks.
        if (c.stage().onRoad() && c.march != null)
            eta = (int) (c.march.etaTicks() / Stages.pace(c) / 20.0);
        else if (c.stage() == Stage.MUSTER)
            eta = (int) (Math.hypot(c.x - c.target.x(), c.z - c.target.z())
                / Stages.speed(c) / 20.0);

        int wounded = 0;
        for (Fighter f : c.roster())
        {
            // Fighters without limb data never count as wounded.
            CompoundTag t = f.body().m_128469_("KenshiLimbs");
            if (t.m_128456_()) continue;
            if (Woundedness.condition(LimbHealthData.fromNbt(t)) < 0.35f) wounded++;
        }

        int loot = 0;
        // This counts items, not stacks: two stacks of 16 give 32.
        for (ItemStack s : c.cargo.loot()) loot += s.m_41613_();

        List<String> j = new ArrayList<>();
        List<Campaign.Entry> all = c.journal();
        // This keeps the last JOURNAL entries, oldest first, or fewer if the journal is shorter.
        for (int i = Math.max(0, all.size() - JOURNAL); i < all.size(); i++)
            j.add(all.get(i).why());

        boolean scouting = false;
        // Scouting is only worked out for incoming cards. One of the viewer's own scouts aimed at
        // this campaign counts unless it is heading home.
        if (incoming) for (Campaign s : data.ofOwner(viewer))
            if (s.kind == Campaign.Kind.SCOUT && c.id.equals(s.target.campaign()) && s.stage() != Stage.HOMEWARD)
                scouting = true;

        // Player-owned campaigns show the PLAYER faction name instead of their faction string.
        // Intel is attached only to incoming cards.
        return new Card(c.id, incoming, c.kind, c.owner != null ? FactionId.PLAYER.name() : c.faction,
            who, c.target.name(), c.stage(), eta, c.alive(), c.startCount, wounded, loot, j,
            incoming ? data.intel(viewer, c.id) : null, scouting);
    }

}

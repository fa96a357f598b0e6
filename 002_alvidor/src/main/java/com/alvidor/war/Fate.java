package com.alvidor.war;

import com.alvidor.alife.WorldSim;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionDoctrine;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.inventory.ProstheticContainer;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.worldgen.city.CityIndex;
import com.alvidor.worldgen.city.CitySites;

import java.util.List;
import java.util.UUID;
import java.util.function.IntSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * What happens to a beaten fighter: executed, captured into the winner's city cages, or left alone, decided by the
 * winner's war doctrine.
 */
public final class Fate {
    private Fate() {
    }

    /** What the winner does with a beaten fighter. */
    public enum Verdict {
        /** Killed. */
        EXECUTE,
        /** Held in the cages of the winner's city. */
        CAPTURE,
        /** Not touched. */
        LEAVE
    }

    /** Lowest relation at which a captive is still taken rather than executed. */
    static final int GRUDGE = -50;

    /** The fate for {@code f} when {@code winner} beats {@code loser}, without touching him. */
    static Verdict judge(ServerLevel level, Campaign winner, Campaign loser, Fighter f) {
        FactionId wf = FactionId.fromString(winner.faction);
        // A HERESY doctrine judges the body itself, so a stand-in is raised from the saved tag and discarded afterwards.
        KenshiMobBase body = winner.owner == null && WarDoctrine.of(wf).ruthless() == WarDoctrine.Ruthless.HERESY
                ? Fold.phantom(level, f.body()) : null;
        try {
            // The relation is read lazily, so only the default doctrine branch queries it. A
            // player loser uses his reputation with the winner's faction; otherwise the relation
            // between the two factions is used.
            return verdict(level, winner.owner, wf, body,
                    () -> loser.owner != null ? FactionManager.get(level).getPlayerReputation(loser.owner, wf)
                            : FactionManager.get(level).getRelation(wf, FactionId.fromString(loser.faction)),
                    cells(level, winner) != null);
        } finally {
            if (body != null) body.m_146870_();
        }
    }

    /**
     * Which fate a win earns under the winner's faction doctrine. {@code cells} tells whether the winner has cages to
     * hold a captive.
     */
    public static Verdict verdict(ServerLevel level, @Nullable UUID winnerOwner, FactionId wf,
            @Nullable KenshiMobBase body, IntSupplier relation, boolean cells) {
        // A player's campaign neither executes nor captures.
        if (winnerOwner != null) return Verdict.LEAVE;
        WarDoctrine.Rule rule = WarDoctrine.of(wf);
        return switch (rule.ruthless()) {
            case ALL -> Verdict.EXECUTE;
            case HERESY -> {
                // Without a body to judge, or with a heretic race or any prosthetic, he is executed.
                boolean heretic = body == null || FactionDoctrine.heresy(wf, KenshiCharacter.raceKindOf(body))
                        || prosthetic(body.getLimbs());
                // Even a body that is not heretical is executed when there are no cages.
                yield heretic ? Verdict.EXECUTE : cells ? Verdict.CAPTURE : Verdict.EXECUTE;
            }
            default ->
                    // Captured if the relation is not below the grudge and there are cages, else executed.
                    relation.getAsInt() >= GRUDGE && cells ? Verdict.CAPTURE : Verdict.EXECUTE;
        };
    }

    /**
     * Carry out the verdict: an execution counts him as fallen; a capture takes him off the campaign and, for a
     * player's campaign, records him as a captive in the winner's city and tells the owner.
     */
    static void apply(ServerLevel level, Campaign winner, Campaign loser, Fighter f, Verdict v) {
        switch (v) {
            case EXECUTE -> Campaigns.fallen(level, loser, f.id, "добит победителем");
            case CAPTURE -> {
                // Cages are checked again here. With no city he still leaves the campaign, but no
                // captive is recorded.
                CitySites.City city = cells(level, winner);
                Fighter gone = loser.remove(f.id);
                // Already off the campaign: nothing is recorded or logged.
                if (gone == null) return;
                // Only a player's man becomes a recorded captive; anyone else simply leaves the
                // campaign.
                if (city != null && loser.owner != null) {
                    CompoundTag rec = new CompoundTag();
                    rec.m_128362_("owner", loser.owner);
                    rec.m_128365_("body", gone.body());
                    rec.m_128359_("name", gone.name);
                    rec.m_128359_("city", city.name());
                    WorldSim.get(level).settlement(city).captives.add(rec);
                    WorldSim.get(level).m_77762_();
                    // Out of the campaign - and out of his home squad too.
                    if (gone.homeSquad != null) dropFromSquad(level, loser, gone);
                    ServerPlayer sp = Campaigns.ownerOnline(level, loser);
                    if (sp != null)
                        sp.m_5661_(Component.m_237110_("alvidor.war.captured",
                                new Object[]{gone.name, city.name()}), false);
                }
                WarLog.note(loser, gone.name + " в плену у " + winner.faction);
                CampaignData.get(level).m_77762_();
            }
            case LEAVE -> {}
        }
    }

    /** Take a captured man off the player's squad he still belongs to. */
    private static void dropFromSquad(ServerLevel level, Campaign c, Fighter f) {
        PlayerSquadData psd = PlayerSquadData.get(level);
        Squad s = psd.findSquad(c.owner, f.homeSquad);
        // The squad data is marked only when remove reports the member was there.
        if (s != null && s.getMembers().remove(f.id)) psd.m_77762_();
    }

    /**
     * The winner's home city if it has cages to hold captives; {@code null} for a player's campaign or a doctrine that
     * eats its captives.
     */
    @Nullable
    static CitySites.City cells(ServerLevel level, Campaign winner) {
        // Player campaigns and doctrines that eat their captives never hold anyone, so verdict
        // cannot give CAPTURE for them.
        if (winner.owner != null || WarDoctrine.of(FactionId.fromString(winner.faction)).eats()) return null;
        CitySites.City city = Targets.city(level, winner.origin.name());
        if (city == null) return null;
        List<BlockPos> cages = CityIndex.of(level, city).all(CityIndex.Kind.CAGE);
        // A city whose index lists no CAGE counts as having no cells.
        return cages.isEmpty() ? null : city;
    }

    /** Whether any prosthetic slot holds a prosthetic limb. */
    private static boolean prosthetic(LimbHealthData limbs) {
        // No limb data counts as no prosthetic.
        if (limbs == null) return false;
        for (LimbType lt : ProstheticContainer.SLOTS)
            if (limbs.isProsthetic(lt)) return true;
        return false;
    }
}

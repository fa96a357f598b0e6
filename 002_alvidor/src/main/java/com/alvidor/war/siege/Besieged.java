package com.alvidor.war.siege;

import com.alvidor.factions.FactionId;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Stage;
import com.alvidor.war.Targets;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Is a place under siege? Answers from the raid campaigns in {@link CampaignData}. Stateless.
 */
public final class Besieged {
    private Besieged() {
    }

    /**
     * Whether a campaign in this stage stands at its target.
     */
    public static boolean atTarget(Stage s) {
        // Earlier stages are not at the target, so they never count as a siege.
        return s == Stage.APPROACH || s == Stage.CAMP || s == Stage.BOMBARD
                || s == Stage.ASSAULT || s == Stage.OUTCOME;
    }

    /**
     * The raid campaign standing at a target within {@code radius} of this position, if any.
     * Only the overworld has sieges.
     */
    @Nullable
    public static Campaign near(ServerLevel level, BlockPos p, int radius) {
        // Every other dimension always answers null.
        if (level.m_46472_() != Level.f_46428_) {
            return null;
        }
        var data = CampaignData.get(level);
        // Squared in long arithmetic: a radius of 50,000 squares to 2.5 billion, which would
        // overflow int.
        long r2 = (long) radius * radius;
        for (var c : data.all()) {
            // Returns the first match in data.all() order. Only horizontal distance counts.
            if (c.kind != Campaign.Kind.RAID || !atTarget(c.stage())) {
                continue;
            }
            long dx = c.target.x() - p.m_123341_();
            long dz = c.target.z() - p.m_123343_();
            if (dx * dx + dz * dz <= r2) {
                return c;
            }
        }
        return null;
    }

    /**
     * Whether this position is under siege.
     */
    public static boolean under(ServerLevel level, BlockPos p, int radius) {
        return near(level, p, radius) != null;
    }

    /**
     * The besieging faction near {@code center}, using the default radius of 160.
     */
    @Nullable
    public static FactionId faction(ServerLevel level, BlockPos center) {
        // 160 gives a squared radius of 25,600.
        return faction(level, center, 160);
    }

    /**
     * The plan of the besieged city, if the siege near this position targets a known city.
     */
    @Nullable
    public static CityPlan plan(ServerLevel level, BlockPos p, int radius) {
        var c = near(level, p, radius);
        // An empty key means the campaign has no city target.
        if (c == null || c.target.key().isEmpty()) {
            return null; // no city target to plan
        }
        var city = Targets.city(level, c.target.name());
        return city == null ? null : CityPlan.of(city, level.m_7328_());
    }

    /**
     * Whether the siege near this position has reached the assault or its outcome.
     */
    public static boolean assault(ServerLevel level, BlockPos p, int radius) {
        var c = near(level, p, radius);
        return c != null && (c.stage() == Stage.ASSAULT || c.stage() == Stage.OUTCOME);
    }

    /**
     * Cities targeted by raids at their target that involve a player.
     */
    public static List<CitySites.City> staked(ServerLevel level) {
        var out = new ArrayList<CitySites.City>();
        if (level.m_46472_() != Level.f_46428_) {
            return out;
        }
        for (var c : CampaignData.get(level).all()) {
            // There is no distance filter here. A city targeted by two such campaigns appears
            // twice.
            if (c.kind == Campaign.Kind.RAID && atTarget(c.stage()) && !c.target.key().isEmpty()
                    && Siege.playerInvolved(c)) {
                var city = Targets.city(level, c.target.name());
                if (city != null) {
                    out.add(city);
                }
            }
        }
        return out;
    }

    /**
     * The besieging faction within an explicit radius: the player if the campaign has an owner.
     */
    @Nullable
    public static FactionId faction(ServerLevel level, BlockPos p, int radius) {
        var c = near(level, p, radius);
        if (c == null) {
            return null;
        }
        // Any owner makes the besieger the player, whatever c.faction says.
        return c.owner != null ? FactionId.PLAYER : FactionId.fromString(c.faction);
    }
}

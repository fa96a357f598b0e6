package com.alvidor.city;

import com.alvidor.item.EconomyHelper;
import com.alvidor.territory.TerritoryData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Collects the weekly rent for territory claims in kats. An owner who cannot pay is
 * warned, and evicted once the rent is overdue past the grace period.
 */
public final class EnclaveTicker {
    private EnclaveTicker() {}

    /** How often rent is due — one game WEEK. */
    public static final long PERIOD_DAYS = 7;

    /** Once a day: collect from the claims whose rent has come due. A claim that never
     *  paid rent is due at once. */
    public static void dailyTick(ServerLevel level, long day) {
        TerritoryData data = TerritoryData.get(level);

        // Due claims are gathered first, so the loop below can remove and re-add claims without
        // iterating the collection it changes.
        List<TerritoryData.Claim> due = new ArrayList<>();
        for (TerritoryData.Claim c : data.claims()) {
            // A negative rent day (never paid) counts as a full period, so the claim is due today.
            long since = c.rentDay() < 0 ? PERIOD_DAYS : day - c.rentDay();
            if (since >= PERIOD_DAYS) due.add(c);
        }
        if (due.isEmpty()) return;

        for (TerritoryData.Claim c : due) {
            int rent = Enclave.weeklyRent(c.width(), c.depth());
            ServerPlayer owner =
                    level.m_7654_().m_6846_().m_11259_(c.owner());
            // An offline owner never pays. A short balance stops the check before any kats are
            // taken.
            boolean paid = owner != null
                    && EconomyHelper.katBalance(owner) >= rent
                    && EconomyHelper.tryRemoveKats(owner, rent);
            if (paid) {
                data.removeClaim(c);
                // The claim is replaced with one carrying today as its rent day, which restarts
                // the week.
                data.addClaim(c.withRentDay(day));
                owner.m_5661_(Component
                        .m_237110_("alvidor.msg.house.rent_paid", new Object[]{rent})
                        .m_130940_(ChatFormatting.GRAY), true);
            } else {
                // Unpaid: evict once overdue past the grace period, otherwise warn an online
                // owner how many days are left.
                long overdue = c.rentDay() < 0 ? 0 : day - c.rentDay() - PERIOD_DAYS;
                // With rentDay 0 and day 14, overdue is 14 - 0 - 7 = 7, which evicts. Day 10 gives
                // 3 and a warning of 4 days left. A claim that never paid counts 0 overdue, so it
                // is warned each day and never evicted.
                if (Enclave.evict(overdue)) {
                    data.removeClaim(c);
                    if (owner != null) owner.m_213846_(Component
                            .m_237115_("alvidor.msg.house.evicted")
                            .m_130940_(ChatFormatting.RED));
                } else if (owner != null) {
                    owner.m_213846_(Component
                            .m_237110_("alvidor.msg.house.rent_due", new Object[]{
                                    rent, PERIOD_DAYS - Math.max(0, overdue)})
                            .m_130940_(ChatFormatting.RED));
                }
            }
        }
    }
}

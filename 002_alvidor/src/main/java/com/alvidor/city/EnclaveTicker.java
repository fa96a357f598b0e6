/*
 * Collects weekly rent for territory claims once per day. The first pass moves the rent and war
 * marks of offline owners one day later, so their countdown pauses. It also gathers online owners
 * whose last payment is at least 7 days old. The second pass tries to take payment from each
 * gathered claim. On success the claim is replaced with rentDay set to today. Otherwise the
 * overdue days are passed to Enclave.evict, which either removes the claim or leads to a warning.
 */
package com.alvidor.city;

import com.alvidor.diag.EventJournal;
import com.alvidor.item.EconomyHelper;
import com.alvidor.territory.TerritoryData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Бытовой учёт анклава: недельная квартплата и выселение. Плата берётся только
 * с владельцев в сети.
 */
public final class EnclaveTicker {
    private EnclaveTicker() {}

    /** Квартплата спрашивается раз в неделю. */
    public static final long PERIOD_DAYS = 7;

    public static void dailyTick(ServerLevel level, long day) {
        var data = TerritoryData.get(level);
        List<TerritoryData.Claim> due = new ArrayList<>();
        // The loop goes over a copy because addClaim changes the claim list during the pass.
        for (var c : List.copyOf(data.claims())) {
            var owner = level.m_7654_().m_6846_().m_11259_(c.owner());
            if (owner == null) {
                // оффлайн — деньги взять негде, и отсчёт тоже стоит:
                // сдвигаем отметки на день вперёд
                if (c.rentDay() >= 0 || c.warDay() >= 0) data.addClaim(new TerritoryData.Claim(
                        c.owner(), c.x0(), c.z0(), c.x1(), c.z1(), c.faction(),
                        c.warDay() >= 0 ? c.warDay() + 1 : -1,
                        c.rentDay() >= 0 ? c.rentDay() + 1 : -1));
                continue;
            }
            // rentDay < 0 значит ещё не платил ни разу.
            long gap = c.rentDay() < 0 ? PERIOD_DAYS : day - c.rentDay();
            // rentDay 10 on day 17 gives a gap of 7, so the claim is due; a claim that was never
            // paid is due at once.
            if (gap >= PERIOD_DAYS) {
                due.add(c);
            }
        }
        if (due.isEmpty()) return;

        for (var c : due) {
            int rent = Enclave.weeklyRent(c.width(), c.depth());
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(c.owner());
            // The balance check runs first and short-circuits, so tryRemoveKats is only called
            // when the owner can cover the full rent.
            boolean paid = owner != null
                && EconomyHelper.katBalance(owner) >= rent
                && EconomyHelper.tryRemoveKats(owner, rent);
            if (paid) {
                // Claims are swapped out by remove and re-add rather than changed in place.
                data.removeClaim(c);
                data.addClaim(c.withRentDay(day));
                owner.m_5661_(Component
                    .m_237110_("alvidor.msg.house.rent_paid", rent)
                    .m_130940_(ChatFormatting.GRAY), true);
                continue;
            }
            // rentDay 10 on day 19 gives 19-10-7=2 overdue days; a claim that was never paid
            // counts as 0.
            long overdue = c.rentDay() < 0 ? 0 : day - c.rentDay() - PERIOD_DAYS;
            if (Enclave.evict(overdue)) {
                data.removeClaim(c);
                EventJournal.write("house",
                    "выселен за неуплату: " + c.owner() + " лот " + c.x0() + "," + c.z0());
                if (owner != null) owner.m_213846_(
                    Component.m_237115_("alvidor.msg.house.evicted")
                        .m_130940_(ChatFormatting.RED));
            } else if (owner != null) {
                // The days left shown are 7 minus the overdue days: 2 overdue days give 5.
                owner.m_213846_(
                    Component.m_237110_("alvidor.msg.house.rent_due",
                            rent, PERIOD_DAYS - Math.max(0, overdue))
                        .m_130940_(ChatFormatting.RED));
            }
        }
    }
}

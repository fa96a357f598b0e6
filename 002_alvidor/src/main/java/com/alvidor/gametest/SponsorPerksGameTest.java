/*
 * Game tests for sponsor perks: which perks each nickname gets, the pet grant, which halo settings
 * are kept for a player, and when an emote request is accepted. Each test creates fake players,
 * runs its checks, and removes the players in a finally block. The emote test also resets the
 * shared EmoteServer state before and after its checks, so state left by one test cannot leak into
 * another.
 */
package com.alvidor.gametest;

import com.alvidor.cosmetic.EmoteServer;
import com.alvidor.cosmetic.Emotes;
import com.alvidor.cosmetic.Halo;
import com.alvidor.cosmetic.HaloSettings;
import com.alvidor.cosmetic.Perk;
import com.alvidor.cosmetic.SponsorPerks;
import com.alvidor.pet.PetGrants;
import com.alvidor.pet.PetKind;
import com.mojang.authlib.GameProfile;

import java.util.Set;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Спонсорские перки, их настройки и гейты прав.
 *
 * Игроки - FakePlayer'ы с заданным ником и случайным UUID.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class SponsorPerksGameTest {

    /**
     * The UUID is random on every call, so any perk the checks expect can only depend on the
     * nickname. The caller must remove the returned player from the level itself; both tests do
     * this in finally.
     */
    private static ServerPlayer player(ServerLevel level, String nick) {
        ServerPlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), nick));
        level.m_8834_(p);
        return p;
    }

    /**
     * Five players cover the cases: the author with every perk, two nicknames with partial perk
     * sets, one with emotes only, and one with no sponsor perks.
     */
    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 60)
    public static void perksFollowSignedList(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer author = player(level, "Author0001");
        ServerPlayer wise = player(level, "AuroraSun");
        ServerPlayer alinke = player(level, "birchleaf");
        ServerPlayer reno = player(level, "cedarstone");
        ServerPlayer nobody = player(level, "simple_player");
        try {
            // The result is a set, so a size equal to the number of Perk constants means the
            // author holds every perk exactly once.
            h.m_246336_(SponsorPerks.of(author).size() == Perk.values().length,
                    "у автора не все перки: " + SponsorPerks.of(author));
            // containsAll lets this player hold extra perks besides the three listed, but
            // HALO_HEARTS must be absent.
            h.m_246336_(SponsorPerks.of(wise).containsAll(Set.of(
                            Perk.CROWN, Perk.LASERS, Perk.EMOTES))
                            && !SponsorPerks.of(wise).contains(Perk.HALO_HEARTS),
                    "у aurorasun должны быть корона, лазеры и эмоции: "
                            + SponsorPerks.of(wise));
            // Unlike the check above, equals demands exactly this set, so any extra perk for this
            // nickname fails it.
            h.m_246336_(SponsorPerks.of(alinke).equals(Set.of(Perk.EMOTES)),
                    "у birchleaf (питомец и знак по нику) только эмоции: "
                            + SponsorPerks.of(alinke));
            h.m_246336_(SponsorPerks.of(reno).equals(Set.of(
                            Perk.HALO_NETHERITE, Perk.EMOTES)),
                    "у cedarstone незерит и эмоции: " + SponsorPerks.of(reno));
            h.m_246336_(SponsorPerks.of(nobody).isEmpty(),
                    "перки у того, у кого нет ничего спонсорского");

            // Право на питомца Агну.
            h.m_246336_(PetGrants.allows("cedarstone", UUID.randomUUID(),
                            PetKind.AGNU)
                            && !PetGrants.allows("birchleaf", UUID.randomUUID(),
                            PetKind.AGNU),
                    "Агну выдан не тому");

            // Настройку получает только перкованный: своя часть сохраняется,
            // чужая нет.
            HaloSettings.set(author, new HaloSettings.Entry(
                    true, 1.0f, true, true, Halo.HEARTS.ordinal()));
            // The author holds every perk, so the whole requested entry is expected back,
            // including the HEARTS halo index.
            HaloSettings.Entry authorEntry = HaloSettings.of(author);
            h.m_246336_(authorEntry.crown() && authorEntry.lasers()
                            && authorEntry.kind() == Halo.HEARTS.ordinal(),
                    "автору не записались корона, лазеры и сердечки: " + authorEntry);

            HaloSettings.set(wise, new HaloSettings.Entry(
                    true, 1.0f, true, true, Halo.HEARTS.ordinal()));
            // The same request for a player without HALO_HEARTS keeps crown and lasers, but kind
            // is expected to come back as -1, so only the disallowed part of the entry is dropped.
            HaloSettings.Entry wiseEntry = HaloSettings.of(wise);
            h.m_246336_(wiseEntry.crown() && wiseEntry.lasers() && wiseEntry.kind() == -1,
                    "у aurorasun корона и лазеры должны записаться, а чужой знак - нет: " + wiseEntry);

            // Без права на корону и лазеры они не записываются.
            HaloSettings.set(alinke, new HaloSettings.Entry(
                    true, 1.0f, true, true, 1));
            // This player has only EMOTES, so crown and lasers must both read false even though
            // the request set them to true.
            h.m_246336_(!HaloSettings.of(alinke).crown() && !HaloSettings.of(alinke).lasers(),
                    "без перка записались корона или лазеры");

            // Без перков хранится значение по умолчанию.
            HaloSettings.set(nobody, new HaloSettings.Entry(
                    true, 1.0f, true, true, 1));
            // For a player with no perks the stored value must equal DEFAULT as a whole, and
            // eligible must be false.
            h.m_246336_(HaloSettings.of(nobody).equals(HaloSettings.Entry.DEFAULT)
                            && !HaloSettings.eligible(nobody),
                    "чужому записалась настройка");

            // Право на один знак не даёт права на другой.
            h.m_246336_(HaloSettings.haloAllowed(author, Halo.GOLD)
                            && HaloSettings.haloAllowed(reno, Halo.NETHERITE)
                            && !HaloSettings.haloAllowed(wise, Halo.HEARTS)
                            && !HaloSettings.haloAllowed(reno, Halo.GOLD),
                    "права на знак определены неверно");
        } finally {
            // This runs even when a check throws, so players with these fixed nicknames are not
            // left in the level for later tests.
            for (ServerPlayer p : new ServerPlayer[]{author, wise, alinke, reno, nobody}) {
                level.m_143261_(p, Entity.RemovalReason.DISCARDED);
            }
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 60)
    public static void emotesNeedPerkAndAreNotSpammed(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer author = player(level, "Author0001");
        ServerPlayer nobody = player(level, "simple_player");
        // Emote state in EmoteServer outlives a single test, so it is cleared first to stop an
        // earlier emote or pause from changing these results.
        EmoteServer.clearAll();
        try {
            // Ставим игроков на землю перед запросами эмоций.
            author.m_6853_(true);
            nobody.m_6853_(true);

            // The wheel holds six emotes, and the loop requires each index from 0 to 5 to map to a
            // scene of at least 0.
            h.m_246336_(Emotes.COUNT == 6, "в колесе должно быть 6 эмоций");
            for (int i = 0; i < Emotes.COUNT; i++) {
                h.m_246336_(Emotes.scene(i) >= 0,
                        "у эмоции " + i + " нет клипа в списке сценок");
            }

            // Without the emote perk the request must leave the player with no current emote,
            // which reads as -1.
            EmoteServer.request(nobody, 0);
            h.m_246336_(EmoteServer.current(nobody.m_20148_()) == -1,
                    "эмоция заработала без перка");

            // 99 is outside 0..5, so even a player with the perk must stay at -1.
            EmoteServer.request(author, 99);
            h.m_246336_(EmoteServer.current(author.m_20148_()) == -1,
                    "принят номер вне колеса");

            EmoteServer.request(author, 2);
            h.m_246336_(EmoteServer.current(author.m_20148_()) == 2,
                    "эмоция автора не началась");

            // Второй запрос в тот же тик игнорируется.
            EmoteServer.request(author, 3);
            // Index 3 is requested in the same tick as 2, so the current emote must still be 2.
            h.m_246336_(EmoteServer.current(author.m_20148_()) == 2,
                    "вторая эмоция в тот же тик прошла мимо паузы");

            // Requesting -1 ends the running emote.
            EmoteServer.request(author, -1);
            h.m_246336_(EmoteServer.current(author.m_20148_()) == -1,
                    "эмоция не закончилась по запросу");
        } finally {
            // Cleared again so the author's emote state does not carry over into later tests.
            EmoteServer.clearAll();
            level.m_143261_(author, Entity.RemovalReason.DISCARDED);
            level.m_143261_(nobody, Entity.RemovalReason.DISCARDED);
        }
        h.m_177412_();
    }
}

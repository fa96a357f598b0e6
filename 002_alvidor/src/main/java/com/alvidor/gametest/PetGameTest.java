/*
 * Game tests for the pet system, run on a shared platform structure. They check the signed grant
 * list, that pets enter the world only through PetManager, that pets cannot be hurt or saved, that
 * gear survives re-summoning, that talk rules exist, that the crossbow cooldown works, and that
 * each kind matches its race. Each test spawns its own fake players, removes every pet it spawned
 * and then marks itself passed, so no pet carries over into another test.
 */
package com.alvidor.gametest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.alvidor.combat.RangedGate;
import com.alvidor.entity.Gender;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.ai.flight.ElytraGear;
import com.alvidor.pet.PetEntity;
import com.alvidor.pet.PetGrants;
import com.alvidor.pet.PetKind;
import com.alvidor.pet.PetManager;
import com.alvidor.support.SupportInfo;
import com.alvidor.talk.TalkFacts;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Игровые тесты системы питомцев: подпись списка допуска, появление только
 * через менеджер, бессмертие и несохранение в чанк, сохранность экипировки,
 * правила реплик, редкая стрельба и соответствие вида питомца его расе.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("alvidor")
public class PetGameTest {

    /**
     * Name of the structure template shared by every test in this class; the class turns prefixing
     * off, so tests refer to it by this bare name.
     */
    private static final String PLATFORM = "gametest_platform";

    /**
     * Builds a fake server player with a fresh random UUID and the given nick, so grant checks in
     * these tests depend only on the nick. The player stands at the centre of the block at
     * relative (3, 2, 3).
     */
    private static ServerPlayer player(GameTestHelper h, String nick) {
        ServerPlayer p = new FakePlayer(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), nick));
        // Converts the test-local position into world coordinates, so the player stands inside
        // this test's platform whichever way the structure is placed.
        BlockPos at = h.m_177449_(new BlockPos(3, 2, 3));
        // Adding 0.5 to x and z puts the player in the middle of the block rather than on its
        // corner.
        p.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        return p;
    }

    // --- подпись и допуск ---

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void petsysGrantsAreSigned(GameTestHelper h) throws Exception {
        // The whole grant list has to pass its signature check before any per-player answer below
        // means anything.
        h.m_246336_(PetGrants.verified(),
                "подпись списка питомцев не сошлась");

        // Grants are exclusive per kind: the first donor nick must get the hive prince, and the
        // next check makes sure they no longer get the fly beetle.
        h.m_246336_(PetGrants.allows("donorone", UUID.randomUUID(), PetKind.HIVE_PRINCE),
                "donorone не получил принца улья");
        h.m_277053_(PetGrants.allows("donorone", UUID.randomUUID(), PetKind.FLY_BEETLE),
                "donorone всё ещё получает жука вместо принца");
        // регистр ника не имеет значения
        h.m_246336_(PetGrants.allows("DonorOne", UUID.randomUUID(), PetKind.HIVE_PRINCE),
                "ник сверяется с учётом регистра");
        // The nicks here are written in different letter cases, which also exercises the
        // case-insensitive match checked just above.
        h.m_246336_(PetGrants.allows("donortwo", UUID.randomUUID(), PetKind.SHEK_FEMALE),
                "donortwo не получила шека");
        h.m_246336_(PetGrants.allows("DonorThree", UUID.randomUUID(), PetKind.FLY_BEETLE),
                "DonorThree потерял жука");
        h.m_246336_(PetGrants.allows("DonorFour", UUID.randomUUID(), PetKind.HIVE_WARRIOR),
                "DonorFour не получил воина улья");
        h.m_277053_(PetGrants.allows("DonorFour", UUID.randomUUID(), PetKind.FLY_BEETLE),
                "DonorFour получил лишнего питомца");
        h.m_246336_(PetGrants.allows("DonorFive", UUID.randomUUID(), PetKind.FISHMAN),
                "DonorFive не получил рыболюда");
        h.m_246336_(PetGrants.allows("DonorSix", UUID.randomUUID(), PetKind.SKELETON),
                "DonorSix не получил скелета");
        h.m_277053_(PetGrants.allows("DonorSix", UUID.randomUUID(), PetKind.FISHMAN),
                "DonorSix получил лишнего питомца");
        // A nick missing from the list must get nothing, here for the fly beetle.
        h.m_277053_(PetGrants.allows("somebody", UUID.randomUUID(), PetKind.FLY_BEETLE),
                "чужому игроку выдан питомец");
        // The project lead nick is expected to receive every kind; only the fly beetle is checked
        // here.
        h.m_246336_(PetGrants.allows("ProjectLead", UUID.randomUUID(), PetKind.FLY_BEETLE),
                "автору проекта не выданы все питомцы");

        // подлинный список проходит проверку подписи, подделанный — нет
        try (InputStream in = PetGrants.class.getResourceAsStream("/data/alvidor/pets.json")) {
            // The bundled list is a JSON object whose "p" field holds the Base64 payload and whose
            // "s" field holds the Base64 signature over exactly those bytes.
            JsonObject root = new Gson().fromJson(new InputStreamReader(in), JsonObject.class);
            byte[] payload = Base64.getDecoder().decode(root.get("p").getAsString());
            byte[] sig = Base64.getDecoder().decode(root.get("s").getAsString());
            h.m_246336_(SupportInfo.verifyPayload(payload, sig),
                    "подлинный список не проходит проверку");
            // Swapping a single nick in the decoded payload while keeping the old signature must
            // make verification fail, which shows the signature covers the payload contents.
            String tampered = new String(payload, StandardCharsets.UTF_8)
                    .replace("donorone", "hackerman");
            h.m_277053_(SupportInfo.verifyPayload(tampered.getBytes(StandardCharsets.UTF_8), sig),
                    "подделанный список прошёл проверку");
        }
        // Reached only if no check above failed; the try-with-resources has already closed the
        // stream by this point.
        h.m_177412_();
    }

    // --- единственный источник появления ---

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void petsysSpawnOnlyThroughManager(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // питомец, поставленный в мир мимо менеджера, в мир не попадает
        PetEntity rogue = KenshiEntities.PET_HIVE.get().m_20615_(level);
        rogue.m_20219_(h.m_177449_(new BlockPos(2, 2, 2)).m_252807_());
        level.m_7967_(rogue);
        // Lookup by UUID returns null if the level refused the entity, which is the result the
        // test wants here.
        h.m_246336_(level.m_8791_(rogue.m_20148_()) == null,
                "питомец вошёл в мир мимо менеджера");

        ServerPlayer donor = player(h, "DonorThree");
        ServerPlayer other = player(h, "somebody");

        // The third argument false is the normal path, so success depends on the fly beetle grant
        // held by this nick.
        PetEntity ok = PetManager.spawn(donor, PetKind.FLY_BEETLE, false);
        h.m_246336_(ok != null && level.m_8791_(ok.m_20148_()) != null,
                "положенный питомец не появился");
        // чужому игроку питомец не появляется
        h.m_246336_(PetManager.spawn(other, PetKind.FLY_BEETLE, false) == null,
                "неположенному игроку появился питомец");
        // Removes the pet so it cannot leak into later tests.
        ok.m_146870_();
        h.m_177412_();
    }

    // --- бессмертие и изоляция ---

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void petsysImmortalAndUnsaved(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer dev = player(h, "dev");

        // Spawning with true gives what the failure messages call a debug pet, for a nick that
        // holds no grant in the first test.
        PetEntity p = PetManager.spawn(dev, PetKind.FLY_BEETLE, true);
        h.m_246336_(p != null, "отладочный питомец не появился");

        // Both calls pass 100 damage, far more than a normal mob can take. The second call uses
        // the damage source behind the void-death message, since void damage usually gets past
        // ordinary invulnerability.
        h.m_277053_(p.m_6469_(level.m_269111_().m_269264_(), 100f),
                "питомец получил урон");
        h.m_277053_(p.m_6469_(level.m_269111_().m_269341_(), 100f),
                "питомец получил урон от бездны");
        // Here lava is the one source the pet must report as invulnerable to.
        h.m_246336_(p.m_6673_(level.m_269111_().m_269233_()), "питомец уязвим для лавы");

        h.m_277053_(p.m_6097_(), "питомца можно атаковать");
        // Must be false, so the pet is never written to chunk data and cannot come back from disk
        // after a restart.
        h.m_277053_(p.m_142391_(),
                "питомец пишется в сохранение чанка");

        // удар питомца по мобу отменяется
        Cow victim = EntityType.f_20557_.m_20615_(level);
        // A real attack event is posted on the Forge bus with the pet as the attacking mob. It
        // uses a fresh cow that was never added to the level, so a subscriber has to cancel the
        // hit based on the source alone.
        LivingAttackEvent atk = new LivingAttackEvent(
                victim, level.m_269111_().m_269333_(p), 4.0f);
        MinecraftForge.EVENT_BUS.post(atk);
        h.m_246336_(atk.isCanceled(), "удар питомца прошёл");

        // питомец уменьшенного роста
        h.m_246336_(p.getModelHeightScale() < 0.5f,
                "питомец не уменьшен: " + p.getModelHeightScale());
        // The debug pet must spawn already wearing elytra in its chest slot.
        h.m_246336_(ElytraGear.wearsElytra(p),
                "у питомца нет элитр в слоте груди");
        p.m_146870_();
        h.m_177412_();
    }

    /**
     * The time limit of 120 is larger than the others so that the deferred check, scheduled with
     * 70, can run before the test times out.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 120)
    public static void petsysKeepsRealElytra(GameTestHelper h) {
        ServerPlayer dev = player(h, "dev");
        PetEntity p = PetManager.spawn(dev, PetKind.FLY_BEETLE, true);
        h.m_246336_(p != null, "отладочный питомец не появился");

        // Checking after several dozen ticks, not at once, catches any AI or gear logic that swaps
        // the real elytra for some other item while the pet is active.
        h.m_177306_(70, () -> {
            h.m_246336_(p.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42741_),
                    "элитры питомца подменены: " + p.m_6844_(EquipmentSlot.CHEST));
            p.m_146870_();
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
    public static void petsysGearNotDuplicated(GameTestHelper h) {
        ServerPlayer owner = player(h, "DonorThree");
        // The starting kit is expected to hold elytra in the chest slot and a crossbow in the main
        // hand.
        PetEntity first = PetManager.spawn(owner, PetKind.FLY_BEETLE, false);
        h.m_246336_(first != null, "питомец не появился");
        h.m_246336_(first.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42741_),
                "в стартовом наборе нет элитр");
        h.m_246336_(first.m_21205_().m_41720_() instanceof CrossbowItem,
                "в стартовом наборе нет арбалета");

        // снятые элитры не должны вернуться после повторного призыва
        first.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        // Removing and re-summoning must restore the pet's saved gear and not hand out the
        // starting kit again. The emptied chest slot has to stay empty, while the crossbow that
        // was left alone has to stay.
        PetManager.despawn(owner, PetKind.FLY_BEETLE);
        PetEntity second = PetManager.spawn(owner, PetKind.FLY_BEETLE, false);
        h.m_246336_(second != null, "питомец не появился снова");
        h.m_246336_(second.m_6844_(EquipmentSlot.CHEST).m_41619_(),
                "снятые элитры вернулись на питомца (дюп)");
        h.m_246336_(second.m_21205_().m_41720_() instanceof CrossbowItem,
                "оставленный арбалет пропал");
        second.m_146870_();
        h.m_177412_();
    }

    // --- характер ---

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void petsysHasOwnTalkRules(GameTestHelper h) {
        ServerPlayer dev = player(h, "dev");
        PetEntity p = PetManager.spawn(dev, PetKind.FLY_BEETLE, true);
        h.m_246336_(p != null, "питомец не появился");
        // у питомца есть тег говорящего
        h.m_246336_(TalkFacts.speakerTags(p).contains("pet:fly_beetle"),
                "у питомца нет тега говорящего pet:fly_beetle");
        // для каждого события питомца есть авторские правила
        InputStream res = PetGameTest.class.getResourceAsStream("/data/alvidor/talk/authored.json");
        // Opened through this class's loader. A missing resource would make the stream null, and
        // IO errors are rethrown unchecked so the test fails loudly.
        String json;
        try (res) {
            json = new String(res.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The events listed are the ones the fly beetle is expected to react to, including general
        // ones such as MOURN and COMBAT_START.
        for (String ev : new String[] {"PET_SPAWN", "PET_PERCH", "PET_SHOOT", "PET_RIDE",
                "PET_OWNER_UP", "MOURN", "COMBAT_START",
                "PET_NO_CROSSBOW", "PET_GOT_CROSSBOW",
                "PET_NO_ELYTRA", "PET_GOT_ELYTRA", "PET_TAKEOFF", "PET_LAND"}) {
            // This is a plain substring test over the whole file: it passes when the speaker tag
            // and the event name both appear anywhere in the text.
            h.m_246336_(json.contains("pet:fly_beetle") && json.contains(ev),
                    "нет правил питомца для " + ev);
        }
        p.m_146870_();
        h.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void petsysShootsRarely(GameTestHelper h) {
        ServerPlayer owner = player(h, "DonorThree");
        PetEntity p = PetManager.spawn(owner, PetKind.FLY_BEETLE, false);
        h.m_246336_(p != null, "питомец не появился");
        // A freshly spawned pet starts with its shot available.
        h.m_246336_(p.shotReady(), "первый выстрел не готов");

        h.m_246336_(RangedGate.canShoot(p), "питомец с арбалетом не может выстрелить");

        // Recording one shot has to block both the pet's own readiness and RangedGate at once,
        // which is what keeps shooting rare.
        p.noteShot();
        h.m_277053_(p.shotReady(), "после выстрела арбалет сразу готов снова");
        h.m_277053_(RangedGate.canShoot(p), "после выстрела воздух и земля продолжают стрелять");

        p.m_146870_();
        h.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
    public static void petsysKindsAreTheirRace(GameTestHelper h) {
        ServerPlayer dev = player(h, "dev");
        // Runs through every kind using the debug spawn, so the grant list plays no part here.
        for (PetKind k : PetKind.values()) {
            PetEntity p = PetManager.spawn(dev, k, true);
            h.m_246336_(p != null, "питомец " + k.id + " не появился");
            // Kind, race profile, entity type and speaker tag must all come from the same PetKind.
            // Identity comparison works because the race profile and the registered type are each
            // expected to be one shared instance.
            h.m_246336_(p.kind() == k, "вид питомца " + k.id + " определился как " + p.kind());
            h.m_246336_(p.raceProfile() == k.race.profile(),
                    "раса питомца " + k.id + " не та");
            h.m_246336_(p.m_6095_() == KenshiEntities.petType(k),
                    "тип сущности питомца " + k.id + " не тот");
            h.m_246336_(TalkFacts.speakerTags(p).contains("pet:" + k.id),
                    "нет тега говорящего pet:" + k.id);
            // женского пола только шек-самка
            h.m_246336_((k == PetKind.SHEK_FEMALE) == (p.gender() == Gender.FEMALE),
                    "пол питомца " + k.id);
            // Despawns each kind before moving on, so only one pet of this player exists at any
            // time during the loop.
            PetManager.despawn(dev, k);
        }
        h.m_177412_();
    }
}

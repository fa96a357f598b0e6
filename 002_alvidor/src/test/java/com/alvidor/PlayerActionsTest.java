package com.alvidor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import com.alvidor.block.door.DoorSlide;
import com.alvidor.block.door.KenshiBarnDoorBlock;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.projectile.ThrownWeaponEntity;
import com.alvidor.item.KenshiItems;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.StealthEyePacket;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A joined player's actions typed on the server console (give, setblock, tp, use, hit, drop, sneak, respawn, leave and join). */
class PlayerActionsTest {
    static Main h;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.server(1);
        run(h, "join Ana", "op Ana", "join Bo");
    }

    static void run(Main host, String... lines) throws Exception {
        host.console(new BufferedReader(new StringReader(String.join("\n", lines))));
    }

    static ServerPlayer player(Main host, String name) { return host.server().m_6846_().m_11255_(name); }

    /** The hotbar slot (0-8) the player's first stack of the item is in. */
    static int slotOf(String name, Object item) {
        var inv = player(h, name).m_150109_();
        for (int i = 0; i < 9; i++) if (inv.m_8020_(i).m_150930_(item)) return i;
        throw new AssertionError(name + " has no " + item);
    }

    /** A kit given to Ana and used in the air dresses her cut arm while she holds it; used on Bo, his. */
    @Test
    void kitUsedInTheAirHealsTheCutArm() throws Exception {
        run(h, "give Ana alvidor:basic_first_aid_kit 2", "as Ana kenshi debug player damage right_arm 20");
        run(h, "select Ana " + (1 + slotOf("Ana", KenshiItems.BASIC_FIRST_AID_KIT.get())), "use Ana");
        ServerPlayer ana = player(h, "Ana");
        assertTrue(ana.m_6117_());
        for (int i = 0; i < 20; i++) h.tick();
        assertTrue(KenshiCharacter.of(ana).limbs().getCutDamage(LimbType.RIGHT_ARM) < 19f);
        run(h, "select Ana 9");                                       // another slot: the kit stops being used
        assertTrue(!ana.m_6117_());
        run(h, "op Bo", "as Bo kenshi debug player damage left_arm 20", "tp Bo 1 -64 1");   // the other kit on Bo
        run(h, "select Ana " + (1 + slotOf("Ana", KenshiItems.BASIC_FIRST_AID_KIT.get())), "use Ana 1 -64 1");
        assertTrue(KenshiCharacter.of(player(h, "Bo")).limbs().getCutDamage(LimbType.LEFT_ARM) < 19f);
    }

    /** Ana's key locks the door, Bo's hit can't break it (the mod refuses); Ana's hit on her own block breaks it. */
    @Test
    void lockedDoorHoldsAgainstBoWhileAnaBreaksHerBlock() throws Exception {
        run(h, "setblock 4 -64 2 alvidor:kenshi_barn_door", "setblock 5 -64 2 minecraft:stone", "give Ana alvidor:kenshi_key");
        run(h, "select Ana " + (1 + slotOf("Ana", KenshiItems.KENSHI_KEY.get())), "use Ana 4 -64 2", "tp Bo 4 -64 4", "hit Bo 4 -64 2", "hit Ana 5 -64 2");
        var level = h.server().m_129783_();
        assertInstanceOf(KenshiBarnDoorBlock.class, level.m_8055_(new BlockPos(4, -64, 2)).m_60734_());
        assertTrue(TestHost.said(player(h, "Bo")).contains("alvidor.msg.door.locked_break"));
        assertTrue(level.m_8055_(new BlockPos(5, -64, 2)).m_60795_());
    }

    /** Sneaking with the wrench in hand, Ana's click skips the door's own use and the wrench sets its slide. */
    @Test
    void sneakingWrenchSetsTheDoorsSlide() throws Exception {
        run(h, "setblock 7 -64 2 alvidor:kenshi_barn_door", "give Ana alvidor:kenshi_wrench");
        run(h, "select Ana " + (1 + slotOf("Ana", KenshiItems.KENSHI_WRENCH.get())), "sneak Ana on", "use Ana 7 -64 2", "sneak Ana off");
        var door = h.server().m_129783_().m_8055_(new BlockPos(7, -64, 2));
        assertEquals(DoorSlide.UP, door.m_61143_(DoorSlide.SLIDE));
        assertFalse(door.m_61143_(KenshiBarnDoorBlock.OPEN));
    }

    /** Ana's hit on a mob goes through AttackEntityEvent to the swing system, which takes the blow over from the plain hit. */
    @Test
    void hitOnAMobGoesToTheSwingSystem() throws Exception {
        ServerPlayer ana = player(h, "Ana");
        HumanEntity foe = KenshiEntities.HUMAN.get().m_20615_(ana.m_9236_());
        foe.m_6034_(ana.m_20185_(), ana.m_20186_(), ana.m_20189_() + 1.5);
        ana.m_9236_().m_7967_(foe);
        List<AttackEntityEvent> seen = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, AttackEntityEvent.class, seen::add);
        BlockPos at = foe.m_20183_();
        run(h, "select Ana 9", "hit Ana " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_());
        assertTrue(seen.size() == 1 && seen.get(0).getEntity() == ana && seen.get(0).getTarget() == foe);
        assertTrue(seen.get(0).isCanceled() && foe.m_21223_() == foe.m_21233_());   // fists swing: no plain hit
    }

    /** The weapon toss: Ana's dropped katana flies as a thrown weapon. */
    @Test
    void droppedWeaponIsThrown() throws Exception {
        run(h, "give Ana alvidor:katana");
        run(h, "select Ana " + (1 + slotOf("Ana", KenshiItems.KENSHI_WEAPONS.get("katana").get())), "drop Ana");
        assertTrue(player(h, "Ana").m_21205_().m_41619_());
        assertTrue(!h.server().m_129783_().m_45976_(ThrownWeaponEntity.class, null).isEmpty());
    }

    /** Bo sneaking gets the stealth eye's packets; standing up clears it. */
    @Test
    void sneakingShowsInTheStealthPackets() throws Exception {
        ServerPlayer bo = player(h, "Bo");
        run(h, "sneak Bo on");
        for (int i = 0; i < 10; i++) h.tick();
        List<Object> sent = KenshiPackets.CHANNEL.sentTo(bo);
        assertTrue(sent.stream().anyMatch(StealthEyePacket.class::isInstance));
        int n = sent.size();
        run(h, "sneak Bo off");
        for (int i = 0; i < 10; i++) h.tick();
        assertTrue(KenshiPackets.CHANNEL.sentTo(bo).subList(n, KenshiPackets.CHANNEL.sentTo(bo).size()).stream().anyMatch(StealthEyePacket.class::isInstance));
    }

    /** A snapshot the admin restores while Bo is away is applied at his next login (the saved data is loaded first). */
    @Test
    void snapshotRestoredForTheNextLoginIsApplied() throws Exception {
        run(h, "give Bo minecraft:bread 3");
        run(h, "select Bo " + (1 + slotOf("Bo", Items.f_42406_)), "kenshi admin player Bo snapshot", "drop Bo", "leave Bo");
        assertEquals(null, player(h, "Bo"));
        run(h, "kenshi admin player Bo revive", "join Bo");
        assertEquals(3, player(h, "Bo").m_21205_().m_41613_());
    }
}

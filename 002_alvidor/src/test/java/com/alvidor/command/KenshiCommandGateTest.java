package com.alvidor.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Job 4 (/kenshi): the gate needs op level 2 and then one of no player, not survival, a dedicated
 *  server, cheats on, or creative already used; a plain survival player is refused. */
class KenshiCommandGateTest {

    private static final CommandSource QUIET = new CommandSource() {
        @Override public void m_213846_(Component message) {}
        @Override public boolean m_6999_() { return false; }
        @Override public boolean m_7028_() { return false; }
        @Override public boolean m_6102_() { return false; }
    };

    @Test
    void consoleNeedsLevelTwo() {
        assertFalse(KenshiCommandGate.allows(new CommandSourceStack(QUIET, 1)));
        assertTrue(KenshiCommandGate.allows(new CommandSourceStack(QUIET, 2)));
    }

    @Test
    void survivalPlayerNeedsAReason() {
        ServerPlayer p = player(GameType.SURVIVAL);
        assertFalse(KenshiCommandGate.allows(source(p, 2, false, false)));
        assertFalse(KenshiCommandGate.allows(source(p, 1, true, true)));
        assertTrue(KenshiCommandGate.allows(source(p, 2, true, false)));
        assertTrue(KenshiCommandGate.allows(source(p, 2, false, true)));
        assertTrue(KenshiCommandGate.allows(source(player(GameType.CREATIVE), 2, false, false)));

        KenshiCommandGate.markCreativeTouched(p);
        assertTrue(KenshiCommandGate.allows(source(p, 2, false, false)));
    }

    private static CommandSourceStack source(ServerPlayer p, int level, boolean dedicated, boolean cheats) {
        MinecraftServer server = new MinecraftServer() {
            @Override public boolean m_6982_() { return dedicated; }
            @Override public PrimaryLevelData m_129910_() {
                return new PrimaryLevelData() {
                    @Override public boolean m_5468_() { return cheats; }
                };
            }
        };
        return new CommandSourceStack(QUIET, new Vec3(0, 0, 0), level, server, p);
    }

    private static ServerPlayer player(GameType mode) {
        CompoundTag data = new CompoundTag();
        ServerPlayer p = new ServerPlayer(new GameProfile(UUID.randomUUID(), "gate")) {
            @Override public CompoundTag getPersistentData() { return data; }
        };
        p.f_8941_ = new ServerPlayerGameMode() {
            @Override public GameType m_9290_() { return mode; }
        };
        return p;
    }
}

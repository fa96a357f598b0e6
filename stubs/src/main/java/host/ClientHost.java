// Host example, client side (stands in for the game client's start, which no registry serves): it makes the client
// instance with a player in the overworld, fires the client setup, then runs client commands and key presses.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The game client, plainly: its instance (game directory, options), the client setup, a local player in a
 * client level of the overworld, and a console where each line is a client command or {@code press <key name>}.
 */
public final class ClientHost {
    private final PrintStream out;
    private final Minecraft mc = new Minecraft();
    private CommandDispatcher<CommandSourceStack> dispatcher;
    /** How many of the local player's messages the console has shown (its chat). */
    private int chatShown;

    private ClientHost(PrintStream out) {
        this.out = out;
        mc.f_91069_ = FMLPaths.GAMEDIR.get().toFile();
        mc.f_91066_ = new Options();
    }

    /** The client's start for a loaded host: the instance, the client setup, then the player in the world. */
    public static ClientHost start(Main host, PrintStream out) {
        ClientHost client = new ClientHost(out);
        host.clientSetup();
        client.joinWorld("Player");
        return client;
    }

    /**
     * Joining a world: the overworld's client level with the local player at its surface at 0, 0. Forge fills
     * the client command dispatcher at each join, so the client commands are registered here.
     */
    private void joinWorld(String name) {
        ClientLevel level = new ClientLevel(Level.f_46428_);
        LocalPlayer player = new LocalPlayer(level, new GameProfile(UUIDUtil.m_235879_(name), name));
        player.m_6034_(0.5, level.m_6924_(Heightmap.Types.WORLD_SURFACE, 0, 0), 0.5);
        level.m_7967_(player);
        mc.f_91073_ = level;
        mc.f_91074_ = player;
        RegisterClientCommandsEvent commands = new RegisterClientCommandsEvent();
        MinecraftForge.EVENT_BUS.post(commands);
        dispatcher = commands.getDispatcher();
        out.println(name + " is in the overworld");
    }

    /** Runs one client command as the local player, printing its feedback; returns its result (0 when it failed). */
    public int run(String line) {
        CommandSourceStack source = new CommandSourceStack(4, out::println).m_81348_(mc.f_91074_.m_20182_());
        try {
            return dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            out.println(e.getMessage());
            return 0;
        }
    }

    /** Presses the key of the mapping of that name, runs one client tick, then prints the screen that is open. */
    public void press(String name) {
        KeyMapping key = null;
        for (KeyMapping k : mc.f_91066_.f_92059_) if (k.m_90860_().equals(name)) key = k;
        if (key == null) {
            out.println("no key mapping " + name);
            return;
        }
        // As the game routes a key: to the open screen (a key press, or a click at the screen's corner for a
        // mouse button), else a click on the mappings bound to it.
        InputConstants.Key pressed = key.getKey();
        if (mc.f_91080_ == null) KeyMapping.m_90835_(pressed);
        else if (pressed.m_84868_() == InputConstants.Type.MOUSE) mc.f_91080_.m_6375_(0, 0, pressed.m_84873_());
        else mc.f_91080_.m_7933_(pressed.m_84873_(), 0, 0);
        tick();
        out.println("screen: " + (mc.f_91080_ == null ? "none" : mc.f_91080_.getClass().getName()));
    }

    /** One client tick: the tasks queued for the client thread, then the client tick events' start and end. */
    public void tick() {
        mc.m_18699_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Each line of input: {@code press <key name>} or a client command; a client tick follows each command. */
    public void console(BufferedReader in) throws IOException {
        out.println("type a client command (e.g. kenshi perf) or press <key name>; end with EOF");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            out.println("> " + line);
            try {
                if (line.startsWith("press ")) press(line.substring(6).trim());
                else {
                    run(line);
                    tick();
                }
            } catch (RuntimeException e) {
                out.println("failed: " + e);
            }
            showChat();
        }
    }

    /** The messages the local player was sent since the last line: the client's chat. */
    private void showChat() {
        var messages = mc.f_91074_.messages();
        for (; chatShown < messages.size(); chatShown++) out.println("[chat] " + messages.get(chatShown).getString());
    }

    public Minecraft minecraft() { return mc; }
}

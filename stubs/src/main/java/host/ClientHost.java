// Host example, client side (stands in for the game client's start, which no registry serves): it makes the client
// instance, fires the client setup, then plays single player: the host's server runs in the same program, the local
// player joins it, and the console runs client commands, the player's commands, looks and key presses.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The game client playing single player, plainly: its instance (game directory, options, resources), the client setup,
 * the host's server in the same program with the local player joined to it under the client's profile (an operator,
 * as in a world with cheats on), and a client level of the player's dimension. The two sides talk over a local
 * connection: what the server sends the player (the channels' messages, particles) is handled on the client at its next
 * tick, and what the client sends is handled on the server as from that player. Each tick the client's position and
 * rotation go to the server, and a server's move of the player (a teleport, another dimension) comes back.
 */
public final class ClientHost {
    private final PrintStream out;
    private final Minecraft mc = new Minecraft();
    private final Random random = new Random();
    private Main host;
    private String name;
    private CommandDispatcher<CommandSourceStack> dispatcher;
    /** How many of the local player's messages the console has shown (its chat). */
    private int chatShown;
    /** What each end of the local connection received, handled at that side's next tick. */
    private final Queue<Object> toServer = new ConcurrentLinkedQueue<>(), toClient = new ConcurrentLinkedQueue<>();
    /** The keys a hold line keeps down, with the client ticks each stays down yet. */
    private final java.util.Map<InputConstants.Key, Integer> held = new java.util.LinkedHashMap<>();
    /** Where the server player stood after the last exchange: a change since is the server's move of the player. */
    private Vec3 synced;
    private Level syncedLevel;

    private ClientHost(PrintStream out) {
        this.out = out;
        mc.f_91069_ = FMLPaths.GAMEDIR.get().toFile();
        mc.f_91066_ = new Options();
        mc.f_91063_ = new net.minecraft.client.renderer.GameRenderer();
        mc.f_91065_ = new net.minecraft.client.gui.Gui();
        mc.f_91062_ = new net.minecraft.client.gui.Font();
        mc.setResources(new ResourceManager(DataPacks.files("assets")));
    }

    /**
     * The single player's start for a loaded host: the client instance and setup, the server (its overworld built from
     * the world preset when one is given; the player waits for its spawn to be ready), then the player joins and one tick
     * runs.
     */
    public static ClientHost start(Main host, PrintStream out, int ticks, String worldPreset) {
        ClientHost client = new ClientHost(out);
        client.host = host;
        host.clientSetup();
        host.startServer(ticks, worldPreset);
        host.server().m_129910_().setAllowCommands(true);
        // the world's warmup moves the spawn from the origin; the player joins when it is done (at most a minute)
        long deadline = System.currentTimeMillis() + 60_000;
        while (worldPreset != null && host.server().m_129783_().m_220360_().m_123341_() == 0 && System.currentTimeMillis() < deadline) {
            host.tick();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        client.joinWorld("Player");
        client.tick(); // the client takes what the server sent at the login
        return client;
    }

    /**
     * Joining: the server player logs in over the local connection and is made an operator; the client level of its
     * dimension gets the local player at its place, and Forge's {@code ClientPlayerNetworkEvent.LoggingIn} is posted. Forge fills the client command dispatcher at each join.
     */
    private void joinWorld(String name) {
        this.name = name;
        ServerPlayer sp = host.join(name, new Connection(PacketFlow.SERVERBOUND, new EmbeddedChannel(), toClient::add));
        host.op(name);
        LocalPlayer player = new LocalPlayer(new ClientLevel(sp.m_9236_().m_46472_(), sp.m_9236_()), sp.m_36316_());
        player.m_20234_(sp.m_19879_()); // the client's player takes its server player's id, as the login gives it
        player.f_108617_ = new ClientPacketListener(new Connection(PacketFlow.CLIENTBOUND, new EmbeddedChannel(), toServer::add));
        mc.f_91074_ = player;
        mc.f_91072_ = new net.minecraft.client.multiplayer.MultiPlayerGameMode();
        mc.singleplayer = true;
        mc.singleplayerServer = (net.minecraft.client.server.IntegratedServer) host.server();
        syncFromServer();
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingIn()); // the login's client event
        mc.m_91152_(null); // in play: no screen, the mouse grabbed
        RegisterClientCommandsEvent commands = new RegisterClientCommandsEvent();
        MinecraftForge.EVENT_BUS.post(commands);
        dispatcher = commands.getDispatcher();
    }

    /** The local player's server copy. */
    public ServerPlayer serverPlayer() { return host.server().m_6846_().m_11255_(name); }

    /**
     * A server's move of the player comes to the client: another dimension gets a new client level, a new place (or the
     * first) moves the local player there with the server's rotation, as moveTo does (no walk there). The health, air, movement speed (its base and modifiers, as the server's attribute update sends them), permission level, game mode, the open
     * menu's slots and data values and the entity the camera views from follow the server's, and so does its motion when the server marks it hurt (a knockback); the player's death opens the death screen, its respawn closes it.
     */
    private void syncFromServer() {
        ServerPlayer sp = serverPlayer();
        LocalPlayer player = mc.f_91074_;
        if (sp == null) return;
        if (sp.m_9236_() != syncedLevel) {
            ClientLevel level = new ClientLevel(sp.m_9236_().m_46472_(), sp.m_9236_());
            player.setLevel(level);
            level.m_7967_(player);
            mc.f_91073_ = level;
            syncedLevel = sp.m_9236_();
            out.println(name + " is in " + level.m_46472_().m_135782_());
        }
        if (!sp.m_20182_().equals(synced)) {
            player.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), sp.m_146909_());
        }
        // a hurt-marked player's motion (a knockback) goes to her client, as the server's tracker sends it, and the mark is cleared
        if (sp.f_19812_) {
            sp.f_19812_ = false;
            player.m_20256_(sp.m_20184_());
        }
        // the player's glide follows the server's
        if (player.m_21255_() && !sp.m_21255_()) player.m_36321_();
        // the player's death opens the death screen, as the server's word of it does
        if (sp.m_21224_() && !player.m_21224_()) {
            player.m_21153_(sp.m_21223_());
            mc.m_91152_(new net.minecraft.client.gui.screens.DeathScreen(net.minecraft.network.chat.Component.m_237110_("death.attack.generic", sp.m_7755_()), false));
        }
        // the server's respawn of the player comes back as a new life: the screen over the dead one closes
        boolean respawned = player.m_21224_() && !sp.m_21224_();
        player.m_21153_(sp.m_21223_());
        player.m_20301_(sp.m_20146_());
        player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_).m_22102_(sp.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_));
        if (respawned) mc.m_91152_(null);
        // the player's inventory and the stack on the cursor of its own menu follow the server's, as the container sync sends them
        for (int i = 0; i < sp.m_150109_().m_6643_(); i++)
            if (!net.minecraft.world.item.ItemStack.m_41728_(sp.m_150109_().m_8020_(i), player.m_150109_().m_8020_(i))) player.m_150109_().m_6836_(i, sp.m_150109_().m_8020_(i).m_41777_());
        player.f_36095_.m_142503_(sp.f_36095_.m_142621_().m_41777_());
        // the changed slots and the data values of the open menu reach the client's copy of it
        if (player.f_36096_.f_38840_ == sp.f_36096_.f_38840_) sp.f_36096_.sendDataTo(player.f_36096_);
        // a menu the server closed (the player may no longer use it) closes on the client too, as the close packet closes it
        if (player.f_36096_ != player.f_36095_ && sp.f_36096_ == sp.f_36095_) { player.f_36096_ = player.f_36095_; mc.m_91152_(null); }
        player.permissionLevel = sp.f_8924_.getProfilePermissions(sp.m_36316_());
        player.gameMode = sp.f_8941_.m_9290_();
        mc.m_91118_(sp.m_8954_() == sp ? null : sp.m_8954_());
        synced = sp.m_20182_();
    }

    /**
     * The client's movement to the server, unless the server moved the player meanwhile, handled as the server handles
     * the player's move: its sprint first (the client's sprint command comes before its move), a move up that leaves the
     * ground is the player's jump (m_6135_); then its place (inside the blocks its box is in, m_20101_) and rotation, and whether it ended on the ground, with the fall
     * counted (a landing hurts); last the move tires the player (m_36378_).
     */
    private void moveOnServer() {
        ServerPlayer sp = serverPlayer();
        LocalPlayer player = mc.f_91074_;
        if (sp == null || sp.m_9236_() != syncedLevel || !sp.m_20182_().equals(synced)) return;
        double dy = player.m_20186_() - sp.m_20186_();
        if (sp.m_20142_() != player.m_20142_()) sp.m_6858_(player.m_20142_());
        if (sp.m_20096_() && !player.m_20096_() && dy > 0) sp.m_6135_();
        sp.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        sp.m_20101_();
        sp.m_146922_(player.m_146908_());
        sp.m_146926_(player.m_146909_());
        sp.m_5616_(player.m_146908_());
        sp.doCheckFallDamage(dy, player.m_20096_());
        sp.m_36378_(sp.m_20185_() - synced.f_82479_, sp.m_20186_() - synced.f_82480_, sp.m_20189_() - synced.f_82481_);
        synced = sp.m_20182_();
    }

    /** Handles what one end of the local connection received: a channel's message, or particles on the client. */
    private void receive(Queue<Object> inbox, boolean onServer) {
        for (Object packet; (packet = inbox.poll()) != null; ) {
            try {
                if (packet instanceof SimpleChannel.Payload p)
                    p.handle(onServer ? new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, serverPlayer()) : new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
                else if (packet instanceof ClientboundLevelParticlesPacket p) p.handle(mc.f_91061_, random);
                else if (packet instanceof net.minecraftforge.network.PlayMessages.OpenContainer o) openMenu(o);
                else if (packet instanceof net.minecraft.network.protocol.game.ServerboundContainerClosePacket c && serverPlayer().f_36096_.f_38840_ == c.getContainerId())
                    serverPlayer().m_6915_();
                else if (packet instanceof net.minecraft.network.protocol.game.ServerboundContainerClickPacket c && serverPlayer().f_36096_.f_38840_ == c.m_133938_())
                    serverPlayer().f_36096_.m_150399_(c.m_133939_(), c.m_133940_(), c.m_133943_(), serverPlayer());
                else if (packet instanceof net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket b && serverPlayer().f_36096_.f_38840_ == b.containerId()
                        && serverPlayer().f_36096_.m_6875_(serverPlayer()) && serverPlayer().f_36096_.m_6366_(serverPlayer(), b.buttonId()))
                    serverPlayer().f_36096_.m_38946_();
                else if (packet instanceof net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket && !serverPlayer().m_36319_())
                    serverPlayer().m_36321_();
                else if (packet instanceof net.minecraft.network.protocol.game.ServerboundClientCommandPacket && serverPlayer().m_21224_())
                    host.server().m_6846_().m_11236_(serverPlayer(), false);
            } catch (RuntimeException e) {
                out.println("packet failed: " + e);
            }
        }
    }

    /**
     * A menu the server opened for the player: the client makes its copy from the extra data through the menu type,
     * then the screen bound to the type (client setup's MenuScreens) opens over it, as the player's open container.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void openMenu(net.minecraftforge.network.PlayMessages.OpenContainer o) {
        var screens = (net.minecraft.client.gui.screens.MenuScreens.ScreenConstructor) net.minecraft.client.gui.screens.MenuScreens.bindings().get(o.getType());
        var menu = o.getType() == null ? null : (net.minecraft.world.inventory.AbstractContainerMenu) o.getType().create(o.getWindowId(), mc.f_91074_.m_150109_(), o.getAdditionalData());
        if (menu == null || screens == null) {
            out.println("no screen for the menu " + o.getWindowId());
            return;
        }
        mc.f_91074_.f_36096_ = menu;
        mc.m_91152_(screens.create(menu, mc.f_91074_.m_150109_(), o.getName()));
    }

    /** Runs one line as a client command as the local player, printing its feedback; returns its result (0 when it failed). */
    public int run(String line) {
        CommandSourceStack source = new CommandSourceStack(4, out::println).m_81348_(mc.f_91074_.m_20182_());
        try {
            return dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            out.println(e.getMessage());
            return 0;
        }
    }

    /** Whether the line (a leading slash aside) parses whole as a client command (as Forge decides what the chat sends). */
    private boolean isClientCommand(String line) {
        var parse = dispatcher.parse(line.substring(1), new CommandSourceStack(4, out::println));
        return !parse.getReader().canRead() && parse.getExceptions().isEmpty() && !parse.getContext().getNodes().isEmpty();
    }

    /**
     * Presses and releases a key: a key mapping's by its name, a digit or {@code key.keyboard.<name>} (escape, a digit),
     * as the game routes it (see {@link #down}). One tick follows, then the open screen is printed.
     */
    public void press(String name) {
        InputConstants.Key pressed = key(name);
        if (pressed == null) return;
        down(pressed);
        up(pressed);
        tickAndShowScreen();
    }

    /** One tick, then the open screen is printed. */
    private void tickAndShowScreen() {
        tick();
        out.println("screen: " + (mc.f_91080_ == null ? "none" : mc.f_91080_.getClass().getName()));
    }

    /**
     * Holds a key down for that many client ticks: it goes down as {@link #press} routes it, stays down through the ticks
     * of this line and of the next ones (each the client's, then the server's), and goes up at the end of the last of
     * them. One tick follows, then the open screen is printed.
     */
    public void hold(String name, int ticks) {
        InputConstants.Key key = key(name);
        if (key == null) return;
        down(key);
        held.put(key, ticks);
        tickAndShowScreen();
    }

    /** The key a line names: a key mapping's by its name, a digit or {@code key.keyboard.<name>} (escape, a digit); null (said) if none. */
    private InputConstants.Key key(String name) {
        InputConstants.Key pressed = null;
        for (KeyMapping k : mc.f_91066_.f_92059_) if (k.m_90860_().equals(name)) pressed = k.getKey();
        String key = name.startsWith("key.keyboard.") ? name.substring("key.keyboard.".length()) : name;
        if (pressed == null && key.equals("escape")) pressed = InputConstants.Type.KEYSYM.m_84895_(256);
        else if (pressed == null && key.matches("[0-9]")) pressed = InputConstants.Type.KEYSYM.m_84895_('0' + key.charAt(0) - '0');
        if (pressed == null) out.println("no key mapping " + name);
        return pressed;
    }

    /**
     * A key goes down as the game routes it: Forge's mouse button event before a mouse button's handling and its key
     * event after a key's; to the open screen (a key press, or a click at the screen's corner for a mouse button); else
     * escape opens the pause menu, and any other key clicks the mappings bound to it, which are down until it goes up.
     */
    private void down(InputConstants.Key pressed) {
        int code = pressed.m_84873_();
        if (pressed.m_84868_() == InputConstants.Type.MOUSE) {
            // Forge's button event comes first (a cancel stops the game's handling)
            if (!MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(code, 1, 0))) {
                if (mc.f_91080_ != null) mc.f_91080_.m_6375_(0, 0, code);
                else {
                    KeyMapping.m_90837_(pressed, true);
                    KeyMapping.m_90835_(pressed);
                }
            }
        } else {
            InputConstants.DOWN.add(code);
            if (mc.f_91080_ != null) mc.f_91080_.m_7933_(code, 0, mods());
            else if (code == 256) mc.m_91152_(new PauseScreen());
            else {
                KeyMapping.m_90837_(pressed, true);
                KeyMapping.m_90835_(pressed);
            }
            // then Forge's key event
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, 1, mods()));
        }
    }

    /** The modifier bits the window gives with a key: shift 1, control 2, alt 4, for those keys down (left or right). */
    private static int mods() {
        int m = 0;
        for (int c : InputConstants.DOWN) m |= c == 340 || c == 344 ? 1 : c == 341 || c == 345 ? 2 : c == 342 || c == 346 ? 4 : 0;
        return m;
    }

    /** The key goes up: its mappings are no longer down, and Forge's mouse button or key event for the release is posted. */
    private void up(InputConstants.Key pressed) {
        if (pressed.m_84868_() == InputConstants.Type.KEYSYM) InputConstants.DOWN.remove(pressed.m_84873_());
        KeyMapping.m_90837_(pressed, false);
        if (pressed.m_84868_() == InputConstants.Type.MOUSE) MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(pressed.m_84873_(), 0, 0));
        else MinecraftForge.EVENT_BUS.post(new InputEvent.Key(pressed.m_84873_(), 0, 0, mods()));
    }

    /**
     * A click of that mouse button (0 left, 1 right, 2 middle) at the screen's coordinates on the open screen, as the
     * game's mouse handler gives it: the screen is drawn first with the mouse there (the game draws it every frame, and
     * a screen's clicks act on what it drew), then it gets the mouse-clicked and the released. One tick follows, then
     * the open screen is printed.
     */
    public void click(double x, double y, int button) {
        drag(x, y, x, y, button);
    }

    /**
     * A drag with that mouse button held: pressed at the first point as {@link #click} presses, the mouse moved in steps
     * of at most 8 to the second (a frame drawn at each, and the screen's mouse-dragged with the move), released there.
     * One tick follows, then the open screen is printed.
     */
    public void drag(double x1, double y1, double x2, double y2, int button) {
        if (mc.f_91080_ == null) {
            out.println("no screen open");
            return;
        }
        moveMouse(x1, y1);
        mc.f_91080_.m_88315_(new net.minecraft.client.gui.GuiGraphics(), (int) x1, (int) y1, 0f);
        mc.f_91080_.m_6375_(x1, y1, button);
        int steps = (int) Math.ceil(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 8);
        for (int i = 1; i <= steps && mc.f_91080_ != null; i++) {
            double x = x1 + (x2 - x1) * i / steps, y = y1 + (y2 - y1) * i / steps;
            moveMouse(x, y);
            mc.f_91080_.m_7979_(x, y, button, (x2 - x1) / steps, (y2 - y1) / steps);
            mc.f_91080_.m_88315_(new net.minecraft.client.gui.GuiGraphics(), (int) x, (int) y, 0f);
        }
        if (mc.f_91080_ != null) mc.f_91080_.m_6348_(x2, y2, button);
        tickAndShowScreen();
    }

    /** The mouse goes to those screen coordinates (the window's pixels at its GUI scale). */
    private void moveMouse(double x, double y) {
        double scale = mc.m_91268_().m_85449_();
        mc.f_91067_.xpos = x * scale;
        mc.f_91067_.ypos = y * scale;
    }

    /**
     * The mouse moves to those screen coordinates; in play (the mouse grabbed) the frame's turn of the player takes the
     * movement. One tick follows (its frame draws the open screen with the mouse there), then the open screen is printed.
     */
    public void mouse(double x, double y) {
        double scale = mc.m_91268_().m_85449_();
        mc.f_91067_.moveTo(x * scale, y * scale);
        mc.f_91067_.turnPlayer();
        tickAndShowScreen();
    }

    /**
     * The mouse wheel turns by that amount (up positive): Forge's scrolling event (a cancel ends it), then as the game's
     * mouse handler gives it, to the open screen at the mouse, else to the hotbar, whose selected slot moves against the
     * turn (handled by the server as the player's selection). One tick follows, then the open screen is printed.
     */
    public void scroll(double amount) {
        double scale = mc.m_91268_().m_85449_();
        if (!MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(amount))) {
            if (mc.f_91080_ != null) mc.f_91080_.m_6050_(mc.f_91067_.xpos / scale, mc.f_91067_.ypos / scale, amount);
            else if (amount != 0) {
                int slot = Math.floorMod(mc.f_91074_.m_150109_().f_35977_ - (int) Math.signum(amount), 9);
                mc.f_91074_.m_150109_().f_35977_ = slot;
                Interact.select(serverPlayer(), slot);
            }
        }
        tickAndShowScreen();
    }

    /** Turns the local player to face the point (yaw from +z, pitch down positive), then looks again at what is in reach. */
    public void look(double x, double y, double z) {
        LocalPlayer p = mc.f_91074_;
        Vec3 eye = p.m_146892_();
        double dx = x - eye.f_82479_, dy = y - eye.f_82480_, dz = z - eye.f_82481_;
        p.m_146922_((float) Math.toDegrees(Math.atan2(-dx, dz)));
        p.m_146926_((float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        pick();
        out.println("looking at " + describe(mc.f_91077_));
    }

    /**
     * The game's pick: along the local player's look, the first block within reach (4.5, or 5 in creative), and an entity
     * whose box (grown by its pick radius) the ray meets nearer than that and within 3 (6 in creative) wins over it; one
     * riding with her (m_20365_: her load rides her server copy) is passed.
     */
    private void pick() {
        LocalPlayer p = mc.f_91074_;
        boolean creative = serverPlayer() != null && serverPlayer().m_7500_();
        double reach = creative ? 5.0 : 4.5, entityReach = creative ? 6.0 : 3.0;
        Vec3 eye = p.m_146892_(), look = p.m_20154_();
        Vec3 end = eye.m_82549_(look.m_82490_(reach));
        HitResult hit = mc.f_91073_.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        double best = Math.min(entityReach, hit.m_6662_() == HitResult.Type.MISS ? reach : hit.m_82450_().m_82554_(eye));
        Entity target = null;
        Vec3 at = null;
        for (Entity e : mc.f_91073_.m_6249_(p, new AABB(eye, end).m_82400_(1.0), e -> !e.m_5833_() && e.m_6087_() && !e.m_20365_(p))) {
            AABB box = e.m_20191_().m_82400_(e.m_6143_());
            Vec3 in = box.m_82390_(eye) ? eye : box.m_82371_(eye, end).orElse(null);
            if (in != null && in.m_82554_(eye) <= best) {
                best = in.m_82554_(eye);
                target = e;
                at = in;
            }
        }
        mc.f_91077_ = target != null ? new EntityHitResult(target, at) : hit;
        mc.f_91076_ = target;
    }

    private static String describe(HitResult hit) {
        if (hit instanceof EntityHitResult e) return e.m_82443_().m_7755_().getString() + " (" + e.m_82443_().m_19879_() + ")";
        if (hit instanceof BlockHitResult b && b.m_6662_() != HitResult.Type.MISS) return "block " + b.m_82425_().m_123344_();
        return "nothing";
    }

    /**
     * One tick of the single player: the client's (the tasks queued for the client thread, the open screen's tick, the
     * client tick event's start, the game's own keys, the local player's tick, in which it moves by the movement keys
     * read and by its motion, or riding, the horse she steers by them, the tick event's end), then the client's movement and messages reach the server, the
     * server ticks, and its moves and messages reach the client; last the pick of what the player looks at, and a
     * frame between Forge's render tick START and END.
     */
    public void tick() {
        mc.m_18699_();
        if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (mc.f_91080_ == null) handleKeybinds();
        readMovementKeys();
        mc.f_91074_.m_8119_();
        // the animal she steers moves by her input on her client (it is the server's, which this client shares)
        if (mc.f_91074_.m_20202_() instanceof net.minecraft.world.entity.animal.Animal h && h.m_6688_() == serverPlayer()) h.travelRidden(mc.f_91074_);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        moveOnServer();
        receive(toServer, true);
        host.tick();
        syncFromServer();
        receive(toClient, false);
        pick();
        // a frame, between Forge's render tick START and END: the HUD's overlays (unless hidden), then the open screen drawn with the mouse where it is
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, mc.m_91296_()));
        double scale = mc.m_91268_().m_85449_();
        if (!mc.f_91066_.f_92062_) {
            // each overlay, the game's then the mod's, between Forge's Pre (a cancel skips it) and Post
            var g = new net.minecraft.client.gui.GuiGraphics();
            var named = new java.util.ArrayList<net.minecraftforge.client.gui.overlay.NamedGuiOverlay>();
            for (var v : net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.values()) named.add(v.type());
            host.guiOverlays().forEach((id, o) -> named.add(new net.minecraftforge.client.gui.overlay.NamedGuiOverlay(new net.minecraft.resources.ResourceLocation("alvidor", id), o)));
            for (var o : named) {
                if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderGuiOverlayEvent.Pre(mc.m_91268_(), g, 0f, o))) continue;
                o.overlay().render(new net.minecraftforge.client.gui.overlay.ForgeGui(), g, 0f, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
                MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderGuiOverlayEvent.Post(mc.m_91268_(), g, 0f, o));
            }
        }
        if (mc.f_91080_ != null) mc.f_91080_.m_88315_(new net.minecraft.client.gui.GuiGraphics(), (int) (mc.f_91067_.xpos / scale), (int) (mc.f_91067_.ypos / scale), 0f);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, mc.m_91296_()));
        // a held key goes up after its last tick
        for (var e : java.util.List.copyOf(held.entrySet())) {
            if (e.getValue() > 1) held.put(e.getKey(), e.getValue() - 1);
            else {
                held.remove(e.getKey());
                up(e.getKey());
            }
        }
    }

    /**
     * The local player's movement input, as the game's keyboard input reads it each tick from the keys down: forward or
     * back, left or right (1, -1, or 0 for both or neither), and jump; sneak as the sneak key left it, and a player that
     * sneaked moves at three tenths.
     */
    private void readMovementKeys() {
        Options o = mc.f_91066_;
        net.minecraft.client.player.Input in = mc.f_91074_.f_108618_;
        boolean slow = in.f_108573_;
        in.f_108573_ = serverPlayer() != null && serverPlayer().m_6144_();
        in.f_108568_ = o.f_92085_.m_90857_();
        in.f_108569_ = o.f_92087_.m_90857_();
        in.f_108570_ = o.f_92086_.m_90857_();
        in.f_108571_ = o.f_92088_.m_90857_();
        in.f_108567_ = in.f_108568_ == in.f_108569_ ? 0f : in.f_108568_ ? 1f : -1f;
        in.f_108566_ = in.f_108570_ == in.f_108571_ ? 0f : in.f_108570_ ? 1f : -1f;
        in.f_108572_ = o.f_92089_.m_90857_();
        if (slow) {
            in.f_108567_ *= 0.3F;
            in.f_108566_ *= 0.3F;
        }
    }

    /**
     * The game's own keys, as its client routes their clicks, each handled by the server as the player's action
     * (host/Interact, as the server console's lines): a hotbar key selects its slot, the inventory key opens its screen,
     * the swap key swaps the hands, the drop key drops the held item, the sneak key turns sneaking on or off (as its
     * toggle option does), the view key changes the camera's view (eyes, behind, front); use and attack act on what the
     * player looks at.
     */
    private void handleKeybinds() {
        Options o = mc.f_91066_;
        ServerPlayer sp = serverPlayer();
        for (int i = 0; i < 9; i++)
            while (o.f_92056_[i].m_90859_()) {
                mc.f_91074_.m_150109_().f_35977_ = i;
                Interact.select(sp, i);
            }
        while (o.f_92092_.m_90859_()) mc.m_91152_(new InventoryScreen(mc.f_91074_));
        while (o.f_92093_.m_90859_()) Interact.swap(sp);
        while (o.f_92094_.m_90859_()) Interact.drop(sp);
        while (o.f_92090_.m_90859_()) Interact.sneak(sp, !sp.m_6144_());
        while (o.keyTogglePerspective.m_90859_()) {
            CameraType view = o.m_92176_();
            o.m_92157_(view == CameraType.FIRST_PERSON ? CameraType.THIRD_PERSON_BACK : view == CameraType.THIRD_PERSON_BACK ? CameraType.THIRD_PERSON_FRONT : CameraType.FIRST_PERSON);
        }
        while (o.f_92096_.m_90859_()) startAttack();
        if (sp.m_6117_() && !o.f_92095_.m_90857_()) sp.m_21253_();
        while (o.f_92095_.m_90859_()) startUseItem();
        continueAttack(o.f_92096_.m_90857_());
    }

    /** The attack key: Forge's click event (a cancel ends it), then the player attacks the entity or starts breaking the block looked at. */
    private void startAttack() {
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, mc.f_91066_.f_92096_, InteractionHand.MAIN_HAND))) return;
        if (mc.f_91077_ instanceof EntityHitResult e) Interact.attack(serverPlayer(), e.m_82443_());
        else if (mc.f_91077_ instanceof BlockHitResult b && b.m_6662_() == HitResult.Type.BLOCK) startDestroy(b.m_82425_());
    }

    /**
     * The start of breaking a block: the server's left-click on it (a cancel ends it); a block that breaks within a tick
     * (its destroy progress reaches 1) or any for a creative player the server breaks at once, else its progress starts at 0.
     */
    private void startDestroy(net.minecraft.core.BlockPos pos) {
        ServerPlayer sp = serverPlayer();
        mc.f_91072_.destroying = null;
        if (!Interact.leftClick(sp, pos)) return;
        if (sp.m_7500_() || sp.m_9236_().m_8055_(pos).m_60625_(sp, sp.m_9236_(), pos) >= 1.0F) sp.f_8941_.m_9280_(pos);
        else {
            mc.f_91072_.destroying = pos;
            mc.f_91072_.destroyProgress = 0.0F;
        }
    }

    /**
     * The attack key held on a block (the game's continued attack): each tick, Forge's click event (a cancel ends it), then
     * the block's destroy progress for the player is added and at 1 the server breaks it; another block starts anew, and
     * the key let go or a look off the block ends the breaking.
     */
    private void continueAttack(boolean down) {
        var mode = mc.f_91072_;
        if (!down || !(mc.f_91077_ instanceof BlockHitResult b) || b.m_6662_() != HitResult.Type.BLOCK) {
            mode.destroying = null;
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, mc.f_91066_.f_92096_, InteractionHand.MAIN_HAND))) return;
        ServerPlayer sp = serverPlayer();
        if (!b.m_82425_().equals(mode.destroying)) {
            startDestroy(b.m_82425_());
            return;
        }
        mode.destroyProgress += sp.m_9236_().m_8055_(mode.destroying).m_60625_(sp, sp.m_9236_(), mode.destroying);
        if (mode.destroyProgress >= 1.0F) {
            mode.destroying = null;
            sp.f_8941_.m_9280_(b.m_82425_());
        }
    }

    /**
     * The use key, for each hand until one acts: Forge's click event (a cancel ends it), then a right-click on the entity
     * or the block face looked at (the hit the game sends), else the held item's use, handled by the server as a click from the player (host/Interact).
     */
    private void startUseItem() {
        ServerPlayer sp = serverPlayer();
        for (InteractionHand hand : InteractionHand.values()) {
            if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, mc.f_91066_.f_92095_, hand))) return;
            InteractionResult r = InteractionResult.PASS;
            if (mc.f_91077_ instanceof EntityHitResult e) r = Interact.interact(sp, hand, e.m_82443_());
            else if (mc.f_91077_ instanceof BlockHitResult b && b.m_6662_() == HitResult.Type.BLOCK) r = Interact.use(sp, hand, b);
            if (r != null && r != InteractionResult.PASS && r != InteractionResult.FAIL) return;
            r = Interact.useItem(sp, hand);
            if (r != null && r != InteractionResult.PASS && r != InteractionResult.FAIL) return;
        }
    }

    /**
     * Each line of input: {@code press <key>}, {@code hold <key> <ticks>}, {@code click <x> <y> [button]}, {@code drag <x1> <y1> <x2> <y2> [button]}, {@code mouse <x> <y>}, {@code scroll <amount>}, {@code look <x> <y> <z>}, a client command, or a line
     * starting with {@code /} that is no client command, which the server runs as the player's command (as the game's
     * chat sends it); a line no client command starts with is the server console's ({@link Main#consoleLine}: another
     * player's {@code join}, {@code op}, {@code as}, actions, {@code give}, {@code tp}...), as for a world opened to others.
     * A client tick follows each line that is no press, hold, click, drag, mouse or scroll.
     */
    public void console(BufferedReader in) throws IOException {
        out.println("type a client command (e.g. kenshi perf), /<server command>, look <x> <y> <z>, press <key>, hold <key> <ticks>, click <x> <y> [button], drag <x1> <y1> <x2> <y2> [button], mouse <x> <y> or scroll <amount>; end with EOF");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            out.println("> " + line);
            try {
                String[] w = line.split("\\s+");
                if (w[0].equals("press") && w.length == 2) press(w[1]);
                else if (w[0].equals("hold") && w.length == 3) hold(w[1], Integer.parseInt(w[2]));
                else if (w[0].equals("click") && (w.length == 3 || w.length == 4)) click(Double.parseDouble(w[1]), Double.parseDouble(w[2]), w.length == 4 ? Integer.parseInt(w[3]) : 0);
                else if (w[0].equals("drag") && (w.length == 5 || w.length == 6)) drag(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), w.length == 6 ? Integer.parseInt(w[5]) : 0);
                else if (w[0].equals("mouse") && w.length == 3) mouse(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                else if (w[0].equals("scroll") && w.length == 2) scroll(Double.parseDouble(w[1]));
                else {
                    if (w[0].equals("look") && w.length == 4) look(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                    else if (line.startsWith("/") && !isClientCommand(line)) host.runAs(name, line.substring(1));
                    else if (!line.startsWith("/") && dispatcher.getRoot().getChild(w[0]) == null) host.consoleLine(line);
                    else run(line);
                    tick();
                }
            } catch (RuntimeException | LinkageError e) {
                out.println("failed: " + e);
            }
            showChat();
        }
        // the keys still held when the input ends are held through their ticks
        while (!held.isEmpty()) tick();
        showChat();
    }

    /** The messages the local player was sent on the client since the last line (the server prints what it sends the player as {@code [to <name>]}). */
    private void showChat() {
        var messages = mc.f_91074_.messages();
        for (; chatShown < messages.size(); chatShown++) out.println("[chat] " + messages.get(chatShown).getString());
    }

    public Minecraft minecraft() { return mc; }
}

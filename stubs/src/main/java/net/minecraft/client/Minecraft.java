// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client;

public class Minecraft {
    public net.minecraft.client.multiplayer.ClientLevel f_91073_;
    public net.minecraft.client.player.LocalPlayer f_91074_;
    public net.minecraft.client.multiplayer.MultiPlayerGameMode f_91072_;
    public net.minecraft.client.Options f_91066_;
    public net.minecraft.client.renderer.GameRenderer f_91063_;
    public net.minecraft.client.gui.Font f_91062_;
    public net.minecraft.client.gui.screens.Screen f_91080_;
    public java.io.File f_91069_;
    public net.minecraft.client.renderer.LevelRenderer f_91060_;
    public net.minecraft.client.particle.ParticleEngine f_91061_ = new net.minecraft.client.particle.ParticleEngine();
    public net.minecraft.world.phys.HitResult f_91077_;
    public net.minecraft.world.entity.Entity f_91076_;
    public static boolean f_91002_;
    public net.minecraft.client.MouseHandler f_91067_ = new net.minecraft.client.MouseHandler();
    public net.minecraft.client.gui.Gui f_91065_;
    /** The client instance: the last one constructed (none until the host or a test makes one). */
    private static Minecraft instance;
    public Minecraft() { instance = this; }
    public static net.minecraft.client.Minecraft m_91087_() { return instance; }
    public net.minecraft.client.renderer.RenderBuffers m_91269_() { return null; }
    public net.minecraft.client.renderer.entity.EntityRenderDispatcher m_91290_() { return null; }
    public net.minecraft.client.renderer.entity.ItemRenderer m_91291_() { return null; }
    /**
     * Opens a screen (null closes it). With no level a closing opens the title screen, and with the player dead the
     * death screen. Forge's ScreenEvent.Opening is posted for a screen: a cancel keeps the current screen, and a
     * handler may put another in its place. The open one is removed, the new one kept and set up at the window's size;
     * a screen frees the mouse, none grabs it.
     */
    public void m_91152_(java.lang.Object a0) {
        net.minecraft.client.gui.screens.Screen screen = (net.minecraft.client.gui.screens.Screen) a0;
        if (screen == null && f_91073_ == null) screen = new net.minecraft.client.gui.screens.TitleScreen();
        else if (screen == null && f_91074_ != null && f_91074_.m_21224_()) screen = new net.minecraft.client.gui.screens.DeathScreen(null, false);
        if (screen != null) {
            net.minecraftforge.client.event.ScreenEvent.Opening event = new net.minecraftforge.client.event.ScreenEvent.Opening(f_91080_, screen);
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) return;
            screen = event.getNewScreen();
        }
        if (f_91080_ != null && f_91080_ != screen) f_91080_.m_7861_();
        f_91080_ = screen;
        if (f_91080_ != null) f_91080_.m_6575_(this, window.m_85445_(), window.m_85446_());
        if (f_91080_ != null) f_91067_.releaseMouse();
        else f_91067_.m_91601_();
    }
    public void m_5741_() {}
    public net.minecraft.client.resources.model.ModelManager m_91304_() { return null; }
    // The entity the camera views from (null: the player).
    private net.minecraft.world.entity.Entity camera;
    /** Sets the entity the camera views from. */
    public void m_91118_(java.lang.Object a0) { camera = (net.minecraft.world.entity.Entity) a0; }
    /** The entity the camera views from: the one set, else the local player. */
    public net.minecraft.world.entity.Entity m_91288_() { return camera != null ? camera : f_91074_; }
    public com.mojang.blaze3d.pipeline.RenderTarget m_91385_() { return null; }
    public float m_91296_() { return 0.0F; }
    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window();
    /** The game window. */
    public com.mojang.blaze3d.platform.Window m_91268_() { return window; }
    // The client's resources (the assets of its resource packs).
    private net.minecraft.server.packs.resources.ResourceManager resources = new net.minecraft.server.packs.resources.ResourceManager();
    /** The client's resource manager. */
    public net.minecraft.server.packs.resources.ResourceManager m_91098_() { return resources; }
    /** Stand-in helper for the host: the resources the client loaded. */
    public void setResources(net.minecraft.server.packs.resources.ResourceManager resources) { this.resources = resources; }
    public boolean m_91104_() { return false; }
    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    /** The sound manager (nothing is heard). */
    public net.minecraft.client.sounds.SoundManager m_91106_() { return soundManager; }
    public net.minecraft.client.multiplayer.ServerData m_91089_() { return null; }
    /** Stand-in helper for the host: the server the client runs itself in single player (else null). */
    public net.minecraft.client.server.IntegratedServer singleplayerServer;
    /** The single player's server, the client's own. */
    public net.minecraft.client.server.IntegratedServer m_91092_() { return singleplayerServer; }
    public void m_91395_() {}
    /** Whether the game window has focus: the host's one window always has it. */
    public boolean m_91302_() { return true; }
    /** The connection of the local player to its server (none without a player). */
    public net.minecraft.client.multiplayer.ClientPacketListener m_91403_() { return f_91074_ == null ? null : f_91074_.f_108617_; }
    /** Stand-in helper for the host: whether the client plays single player, on the server it runs itself. */
    public boolean singleplayer;
    /** Whether the client runs its own server (single player). */
    public boolean m_91091_() { return singleplayer; }
    /** Tasks handed to the client thread, run at the start of its next tick (m_18699_). */
    private final java.util.Queue<java.lang.Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /** Queues a task for the client thread. */
    public void m_6937_(java.lang.Runnable a0) { tasks.add(a0); }
    /** Runs the queued tasks. */
    public void m_18699_() {
        for (java.lang.Runnable r; (r = tasks.poll()) != null; ) r.run();
    }
    public net.minecraft.client.color.block.BlockColors m_91298_() { return null; }
    public net.minecraft.client.renderer.texture.TextureManager m_91097_() { return null; }
    public net.minecraft.client.gui.screens.Overlay m_91265_() { return null; }
    public void m_91150_(java.lang.Object a0) {}
    /** Whether the client's world is on its own server (single player). */
    public boolean m_91090_() { return singleplayer; }
    public boolean m_91294_() { return false; }
    public void m_91399_() {}
    /** Hands a task to the client thread (queued; this host has one thread). */
    public void execute(java.lang.Runnable a0) { m_6937_(a0); }
    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher m_167982_() { return null; }
    public net.minecraft.client.model.geom.EntityModelSet m_167973_() { return null; }
    public net.minecraft.client.renderer.block.BlockRenderDispatcher m_91289_() { return null; }
    public static boolean m_91405_() { return false; }
    public net.minecraft.client.resources.MobEffectTextureManager m_91306_() { return null; }
    public int m_260875_() { return 0; }
    public double m_91297_() { return 0.0; }
    public void m_91391_() {}
    public void m_91320_(net.minecraft.client.gui.screens.GenericDirtMessageScreen a0) {}
    public boolean m_91314_(net.minecraft.world.entity.Entity a0) { return false; }
    public net.minecraft.client.color.item.ItemColors getItemColors() { return null; }
    public net.minecraft.client.resources.language.LanguageManager m_91102_() { return null; }
    public java.lang.Object m_91099_() { return null; }
    public java.lang.Object m_245161_() { return null; }
}

package com.alvidor.diag;

import com.alvidor.util.LoadedChunks;
import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Бот-нагрузка: поддельный серверный игрок (EmbeddedChannel вместо сокета), входит в мир
 * через {@code placeNewPlayer}. Поведение задаёт {@link #setWalkSpeed}: ноль — стоит на месте,
 * больше нуля — бродит по миру случайным маршрутом, таща загрузку чанков за собой.
 */
public final class SoakBot extends ServerPlayer {

    private SoakBot(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(server, level, profile);
    }

    /** Спавнит бота с офлайн-UUID по имени в режиме наблюдателя. */
    public static SoakBot spawn(MinecraftServer server, ServerLevel level,
            String name, double x, double y, double z) {
        // The UUID is derived from the name, so the same name gives the same UUID on every spawn.
        GameProfile profile = new GameProfile(net.minecraft.core.UUIDUtil.m_235879_(name), name);
        SoakBot bot = new SoakBot(server, level, profile);
        Connection conn = new Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND);
        // Исходящие бота отбрасываются: сообщение освобождается, запись считается успешной.
        io.netty.channel.embedded.EmbeddedChannel channel =
                new io.netty.channel.embedded.EmbeddedChannel(new io.netty.channel.ChannelOutboundHandlerAdapter() {
                    @Override
                    public void write(io.netty.channel.ChannelHandlerContext ctx, Object msg,
                            io.netty.channel.ChannelPromise promise) {
                        // Nothing downstream frees the message, so it is released here. The
                        // promise succeeds so that senders see a completed write.
                        io.netty.util.ReferenceCountUtil.release(msg);
                        promise.setSuccess();
                    }
                });
        // The channel must be in place before the player is placed, since joining writes packets
        // through this connection.
        setChannel(conn, channel);
        server.m_6846_().m_11261_(conn, bot);
        // Spectator mode keeps the bot from touching blocks or entities.
        bot.m_143403_(net.minecraft.world.level.GameType.SPECTATOR); // не мешаем блокам/сущностям
        bot.m_8999_(level, x, y, z, 0, 0);
        return bot;
    }

    /** Подставляет канал в первое поле типа Channel у Connection. */
    private static void setChannel(Connection conn, io.netty.channel.Channel channel) {
        try {
            for (java.lang.reflect.Field f : Connection.class.getDeclaredFields()) {
                // The type must match Channel exactly; a field declared as a subtype is not taken.
                // Only the first match is set.
                if (f.getType() == io.netty.channel.Channel.class) {
                    f.setAccessible(true);
                    f.set(conn, channel);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("не удалось подключить канал боту", e);
        }
        throw new IllegalStateException("у Connection нет поля Channel");
    }

    /** Сбрасывает позицию в обработчике соединения и перемещает отслеживание чанков за ботом. */
    private void followChunks() {
        this.f_8906_.m_9953_();
        this.m_284548_().m_7726_().m_8385_(this);
    }

    /** После телепорта чанки следуют за ботом. */
    @Override
    public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        // Chunks follow only after super has moved the bot, so tracking uses the new position.
        super.m_8999_(level, x, y, z, yaw, pitch);
        followChunks();
    }

    /** После телепорта чанки следуют за ботом. */
    @Override
    public boolean m_264318_(ServerLevel level, double x, double y, double z,
            java.util.Set<net.minecraft.world.entity.RelativeMovement> rel, float yaw, float pitch) {
        boolean ok = super.m_264318_(level, x, y, z, rel, yaw, pitch);
        followChunks();
        return ok;
    }

    /** После телепорта чанки следуют за ботом. */
    @Override
    public void m_6021_(double x, double y, double z) {
        super.m_6021_(x, y, z);
        followChunks();
    }

    // --- брожение (шаг в m_8119_) ---

    private static volatile double walkSpeed;

    /** Скорость брожения, блок/тик; ноль — бот стоит. */
    public static void setWalkSpeed(double blocksPerTick) {
        // The field is static and volatile: one speed applies to every bot and can be set from any
        // thread.
        walkSpeed = blocksPerTick;
    }

    private double heading = Double.NaN;      // текущий курс, радианы
    private double homeX = Double.NaN, homeZ = Double.NaN;
    private long headingUntil;                // когда сменить курс
    private static final double LEASH = 250;  // блоков от точки старта — дальше тянет домой

    /** Один шаг: смена курса / возврат домой → шаг → высота из загруженного чанка → перенос. */
    private void walk() {
        ServerLevel level = m_284548_();
        long now = level.m_46467_();
        // heading starts as NaN, so the first step always picks a course.
        if (Double.isNaN(heading) || now >= headingUntil) {
            heading = level.f_46441_.m_188500_() * Math.PI * 2;
            // The bound is exclusive: 200 to 599 ticks.
            headingUntil = now + 200 + level.f_46441_.m_188503_(400); // 10–30 сек на курс
        }
        // Home is the position at the first walk step, not at spawn.
        if (Double.isNaN(homeX)) {
            homeX = m_20185_();
            homeZ = m_20189_();
        }
        double hx = m_20185_() - homeX, hz = m_20189_() - homeZ;
        // Squared distances avoid a sqrt: beyond 250 means more than 62,500.
        if (hx * hx + hz * hz > LEASH * LEASH) {
            // За поводком: курс на точку старта с разбросом.
            heading = Math.atan2(-hz, -hx) + (level.f_46441_.m_188500_() - 0.5) * 0.8;
            headingUntil = now + 200;
        }
        double nx = m_20185_() + Math.cos(heading) * walkSpeed;
        double nz = m_20189_() + Math.sin(heading) * walkSpeed;
        // Высота — только по загруженному чанку; нет чанка — сбросить курс и пропустить шаг.
        int ground = LoadedChunks.surfaceOr(level,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(nx), (int) Math.floor(nz), Integer.MIN_VALUE);
        if (ground == Integer.MIN_VALUE) {
            headingUntil = 0; // следующий вызов выберет курс заново
            return;
        }
        // The bot stays at least two blocks above the surface it found.
        m_6034_(nx, Math.max(ground + 2.0, level.m_5736_() + 2.0), nz);
        f_8906_.m_9953_();
        level.m_7726_().m_8385_(this);
    }

    /** Стоящий бот подтягивает чанки раз в 10 тиков сервера, идущий — на каждом шаге. */
    @Override
    public void m_8119_() {
        boolean walking = walkSpeed > 0;
        // m_8119_ runs every tick, but a standing bot refreshes its chunks only every 10 server
        // ticks. A walking bot does it inside walk().
        if (!walking && m_20194_() != null && m_20194_().m_129921_() % 10 == 0) followChunks();
        super.m_8119_();
        m_9240_();
        if (walking) walk();
    }

    /** Боты бессмертны. */
    @Override
    public boolean m_6673_(DamageSource source) {
        return true;
    }
}

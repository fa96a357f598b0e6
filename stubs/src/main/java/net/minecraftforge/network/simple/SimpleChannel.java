// Stand-in for Forge's SimpleChannel (host class; no registry serves Forge): indexed message registration and sending.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Keeps each registered message (index, class, encoder, decoder, handler, direction). A message is
 * put on the wire as its index (a var-int) followed by what its encoder writes. There is no
 * connection here: send and sendToServer encode the message and note it as sent (a message sent to one
 * player is kept for that player); the host example lists the messages and runs one through encode,
 * decode and handle with the helpers below.
 */
public class SimpleChannel {
    private static final int RECENT = 64;

    private final ResourceLocation name;
    private final Supplier<String> protocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final List<Message<?>> messages = new ArrayList<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Class<?>, Integer> sentCounts = new LinkedHashMap<>();
    private final Deque<Sent> recent = new ArrayDeque<>();
    private final Map<Object, List<Object>> toPlayer = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> protocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        Message<MSG> m = new Message<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        messages.add(m);
        byIndex.put(index, m);
        byType.put(messageType, m);
    }

    /** Encodes the message for the target, notes it as sent and sends it over the connection of each player it reaches. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        FriendlyByteBuf wire = note(target, message);
        for (ServerPlayer p : target.players())
            if (p.f_8906_ != null && p.f_8906_.f_9742_ != null) p.f_8906_.f_9742_.send(new Payload(this, new FriendlyByteBuf(wire.copy())));
        wire.release();
    }

    /** Encodes the message for the server, notes it as sent and sends it over the client's connection (when it has one). */
    public <MSG> void sendToServer(MSG message) {
        FriendlyByteBuf wire = note(null, message);
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc != null && mc.m_91403_() != null && mc.m_91403_().m_104910_() != null) mc.m_91403_().m_104910_().send(new Payload(this, wire));
    }

    /** Notes the message as sent, with its encoded size; returns its encoding (the bytes that go on the wire). */
    private FriendlyByteBuf note(PacketDistributor.PacketTarget target, Object message) {
        FriendlyByteBuf buf = encode(message);
        int bytes = buf.readableBytes();
        sentCounts.merge(message.getClass(), 1, Integer::sum);
        if (recent.size() == RECENT) recent.removeFirst();
        recent.addLast(new Sent(target, message, bytes));
        if (target != null && target.distributor() == PacketDistributor.PLAYER)
            toPlayer.computeIfAbsent(target.value(), k -> new ArrayList<>()).add(message);
        return buf;
    }

    // ---- stand-in helpers for the host example ----

    public ResourceLocation name() { return name; }

    public String protocolVersion() { return protocolVersion.get(); }

    /** Whether a client (serverSide false) or server (serverSide true) of this version is accepted. */
    public boolean accepts(String version, boolean serverSide) {
        return (serverSide ? serverAcceptedVersions : clientAcceptedVersions).test(version);
    }

    /** Every registered message, in registration order. */
    public List<Message<?>> messages() { return Collections.unmodifiableList(messages); }

    /** Index followed by the encoder's bytes. */
    public FriendlyByteBuf encode(Object message) {
        Message<?> m = byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(m.index());
        m.write(message, buf);
        return buf;
    }

    /** Reads the index and decodes the message it names. */
    public Object decode(FriendlyByteBuf buf) {
        int index = buf.m_130242_();
        Message<?> m = byIndex.get(index);
        if (m == null) throw new IllegalArgumentException("Unknown message index " + index + " on " + name);
        return m.decoder().apply(buf);
    }

    /** Runs the message's handler; returns whether the handler set the packet handled. */
    public boolean handle(Object message, NetworkEvent.Context context) {
        Message<?> m = byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        m.consume(message, context);
        return context.getPacketHandled();
    }

    /** How many of each message class were sent. */
    public Map<Class<?>, Integer> sentCounts() { return Collections.unmodifiableMap(sentCounts); }

    /** The messages sent to this player (PacketDistributor.PLAYER), oldest first. */
    public List<Object> sentTo(Object player) { return new ArrayList<>(toPlayer.getOrDefault(player, List.of())); }

    /** The last messages sent, oldest first. */
    public List<Sent> recent() { return new ArrayList<>(recent); }

    /** A registered message. */
    public record Message<MSG>(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        void write(Object message, FriendlyByteBuf buf) { encoder.accept(type.cast(message), buf); }

        void consume(Object message, NetworkEvent.Context context) { handler.accept(type.cast(message), () -> context); }
    }

    /** A message on the wire: its channel and its bytes (index, then what the encoder wrote). */
    public record Payload(SimpleChannel channel, FriendlyByteBuf data) {
        /** Decodes the message and runs its handler in the context (the side and sender it came in with). */
        public void handle(NetworkEvent.Context context) { channel.handle(channel.decode(data), context); }
    }

    /** A sent message: its target (null for the server), the message and its encoded size. */
    public record Sent(PacketDistributor.PacketTarget target, Object message, int bytes) {}
}

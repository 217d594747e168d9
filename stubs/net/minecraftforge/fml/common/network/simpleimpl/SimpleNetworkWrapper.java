// Stand-in for Forge's net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper (1.12.2): messages really go through a ByteBuf to the host's client receiver.
package net.minecraftforge.fml.common.network.simpleimpl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.relauncher.Side;

public class SimpleNetworkWrapper {
    /** One registerMessage call. */
    public static final class Registration {
        public final Class<? extends IMessageHandler<?, ?>> handler;
        public final Class<? extends IMessage> message;
        public final int discriminator;
        public final Side side;

        Registration(Class<? extends IMessageHandler<?, ?>> handler, Class<? extends IMessage> message, int discriminator, Side side) {
            this.handler = handler; this.message = message; this.discriminator = discriminator; this.side = side;
        }
    }

    public final String name;
    /** Registrations by discriminator. */
    public final Map<Integer, Registration> registrations = new ConcurrentHashMap<>();
    /** Host hook: gets the target player and a task that decodes and handles the packet on the client; null drops packets. */
    public volatile BiConsumer<EntityPlayerMP, Runnable> clientReceiver;

    public SimpleNetworkWrapper(String name) { this.name = name; }

    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            Class<? extends IMessageHandler<REQ, REPLY>> handler, Class<REQ> message, int discriminator, Side side) {
        if (registrations.putIfAbsent(discriminator, new Registration(handler, message, discriminator, side)) != null)
            throw new IllegalArgumentException("Discriminator " + discriminator + " already used on " + name);
    }

    public void sendTo(IMessage message, EntityPlayerMP player) {
        int discriminator = -1;
        for (Registration r : registrations.values())
            if (r.message == message.getClass() && r.side == Side.CLIENT) discriminator = r.discriminator;
        if (discriminator < 0) throw new IllegalArgumentException("Unregistered client message " + message.getClass().getName());
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(discriminator);
        message.toBytes(buf);
        BiConsumer<EntityPlayerMP, Runnable> receiver = clientReceiver;
        if (receiver != null) receiver.accept(player, () -> receive(buf, Side.CLIENT));
    }

    /** Decodes one packet and hands it to a new instance of its handler; a reply is dropped (no server receiver). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void receive(ByteBuf buf, Side side) {
        Registration r = registrations.get((int) buf.readUnsignedByte());
        if (r == null || r.side != side) return;
        try {
            IMessage message = r.message.getDeclaredConstructor().newInstance();
            message.fromBytes(buf);
            IMessageHandler handler = r.handler.getDeclaredConstructor().newInstance();
            handler.onMessage(message, new MessageContext(side));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}

// Host stand-in for one player's game client at the far end of a connection: what it received, what it sends back.
package host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A modded client has the mod client's receivers (and its own {@link Minecraft}); a plain client has none and drops
 * the mod's payloads. Payloads travel through their codecs and are handled when the host next flushes, like packets
 * handled on the next pass of the other side's thread.
 */
public final class Client implements PacketSender {
    /**
     * Describes a client's open screen for the start command's output, or null for none: the screen drawn for one
     * frame (mouse outside the window), as its class name and the text it drew, in drawing order.
     */
    public static Function<Minecraft, String> screenDescriber = client -> {
        Screen screen = client.gui.screen();
        if (screen == null) {
            return null;
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(graphics, -1, -1, 0.0F);
        StringBuilder text = new StringBuilder(screen.getClass().getSimpleName());
        for (GuiGraphicsExtractor.Text drawn : graphics.texts()) {
            text.append(" | ").append(drawn.text());
        }
        return text.toString();
    };

    private static Client current;

    private final Host host;
    private final MinecraftServer server;
    private final boolean modded;
    private final Minecraft minecraft;
    private final ClientPacketListener listener = new ClientPacketListener();
    private final List<Message> messages = new ArrayList<>();
    private final List<CustomPacketPayload> payloads = new ArrayList<>();
    private final Deque<CustomPacketPayload> toClient = new ArrayDeque<>();
    private final Deque<CustomPacketPayload> toServer = new ArrayDeque<>();
    private ServerPlayer player;
    private boolean connected;
    private Component disconnectReason;

    /** One system message as the client shows it. */
    public record Message(Component component, boolean overlay) {
        public String text() {
            return component.getString();
        }
    }

    Client(Host host, boolean modded) {
        this.host = host;
        this.server = host.server();
        this.modded = modded;
        this.minecraft = modded ? new Minecraft() : null;
        if (minecraft != null) {
            minecraft.singleplayerServer = server;
            minecraft.connection = listener;
        }
    }

    /** The client the host is acting for (ClientPlayNetworking.send goes from it), or null. */
    public static Client current() {
        return current;
    }

    /** Runs client-side code as this client: it becomes the current client and its Minecraft the instance. */
    public void act(Runnable action) {
        Client previous = current;
        Minecraft previousMinecraft = Minecraft.getInstance();
        current = this;
        Minecraft.setInstance(minecraft);
        try {
            action.run();
        } finally {
            current = previous;
            Minecraft.setInstance(previousMinecraft);
        }
    }

    /** Server side: the player entered the game through this client. */
    public void joined(ServerPlayer player) {
        this.player = player;
        this.connected = true;
    }

    public ServerPlayer player() {
        return player;
    }

    public boolean modded() {
        return modded;
    }

    /** This client's Minecraft (modded clients only, else null). */
    public Minecraft minecraft() {
        return minecraft;
    }

    public boolean connected() {
        return connected;
    }

    /**
     * The player types a line in chat: a leading {@code /} runs it through the server's dispatcher as the player
     * (errors come back as system messages), anything else is broadcast as chat. What follows is handled at once.
     */
    public void chat(String line) {
        requireConnected();
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(new CommandSourceStack(server, player), line);
        } else {
            // Chat goes out here as a system message to every online player. The game sends player
            // chat through its own chat packet instead, and does not send it as a system message.
            Component chat = Component.literal("<" + player.nameAndId().name() + "> " + line);
            for (ServerPlayer online : server.getPlayerList().getPlayers()) {
                online.connection.client().systemMessage(chat, false);
            }
        }
        host.flush();
    }

    /** Client side (ClientPacketListener.sendCommand): the server runs the command as the player. */
    public void command(String command) {
        requireConnected();
        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, player), "/" + command);
    }

    /** The mod's client sends a payload (through ClientPlayNetworking, as this client); the server handles it. */
    public void send(CustomPacketPayload payload) {
        requireConnected();
        act(() -> ClientPlayNetworking.send(payload));
        host.flush();
    }

    /**
     * The player right-clicks a face of a block with the main hand, as the game handles it: Fabric's UseBlockCallback,
     * then the block's own answer, then the held item's use on the block (a block item places its block in front of
     * the face). What follows is handled at once.
     */
    public InteractionResult useBlock(BlockPos pos, Direction face) {
        requireConnected();
        ServerLevel level = player.level();
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5),
                face, pos, false);
        // Unlike the game, the held item's useItemOn on the block state is never tried before
        // useWithoutItem. An item can only act through Item.useOn, once the block's own answer
        // does not consume the action.
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit);
        if (result == InteractionResult.PASS) {
            result = level.getBlockState(pos).useWithoutItem(level, player, hit);
            ItemStack held = player.getMainHandItem();
            if (!result.consumesAction() && !held.isEmpty()) {
                result = held.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
            }
        }
        host.flush();
        return result;
    }

    /**
     * The player right-clicks an entity with the main hand, as the game handles it: Fabric's UseEntityCallback, then
     * the entity's own answer. What follows is handled at once.
     */
    public InteractionResult useEntity(net.minecraft.world.entity.Entity target) {
        requireConnected();
        InteractionResult result = net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.invoker()
                .interact(player, player.level(), InteractionHand.MAIN_HAND, target, null);
        if (result == InteractionResult.PASS) {
            result = target.interact(player, InteractionHand.MAIN_HAND);
        }
        host.flush();
        return result;
    }

    /**
     * The player breaks a block, as the game's server side does: Fabric's BEFORE (a refusal runs CANCELED and keeps
     * the block), the block's playerWillDestroy, the block replaced by air, then AFTER. False when refused. What
     * follows is handled at once.
     */
    public boolean breakBlock(BlockPos pos) {
        requireConnected();
        ServerLevel level = player.level();
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        // The block entity given to every Fabric break event is always null here. Fabric passes
        // the block's entity when it has one.
        boolean allowed = net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.BEFORE.invoker()
                .beforeBlockBreak(level, player, pos, state, null);
        if (!allowed) {
            net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.CANCELED.invoker()
                    .onBlockBreakCanceled(level, player, pos, state, null);
        } else {
            // Unlike the game's server side, playerDestroy is not called after the block is
            // removed. The broken block therefore drops no items and spends no tool durability.
            state.getBlock().playerWillDestroy(level, pos, state, player);
            level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.AFTER.invoker()
                    .afterBlockBreak(level, player, pos, state, null);
        }
        host.flush();
        return allowed;
    }

    /**
     * The player trades with a merchant whose trading screen they have open, as the result slot does: the payment
     * leaves the main inventory, the result enters it, and the merchant is told of the trade. False (nothing moves)
     * when the player lacks the payment. What follows is handled at once.
     */
    public boolean trade(net.minecraft.world.entity.npc.villager.AbstractVillager merchant,
            net.minecraft.world.item.trading.MerchantOffer offer) {
        requireConnected();
        // Only the offer's first cost is counted and taken. Any second cost (getCostB) is ignored
        // here, while the game's result slot takes both payments.
        ItemStack cost = offer.getCostA();
        int have = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (ItemStack.isSameItemSameComponents(stack, cost)) have += stack.getCount();
        }
        if (have < cost.getCount()) {
            return false;
        }
        int left = cost.getCount();
        for (int slot = 0; slot < 36 && left > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (ItemStack.isSameItemSameComponents(stack, cost)) {
                int taken = Math.min(left, stack.getCount());
                stack.shrink(taken);
                left -= taken;
            }
        }
        player.getInventory().add(offer.getResult().copy());
        merchant.setTradingPlayer(player);
        merchant.notifyTrade(offer);
        merchant.setTradingPlayer(null);
        host.flush();
        return true;
    }

    /**
     * The player hits a living entity with a melee attack of the given damage, as the game's player attack does (the
     * player is the causing and the direct entity). What follows is handled at once.
     */
    public boolean attack(net.minecraft.world.entity.LivingEntity target, float damage) {
        requireConnected();
        // The damage is the caller's number, passed straight to hurtServer. The game's player
        // attack instead works it out from attributes, the weapon and attack strength, and adds
        // criticals and knockback.
        boolean hurt = target.hurtServer(player.level(), new net.minecraft.world.damagesource.DamageSource(player, player),
                damage);
        host.flush();
        return hurt;
    }

    /**
     * The player walks in a straight line along x and z, as the game counts it: moved there, and the distance added to
     * the walk statistic in centimetres. Ticks are not run.
     */
    public void walk(double dx, double dz) {
        requireConnected();
        player.snapTo(player.getX() + dx, player.getY(), player.getZ() + dz, player.getYRot(), player.getXRot());
        player.getStats().increment(player, net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.WALK_ONE_CM),
                (int) Math.round(Math.sqrt(dx * dx + dz * dz) * 100));
    }

    /** The player right-clicks the air with the main hand: Fabric's UseItemCallback, then the held item's use. */
    public InteractionResult useItem() {
        requireConnected();
        ServerLevel level = player.level();
        InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND);
        ItemStack held = player.getMainHandItem();
        if (result == InteractionResult.PASS && !held.isEmpty()) {
            result = held.getItem().use(level, player, InteractionHand.MAIN_HAND);
        }
        host.flush();
        return result;
    }

    /** The player clicks the primary mouse button at a window position of the open screen; what follows is handled. */
    public void click(double x, double y) {
        Screen screen = minecraft.gui.screen();
        act(() -> screen.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(x, y,
                new net.minecraft.client.input.MouseButtonInfo(1, 0)), false));
        host.flush();
    }

    /** The player clicks just inside the top-left corner of the first text the open screen draws equal to {@code shown}. */
    public void clickText(String shown) {
        Screen screen = minecraft.gui.screen();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        act(() -> screen.extractRenderState(graphics, -1, -1, 0.0F));
        GuiGraphicsExtractor.Text at = graphics.texts().stream().filter(text -> text.text().equals(shown)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No " + shown + " on " + screen()));
        click(at.x() + 1, at.y() + 1);
    }

    /** The player quits: the server's disconnect event runs and the player is saved and removed. */
    public void leave() {
        requireConnected();
        server.getPlayerList().remove(player);
        host.flush();
    }

    private void requireConnected() {
        if (!connected) {
            throw new IllegalStateException("Client is not connected");
        }
    }

    /** Whether the client registered a receiver for the channel (only a connected modded client has any). */
    public boolean accepts(Identifier channel) {
        return connected && modded && Channels.CLIENT_RECEIVERS.containsKey(channel);
    }

    /** Whether the server has a receiver for the channel. */
    public boolean serverAccepts(Identifier channel) {
        return Channels.SERVER_RECEIVERS.containsKey(channel);
    }

    /** Server side: a system message shown to the player. */
    public void systemMessage(Component message, boolean overlay) {
        if (open()) {
            messages.add(new Message(message, overlay));
        }
    }

    /** Server side: a payload for this client, read through its codec; a plain client drops the mod's payloads. */
    public void deliver(CustomPacketPayload payload) {
        CustomPacketPayload read = Channels.S2C.carry(payload, server.registryAccess());
        if (open() && accepts(read.type().id())) {
            toClient.add(read);
        }
    }

    /** Client side (ClientPlayNetworking.send): a payload for the server, read through its codec. */
    public void sendToServer(CustomPacketPayload payload) {
        toServer.add(Channels.C2S.carry(payload, server.registryAccess()));
    }

    /** Connected and not being closed: what the server sends still arrives. */
    private boolean open() {
        return connected && disconnectReason == null;
    }

    /** Server side: the connection was closed with a reason. */
    public void disconnected(Component reason) {
        if (disconnectReason == null) {
            disconnectReason = reason;
        }
    }

    /** Server side: the player was removed; the client's disconnect event runs and nothing more arrives. */
    public void removed() {
        if (!connected) {
            return;
        }
        connected = false;
        toClient.clear();
        toServer.clear();
        if (modded) {
            act(() -> ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(listener, minecraft));
        }
    }

    /** Handles what is waiting on both sides; true when anything was handled. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    boolean flush() {
        boolean handled = false;
        CustomPacketPayload payload;
        while (connected && (payload = toClient.poll()) != null) {
            handled = true;
            payloads.add(payload);
            ClientPlayNetworking.PlayPayloadHandler handler = Channels.CLIENT_RECEIVERS.get(payload.type().id());
            CustomPacketPayload received = payload;
            act(() -> handler.receive(received, (ClientPlayNetworking.Context) () -> minecraft));
        }
        while (connected && (payload = toServer.poll()) != null) {
            handled = true;
            ServerPlayNetworking.PlayPayloadHandler handler = Channels.SERVER_RECEIVERS.get(payload.type().id());
            if (handler == null) {
                // The game closes a connection that sends an unknown channel.
                player.connection.disconnect(Component.literal("Received unknown payload " + payload.type().id()));
                continue;
            }
            ServerPlayer sender = player;
            handler.receive(payload, new ServerPlayNetworking.Context() {
                @Override
                public MinecraftServer server() {
                    return server;
                }

                @Override
                public ServerPlayer player() {
                    return sender;
                }
            });
        }
        return handled;
    }

    /** The client's end of a tick (modded clients run their tick event). */
    void tick() {
        if (connected && modded) {
            act(() -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft));
        }
    }

    /** Every system message received, as text. */
    public List<String> messages() {
        return messages.stream().map(Message::text).toList();
    }

    /** Every system message received, with its component. */
    public List<Message> messageLog() {
        return List.copyOf(messages);
    }

    /** Every payload this client handled, in order. */
    public List<CustomPacketPayload> payloads() {
        return List.copyOf(payloads);
    }

    /** The payloads of one class this client handled, in order. */
    public <T extends CustomPacketPayload> List<T> payloads(Class<T> type) {
        return payloads.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** Forgets what was received so far (messages and payloads). */
    public void clearReceived() {
        messages.clear();
        payloads.clear();
    }

    /** The reason the server gave when it closed the connection, or null. */
    public Component disconnectReason() {
        return disconnectReason;
    }

    /** The open screen as the describer tells it (drawn as this client), or null. */
    public String screen() {
        if (minecraft == null) {
            return null;
        }
        String[] description = new String[1];
        act(() -> description[0] = screenDescriber.apply(minecraft));
        return description[0];
    }

    /** The text the HUD drew for one frame in the 640 x 360 window (drawn as this client), in drawing order. */
    public List<String> hud() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(640, 360);
        act(() -> HudElementRegistry.extractAll(graphics));
        return graphics.texts().stream().map(GuiGraphicsExtractor.Text::text).toList();
    }
}

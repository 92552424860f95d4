// Host stand-in for the game's start command: a world, one player with the mod's client typing standard input into chat.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Usage: {@code host.Main [world folder]} (default {@code run/world}; config beside it). Each input line is the
 * player's chat (a leading {@code /} runs a command) followed by one tick; what the player receives is printed.
 * End of input stops the server and saves the world.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws IOException {
        Path world = Path.of(args.length > 0 ? args[0] : "run/world").toAbsolutePath().normalize();
        Loader.INSTANCE.setConfigDir(world.resolveSibling("config"));
        Host host = Host.start(world);
        Client client = host.join("Player");
        Printer printer = new Printer(client);
        printer.print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (client.connected() && (line = in.readLine()) != null) {
            if (!line.isBlank()) {
                client.chat(line);
                host.tick();
            }
            printer.print();
        }
        host.stop();
        printer.print();
        System.out.println("[stopped] world saved to " + world);
    }

    /** Prints what the client received since the last call. */
    private static final class Printer {
        private final Client client;
        private int messages;
        private int payloads;
        private String screen;
        private boolean disconnected;

        private Printer(Client client) {
            this.client = client;
        }

        private void print() {
            var log = client.messageLog();
            for (; messages < log.size(); messages++) {
                Client.Message message = log.get(messages);
                System.out.println((message.overlay() ? "[overlay] " : "") + message.text());
            }
            var received = client.payloads();
            for (; payloads < received.size(); payloads++) {
                CustomPacketPayload payload = received.get(payloads);
                System.out.println("[payload] " + payload.type().id());
            }
            String open = client.screen();
            if (!Objects.equals(open, screen)) {
                screen = open;
                System.out.println(open == null ? "[screen closed]" : "[screen] " + open);
            }
            Component reason = client.disconnectReason();
            if (reason != null && !disconnected) {
                disconnected = true;
                System.out.println("[disconnected] " + reason.getString());
            }
        }
    }
}

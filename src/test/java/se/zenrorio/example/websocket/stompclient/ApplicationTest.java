/*
 * Tests the STOMP client's Application.main end to end against a DoorhubServer started in the same
 * JVM on a random port. The server starts once for all tests. Its SockJS endpoint URL is handed
 * over through the doorhub.url system property, and its broker subscription registry is kept so a
 * test can wait until the client has subscribed. Each test sends System.out to a byte buffer and
 * checks the printed text. The event test also feeds stdin through a pipe so that it can type
 * "exit".
 */
package se.zenrorio.example.websocket.stompclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import doorhub.stub.DoorhubServer;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.broker.SimpleBrokerMessageHandler;
import org.springframework.messaging.simp.broker.SubscriptionRegistry;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.web.client.RestTemplate;

class ApplicationTest {

    private static final String HELP = "Stomp Client Help.\nTo start you need to provide two arguments.\n1. Organization id.\n2. Session token.\n";
    private static final String ORG_ID = "3f2b8c1e-7d4a-4e2b-9c1a-5b6d7e8f9a0b";
    private static String doorhub;
    private static SubscriptionRegistry subscriptions;
    /**
     * JUnit makes a new test instance for each test by default, so each test starts with an empty
     * buffer.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeAll
    static void startDoorhub() {
        // Port 0 lets Spring pick a free port, and the port actually bound is read back from
        // local.server.port.
        ConfigurableApplicationContext server = SpringApplication.run(DoorhubServer.class, "--server.port=0");
        doorhub = "localhost:" + server.getEnvironment().getProperty("local.server.port");
        subscriptions = server.getBean(SimpleBrokerMessageHandler.class).getSubscriptionRegistry();
        // Set before any test runs, so every client started in this JVM sees the server's /ws/app
        // address.
        System.setProperty("doorhub.url", "ws://" + doorhub + "/ws/app");
    }

    @BeforeEach
    void captureOut() {
        // Autoflush pushes text printed from the client thread into the buffer at once, so polling
        // on it sees new lines.
        System.setOut(new PrintStream(out, true));
    }

    @Test
    void wrongArgumentsPrintHelp() throws Exception {
        Application.main(new String[0]);
        Application.main(new String[] {ORG_ID});
        Application.main(new String[] {"door-42", "tok"});
        Application.main(new String[] {ORG_ID, ""});
        // No arguments or one argument gives only help. "door-42" fails the UUID check, so its
        // message comes before the help text. An empty token gives "Session token missing." before
        // the help text.
        assertEquals(HELP + HELP + "Organization id is not a valid UUID.\n" + HELP + "Session token missing.\n" + HELP, out.toString());
    }

    @Test
    void printsOrganizationEventsUntilExit() throws Exception {
        PipedOutputStream input = new PipedOutputStream();
        // The piped stream blocks reads until the test writes, which keeps the client running
        // until "exit" is sent.
        System.setIn(new PipedInputStream(input));
        // Application.main blocks until it reads "exit", so it runs on its own thread while the
        // test publishes events.
        Thread client = new Thread(() -> {
            try {
                Application.main(new String[] {ORG_ID, "token"});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        client.start();
        await(() -> out.toString().contains("Connected to Doorhub web socket."));
        SimpMessageHeaderAccessor probe = SimpMessageHeaderAccessor.create();
        probe.setDestination("/topic/organization/" + ORG_ID);
        // The subscription can be registered after "Connected" is printed, and events sent before
        // it exists would be dropped. The probe message finds every subscription on this
        // organization's topic.
        await(() -> !subscriptions.findSubscriptions(new GenericMessage<>("", probe.toMap())).isEmpty());
        publish(ORG_ID, "{\"door\":\"front\",\"event\":\"opened\"}");
        // This event goes to another organization's topic. The final assertion needs "opened" and
        // "closed" printed next to each other, which proves it was never printed.
        publish("0d9c3b2a-1e4f-4a5b-8c6d-7e8f9a0b1c2d", "{\"door\":\"back\",\"event\":\"opened\"}");
        publish(ORG_ID, "{\"door\":\"front\",\"event\":\"closed\"}");
        await(() -> out.toString().contains("\"closed\"}"));
        input.write("exit\n".getBytes());
        input.flush();
        client.join(10000);
        assertFalse(client.isAlive());
        // Passing the whole output as the failure message shows exactly what was printed.
        assertTrue(out.toString().contains("Connected to Doorhub web socket.\n{\"door\":\"front\",\"event\":\"opened\"}\n"
                + "{\"door\":\"front\",\"event\":\"closed\"}\nClosing connection.\n"), out.toString());
    }

    private void publish(String orgId, String event) throws Exception {
        // Parsing into a JsonNode makes RestTemplate send the event as a JSON body.
        new RestTemplate().postForLocation("http://" + doorhub + "/organization/" + orgId, new ObjectMapper().readTree(event));
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times, 100 ms apart (about 10 seconds). On timeout it returns quietly,
        // so a failed wait shows up only in later assertions.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}

/*
 * Command-line STOMP client that checks an organization UUID and a session token from its
 * arguments, then connects over SockJS with a WebSocket transport. The token is sent as a Bearer
 * Authorization header. Once connected, the session handler subscribes to the organization's topic
 * and prints each received message as JSON. The main thread then reads words from standard input
 * until "exit" or end of input. The static fields are written by main before connecting and read
 * by the handler's callback, so they must be set before connect is called.
 */
package se.zenrorio.example.websocket.stompclient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandler;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.WebSocketClient;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.Transport;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

public class Application {

	/**
	 * Read once when the class loads, so a system property given on the JVM command line overrides
	 * the default URL.
	 */
	private static String URL = System.getProperty("doorhub.url", "wss://api.doorhub.example/ws/app");
    /**
     * Stays null until main validates the first argument; afterConnected builds the topic from it.
     */
    private static String ORG_ID = null;
    private static String SESSION_TOKEN = null;

    public static class MyStompSessionHandler extends StompSessionHandlerAdapter {

        /**
         * Asking for JsonNode makes the Jackson converter parse each frame body into a tree, which
         * handleFrame re-serializes with a new ObjectMapper so every message prints as compact
         * one-line JSON. A serialization error prints a stack trace, and the subscription keeps
         * receiving.
         */
        private void subscribeTopic(String topic, StompSession session) {
           session.subscribe(topic, new StompFrameHandler() {
               @Override
               public Type getPayloadType(StompHeaders headers) {
                   return JsonNode.class;
               }

               @Override
               public void handleFrame(StompHeaders headers, Object payload) {
                   try {
                       System.out.println(new ObjectMapper().writeValueAsString(payload));
                   } catch (JsonProcessingException e) {
                       e.printStackTrace();
                   }
               }
           });
        }

        @Override
        public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
            // For an id such as 123e4567-e89b-12d3-a456-426614174000 the destination becomes
            // /topic/organization/123e4567-e89b-12d3-a456-426614174000.
            subscribeTopic("/topic/organization/"+ORG_ID, session);

        }
    }

    private static void printHelp() {
        System.out.println("Stomp Client Help.");
        System.out.println("To start you need to provide two arguments.");
        System.out.println("1. Organization id.");
        System.out.println("2. Session token.");
    }

    public static void main(String[] args) throws Exception {

        // Exactly two arguments are required; any other count only prints help.
        if (args != null && args.length == 2) {
            try {
                //check if org id is in UUID format. fail if not.
                UUID.fromString(args[0]);
                ORG_ID = args[0];
            } catch (IllegalArgumentException iae) {
                System.out.println("Organization id is not a valid UUID.");
                printHelp();
                return;
            }

            // An empty token is rejected; a token abc becomes "Bearer abc".
            if (args[1] != null && !"".equals(args[1])) {
                SESSION_TOKEN = "Bearer " + args[1];
            } else {
                System.out.println("Session token missing.");
                printHelp();
                return;
            }

            // The same token travels twice, in the HTTP upgrade handshake and in the STOMP CONNECT
            // frame.
            WebSocketHttpHeaders handshakeHeaders = new WebSocketHttpHeaders();
            handshakeHeaders.add("Authorization", SESSION_TOKEN);
            StompHeaders connectHeaders = new StompHeaders();
            connectHeaders.add("Authorization", SESSION_TOKEN);

            WebSocketClient webSocketClient = new StandardWebSocketClient();
            List<Transport> transports = new ArrayList<>(1);
            WebSocketTransport transport = new WebSocketTransport(webSocketClient);
            transports.add(transport);
            SockJsClient sockJsClient = new SockJsClient(transports);
            WebSocketStompClient stompClient = new WebSocketStompClient(sockJsClient);
            stompClient.setMessageConverter(new MappingJackson2MessageConverter());

            StompSessionHandler sessionHandler = new MyStompSessionHandler();
            // get() blocks until the STOMP session is established; a connection failure surfaces
            // here as an exception thrown out of main.
            StompSession session = stompClient.connect(URL, handshakeHeaders, connectHeaders, sessionHandler).get();
            System.out.println("Connected to Doorhub web socket.");
            Scanner scanner = new Scanner(System.in);
            String input = scanner.next();

            while(!"".equalsIgnoreCase(input)) {

                if (input.equalsIgnoreCase("exit")){
                    System.out.println("Closing connection.");
                    // The STOMP session is disconnected first, then stop shuts down the client.
                    session.disconnect();
                    stompClient.stop();
                    break;
                }
                input = scanner.hasNext() ? scanner.next() : "";
            }

        } else {
            printHelp();
        }
    }
}

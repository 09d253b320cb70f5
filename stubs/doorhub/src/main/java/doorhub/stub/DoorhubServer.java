// Stand-in for Doorhub's web socket server: STOMP over SockJS at /ws/app, any Bearer token is let in, events are made by POST /organization/{orgId}.
package doorhub.stub;

import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Lazy;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

@SpringBootApplication
@RestController
@EnableWebSocketMessageBroker
public class DoorhubServer implements WebSocketMessageBrokerConfigurer {

    @Lazy
    @Autowired
    private SimpMessagingTemplate template;

    public static void main(String[] args) {
        SpringApplication.run(DoorhubServer.class, args);
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint("/ws/app").withSockJS();
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        registry.enableSimpleBroker("/topic");
    }

    @PostMapping("/organization/{orgId}")
    public void publish(@PathVariable String orgId, @RequestBody JsonNode event) {
        template.convertAndSend("/topic/organization/" + orgId, event);
    }
}

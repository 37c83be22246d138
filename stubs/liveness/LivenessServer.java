/*
 * Stand-in for the liveness service, which can't be had here: a small working replacement for
 * tests and local runs, on 127.0.0.1. One port serves both sides the SDK reaches at its base URL
 * (JalleLorConfig.setBaseURL):
 * - HTTP: POST /api/v2/claim/{mode} issues a claim token to a service provider it knows (else
 *   {"error", "error_description"}, or just {"error"} without an api_key); POST
 *   /api/v2/claim/{token}/invalidate invalidates it.
 * - socket.io: "claim" (the SDK's params) is answered with "claim_details" and a random flash
 *   code, or with "claim_error" {code, message}; "video", "capture_variables" and "final" are
 *   acknowledged, and after "final" it sends "progress" and a "result" computed from what arrived.
 * Enrolled users are remembered for later claims.
 */
package liveness;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LivenessServer {

    /** Flash colours the SDK knows (Parameters.getColorResId). */
    private static final String FLASH_LETTERS = "rgbcmy";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final SocketIOServer server;
    private final Set<String> serviceProviders;
    private final SecureRandom random = new SecureRandom();
    /** Issued claim tokens and, once invalidated, the reason given (else ""). */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> enrolled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final List<Map<String, Object>> receivedClaims = new CopyOnWriteArrayList<>();

    /** What one socket's claim has sent so far. */
    private static class Session {
        String mode;
        String user;
        int videoBytes;
        boolean captureVariables;
    }

    public LivenessServer(int port, String... serviceProviders) throws IOException {
        this.serviceProviders = new HashSet<>(Arrays.asList(serviceProviders));
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port != 0 ? port : freePort());
        config.setAllowCustomRequests(true);
        config.setMaxFramePayloadLength(4 * 1024 * 1024);
        config.setMaxHttpContentLength(4 * 1024 * 1024);
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(WRONG_URL_HANDLER, "api", new ApiHandler());
            }
        });
        server.addEventListener("claim", Map.class, (client, params, ack) -> claim(client, params));
        server.addEventListener("video", byte[].class, (client, data, ack) -> {
            Session session = client.get("session");
            if (session != null) session.videoBytes += data.length;
            ack.sendAckData(data.length);
        });
        server.addEventListener("capture_variables", Map.class, (client, variables, ack) -> {
            Session session = client.get("session");
            if (session != null) session.captureVariables = variables.containsKey("clux");
            ack.sendAckData(true);
        });
        server.addEventListener("final", Object.class, (client, data, ack) -> {
            ack.sendAckData(true);
            finish(client);
        });
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public LivenessServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    public String getBaseURL() {
        return "http://127.0.0.1:" + server.getConfiguration().getPort();
    }

    /** Issues a claim token, as POST /api/v2/claim/{mode} does for a known service provider. */
    public String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.put(token, "");
        return token;
    }

    /** The reason a token was invalidated with, "" while it is valid, null if never issued. */
    public String invalidationReason(String token) {
        return tokens.get(token);
    }

    /** The params of every claim received over socket.io, oldest first. */
    public List<Map<String, Object>> receivedClaims() {
        return receivedClaims;
    }

    private void claim(SocketIOClient client, Map<String, Object> params) {
        receivedClaims.add(params);
        Session session = new Session();
        session.mode = String.valueOf(params.get("jallelor_mode"));
        session.user = (String) params.get("user_id");
        String token = (String) params.get("token");
        if (token == null || !"".equals(tokens.get(token))) {
            error(client, "invalid_token", "The claim token is unknown or no longer valid");
        } else if ("3".equals(session.mode) && enrolled.contains(session.user)) {
            error(client, "already_enrolled", "The user is already enrolled");
        } else if ("2".equals(session.mode) && !enrolled.contains(session.user)) {
            error(client, "no_user", "The user has no enrolment");
        } else {
            client.set("session", session);
            StringBuilder flashCode = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                flashCode.append(FLASH_LETTERS.charAt(random.nextInt(FLASH_LETTERS.length())));
            }
            Map<String, Object> details = new HashMap<>();
            details.put("token", UUID.randomUUID().toString());
            details.put("flash_code", flashCode.toString());
            details.put("k", 0.0003);
            details.put("n", 0.4);
            details.put("alpha", 1.4);
            details.put("b", 2000);
            details.put("face_too_large", 1.0);
            details.put("warn_too_bright", 0.85);
            client.sendEvent("claim_details", details);
        }
    }

    private static void error(SocketIOClient client, String code, String message) {
        Map<String, Object> error = new HashMap<>();
        error.put("code", code);
        error.put("message", message);
        client.sendEvent("claim_error", error);
    }

    /** Passed only when both video and capture variables arrived; a passed enrolment is kept. */
    private void finish(SocketIOClient client) {
        Session session = client.get("session");
        if (session == null) return;
        Map<String, Object> progress = new HashMap<>();
        progress.put("message", "Verifying");
        progress.put("progress", 0.5);
        client.sendEvent("progress", progress);

        Map<String, Object> result = new HashMap<>();
        if (session.videoBytes == 0) {
            result.put("result", "Failed");
            result.put("reason", "No video was received");
            result.put("feedback_code", "no_video");
        } else if (!session.captureVariables) {
            result.put("result", "Failed");
            result.put("reason", "No capture variables were received");
            result.put("feedback_code", "no_capture_variables");
        } else {
            result.put("result", "Passed");
            if ("3".equals(session.mode) && session.user != null) enrolled.add(session.user);
        }
        client.sendEvent("result", result);
    }

    @ChannelHandler.Sharable
    private class ApiHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
            String[] path = new QueryStringDecoder(request.uri()).path().split("/");
            Map<String, Object> body = new HashMap<>();
            if (request.content().readableBytes() > 0) {
                body = JSON.readValue(request.content().toString(java.nio.charset.StandardCharsets.UTF_8), Map.class);
            }
            Map<String, Object> answer = new HashMap<>();
            HttpResponseStatus status = HttpResponseStatus.OK;
            boolean claimPath = request.method() == HttpMethod.POST && path.length >= 5
                    && "/api/v2/claim".equals(String.join("/", Arrays.copyOfRange(path, 0, 4)));
            if (claimPath && path.length == 5) {
                if (!body.containsKey("api_key")) {
                    answer.put("error", "invalid_request");
                } else if (serviceProviders.contains(body.get("api_key"))) {
                    answer.put("token", issueToken());
                } else {
                    answer.put("error", "invalid_client");
                    answer.put("error_description", "Unknown service provider");
                }
            } else if (claimPath && path.length == 6 && "invalidate".equals(path[5]) && tokens.containsKey(path[4])) {
                tokens.put(path[4], String.valueOf(body.getOrDefault("reason", "invalidated")));
                answer.put("status", "invalidated");
            } else {
                status = HttpResponseStatus.NOT_FOUND;
                answer.put("error", "not_found");
            }
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                    Unpooled.wrappedBuffer(JSON.writeValueAsBytes(answer)));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json");
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /** Starts the stand-in alone: port, then the service providers it knows. */
    public static void main(String[] args) throws IOException {
        LivenessServer server = new LivenessServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length)).start();
        System.out.println("Liveness stand-in at " + server.getBaseURL());
    }
}

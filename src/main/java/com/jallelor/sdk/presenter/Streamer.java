/*
 * Runs one liveness streaming session and turns the socket's events into StreamerState values on a
 * PublishSubject. Callers set the claim, subscribe, then call connect, which publishes CONNECTING.
 * When claim_details arrives, started is set and STARTED is published. From then until end or
 * disconnect sets ended, canSendData lets video, capture variables and the final marker through.
 * Socket listeners and the result timer run on their own threads, so the result, error and timeout
 * paths all meet in the synchronized end, where the first caller publishes and later ones return.
 * Getters expose the volatile values that the listeners last stored.
 */
package com.jallelor.sdk.presenter;

import android.content.Context;

import com.jallelor.sdk.JalleLor;
import com.jallelor.sdk.JalleLorException;
import com.jallelor.sdk.hardware.DeviceManager;
import com.jallelor.sdk.model.Claim;
import com.jallelor.sdk.model.Preferences;
import com.jallelor.sdk.utils.Log;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.transports.WebSocket;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Streams a claim to the liveness service over socket.io at the claim's base URL. On connecting
 * it sends the claim's params; the claim details that come back update the claim and publish
 * STARTED. Encoded video, the capture variables and the final marker go out from then on, and the
 * service's progress, result and errors are published as states.
 */
class Streamer implements StateShard<Streamer.StreamerState> {

    private static final String TAG = Streamer.class.getSimpleName();
    /**
     * How long the result may take once the capture has ended.
     */
    static final int RESULT_TIMEOUT_SECONDS = 30;

    /**
     * RESULT_RECEIVED and ERROR are published only through end, so at most one of them appears per
     * session; STREAMING_VIDEO repeats with each progress event.
     */
    enum StreamerState {
        CONNECTING, STARTED, STREAMING_VIDEO, RESULT_RECEIVED, ERROR
    }

    private final Context context;
    private final Preferences preferences;
    /**
     * A PublishSubject only delivers values sent after subscription, so a subscriber added after
     * connect misses CONNECTING.
     */
    private final PublishSubject<StreamerState> publishSubject = PublishSubject.create();

    /**
     * Must be set before connect, which reads its base URL and params; the claim_details listener
     * updates this same object in place.
     */
    private Claim claim;
    private Socket socket;
    /**
     * Set by claim_details; it gates canSendData and makes connectionLost choose STREAMING_ERROR
     * over NETWORK_ERROR.
     */
    private volatile boolean started;
    /**
     * Set by end or disconnect and never cleared, so a Streamer serves one session.
     */
    private volatile boolean ended;
    /**
     * A progress event without a "progress" key keeps the previous value; a result forces it to 1.
     */
    private volatile double progress;
    private volatile String lastMessage = "";
    private volatile JSONObject result;
    private volatile JalleLorException lastException;
    /**
     * Disposed by end and disconnect so the timeout cannot fire once the session is over.
     */
    private Disposable resultTimer;

    Streamer(Context context, Preferences preferences, JalleLor.JalleLorConfig config) {
        this.context = context;
        this.preferences = preferences;
    }

    void setClaim(Claim claim) {
        this.claim = claim;
    }

    Claim getClaim() {
        return claim;
    }

    /**
     * Listeners are registered and CONNECTING is published before socket.connect, so neither the
     * connect event nor the first state can be missed; a URL that IO.socket rejects becomes a
     * NETWORK_ERROR.
     */
    void connect() throws JalleLorException {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        // With reconnection off, a dropped link raises EVENT_DISCONNECT and the session fails
        // instead of silently resuming.
        options.reconnection = false;
        options.transports = new String[]{WebSocket.NAME};
        try {
            socket = IO.socket(claim.getBaseURL(), options);
        } catch (Exception e) {
            throw new JalleLorException(JalleLorException.Reason.NETWORK_ERROR, e.getLocalizedMessage());
        }

        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d(TAG, "Connected, sending claim");
                socket.emit("claim", new JSONObject(claim.getParams(context, preferences)));
            }
        }).on("claim_details", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The claim is updated with the service's details and the device profile before
                // STARTED goes out, so subscribers reacting to STARTED read the updated claim.
                claim.update((JSONObject) args[0], DeviceManager.getInstance().getProfileForCurrentDevice());
                started = true;
                performAction(StreamerState.STARTED);
            }
        }).on("progress", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject json = (JSONObject) args[0];
                // The opt defaults keep old values: an event carrying only {"message":"Hold
                // still"} changes the message but leaves progress as it was.
                lastMessage = json.optString("message", lastMessage);
                progress = json.optDouble("progress", progress);
                performAction(StreamerState.STREAMING_VIDEO);
            }
        }).on("result", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                result = (JSONObject) args[0];
                // Forces completion even if the last progress event reported less, e.g. 0.8.
                progress = 1;
                end(StreamerState.RESULT_RECEIVED);
            }
        }).on("claim_error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject json = (JSONObject) args[0];
                fail(new JalleLorException(json.optString("code"), json.optString("message")));
            }
        }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                fail(connectionLost("Could not connect to " + claim.getBaseURL()));
            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // After a result, ended is already true and end ignores this; disconnect removes
                // listeners first, so a deliberate close publishes nothing.
                fail(connectionLost("Connection lost"));
            }
        });
        performAction(StreamerState.CONNECTING);
        socket.connect();
    }

    /**
     * A connection lost before the claim started is a network error, later a streaming error.
     */
    private JalleLorException connectionLost(String message) {
        return new JalleLorException(started ? JalleLorException.Reason.STREAMING_ERROR : JalleLorException.Reason.NETWORK_ERROR, message);
    }

    private void fail(JalleLorException e) {
        // Stored before ERROR is published, so a subscriber can read it from getLastException on
        // receiving ERROR.
        lastException = e;
        end(StreamerState.ERROR);
    }

    /**
     * Only the first result or error is published; anything after it is ignored.
     */
    private synchronized void end(StreamerState state) {
        if (ended) return;
        ended = true;
        if (resultTimer != null) resultTimer.dispose();
        performAction(state);
    }

    /**
     * True only between claim_details and end or disconnect, and only while the socket reports
     * itself connected.
     */
    boolean canSendData() {
        return started && !ended && socket != null && socket.connected();
    }

    void sendVideoData(byte[] data) throws JalleLorException {
        send("video", data);
    }

    void sendFinal() throws JalleLorException {
        send("final", true);
    }

    /**
     * Unlike send, this drops the data silently when sending is not possible.
     */
    void sendLuxData(JSONObject captureVariables) {
        if (canSendData()) {
            socket.emit("capture_variables", new Object[]{captureVariables}, logAck("capture_variables"));
        }
    }

    private void send(String event, Object data) throws JalleLorException {
        if (!canSendData()) {
            throw new JalleLorException(JalleLorException.Reason.STREAMING_ERROR, "Not connected: cannot send " + event);
        }
        // The ack only logs; the session state never waits on it.
        socket.emit(event, new Object[]{data}, logAck(event));
    }

    private static Ack logAck(final String event) {
        return new Ack() {
            @Override
            public void call(Object... args) {
                Log.v(TAG, "Acknowledged " + event);
            }
        };
    }

    /**
     * Called once the capture has ended: without a result in time the session ends with a
     * streaming error marked as a result timeout.
     */
    void startedWaitingForStreaming() {
        // Observable.timer fires on RxJava's computation scheduler by default, so this fail can
        // race with the result listener; end's lock decides which is published.
        resultTimer = Observable.timer(RESULT_TIMEOUT_SECONDS, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long done) {
                JalleLorException e = new JalleLorException(JalleLorException.Reason.STREAMING_ERROR, "No result received");
                e.put("result_timeout", RESULT_TIMEOUT_SECONDS);
                fail(e);
            }
        });
    }

    /**
     * Closes the socket without publishing an error.
     */
    void disconnect() {
        // ended is set under the same lock as end, so a concurrent result or timeout sees it and
        // publishes nothing.
        synchronized (this) {
            ended = true;
            if (resultTimer != null) resultTimer.dispose();
        }
        if (socket != null) {
            // Removing every listener before disconnecting stops EVENT_DISCONNECT from reaching
            // fail.
            socket.off();
            socket.disconnect();
        }
    }

    JalleLorException getLastException() {
        return lastException;
    }

    String getLastMessage() {
        return lastMessage;
    }

    double getProgress() {
        return progress;
    }

    JSONObject getResult() {
        return result;
    }

    @Override
    public void performAction(StreamerState action) {
        getPublishSubject().onNext(action);
    }

    @Override
    public PublishSubject<StreamerState> getPublishSubject() {
        return publishSubject;
    }

    @Override
    public EnumSet<StreamerState> getAvailableActions() {
        return EnumSet.allOf(StreamerState.class);
    }

    @Override
    public StreamerState[] getTruthyState() {
        // STARTED is the only state listed here.
        return new StreamerState[]{StreamerState.STARTED};
    }
}

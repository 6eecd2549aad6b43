/*
 * Connects as a websocket client to a port on localhost and exchanges flat JSON objects of strings
 * with the program listening there. Outgoing messages that expect a reply get a numbered id, and
 * their handler waits in a shared map until a message naming that id in "answerTo" arrives.
 * Incoming fragments are joined into whole texts. Each text is then routed either to its waiting
 * handler or to the current MySurveyAppState. connect must succeed before anything can be sent.
 * Connecting, closing and errors are all reported to the current state when it is a
 * MySurveyAppState_Connected.
 */
package external;

import app.appstate.RvAppState;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import main.MySurveyAppState;

import util.logging.Rvlog;

/**
 * The websocket through which an external program drives a connected application, on this
 * machine. Messages are JSON objects of strings. A message sent with an answer carries an id
 * ("messageId"); the answer names it ("answerTo") and goes to the waiting handler. Every other
 * message is handed to the application state as parameters.
 */
public class MySurveyExternalConnection implements WebSocket.Listener
{
	public static final String KEY_MESSAGE_ID = "messageId";
	public static final String KEY_ANSWER_TO = "answerTo";

	private final ObjectMapper m_mapper = new ObjectMapper();
	/**
	 * Keyed by message id; an entry leaves only when its answer arrives or its send fails, so a
	 * message never answered keeps its handler here.
	 */
	private final Map<String, Consumer<Map<String, String>>> m_waitingAnswers = new ConcurrentHashMap<>();
	private final AtomicLong m_nextMessageId = new AtomicLong();
	/**
	 * Holds the fragments of the text message in progress until its last fragment arrives.
	 */
	private final StringBuilder m_textReceived = new StringBuilder();
	private volatile WebSocket m_socket;

	/** Opens the websocket on the given port of this machine. */
	public void connect(int port)
	{
		// join blocks until the handshake completes, so the state change below is only reported
		// for an open socket.
		m_socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + port), this).join();
		Rvlog.logger.info("Connected to the external program on port " + port);
		informStateChange(true, false);
	}

	public boolean hasConnected()
	{
		return m_socket != null && !m_socket.isOutputClosed();
	}

	public void disconnect()
	{
		WebSocket socket = m_socket;
		// Cleared before closing, so sends that start meanwhile find no socket and are refused.
		m_socket = null;
		if (socket != null && !socket.isOutputClosed())
		{
			socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
			informStateChange(false, true);
		}
	}

	public void sendMessageWithoutAnswer(Map<String, String> message)
	{
		send(message);
	}

	/** Sends the message; the answer to it is handed to then. */
	public void sendMessageWithAnswerThen(Map<String, String> message, Consumer<Map<String, String>> then)
	{
		// Ids start at 1 and grow by one per call, so the first message carries "1".
		String id = Long.toString(m_nextMessageId.incrementAndGet());
		Map<String, String> messageWithId = new HashMap<>(message);
		messageWithId.put(KEY_MESSAGE_ID, id);
		m_waitingAnswers.put(id, then);
		if (!send(messageWithId))
		{
			// A message that was never sent can get no answer, so its handler is dropped.
			m_waitingAnswers.remove(id);
		}
	}

	private boolean send(Map<String, String> message)
	{
		WebSocket socket = m_socket;
		if (socket == null || socket.isOutputClosed())
		{
			Rvlog.logger.error("No connection to the external program: message not sent " + message);
			return false;
		}
		try
		{
			socket.sendText(m_mapper.writeValueAsString(message), true).join();
			return true;
		}
		catch (JsonProcessingException e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	@Override
	public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
	{
		m_textReceived.append(data);
		if (last)
		{
			String text = m_textReceived.toString();
			// The buffer is emptied before receive runs, so the next message starts from nothing.
			m_textReceived.setLength(0);
			receive(text);
		}
		// Asks for one more message; without this request, no further onText calls arrive.
		webSocket.request(1);
		return null;
	}

	private void receive(String text)
	{
		Map<String, String> message;
		try
		{
			message = m_mapper.readValue(text, new TypeReference<Map<String, String>>() { });
		}
		catch (JsonProcessingException e)
		{
			Rvlog.logger.error("Unreadable message from the external program: " + text);
			return;
		}
		// If answerTo names no waiting handler, for example one already answered, the message goes
		// to the application state like any other.
		Consumer<Map<String, String>> then = message.containsKey(KEY_ANSWER_TO) ? m_waitingAnswers.remove(message.get(KEY_ANSWER_TO)) : null;
		if (then != null)
		{
			then.accept(message);
		}
		else if (RvAppState.getCurrent() instanceof MySurveyAppState appState)
		{
			appState.AcceptParams(message, null);
		}
	}

	@Override
	public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason)
	{
		m_socket = null;
		informStateChange(false, true);
		return null;
	}

	@Override
	public void onError(WebSocket webSocket, Throwable error)
	{
		Rvlog.logger.error("Connection to the external program lost: " + error.getMessage());
		m_socket = null;
		informStateChange(false, true);
	}

	private static void informStateChange(boolean connected, boolean previous)
	{
		if (RvAppState.getCurrent() instanceof MySurveyAppState_Connected appState)
		{
			appState.onConnectionStateChange(connected, previous);
		}
	}
}

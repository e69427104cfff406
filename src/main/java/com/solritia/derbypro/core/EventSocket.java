package com.solritia.derbypro.core;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solritia.commons.log.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventSocket extends Thread {
	private final ObjectMapper objectMapper = new ObjectMapper();
	private final Socket socket;
	private final List<Handler> listeners = new ArrayList<Handler>();
	private final List<Runnable> closeListeners = new ArrayList<Runnable>();
	private boolean closed = false;

	public EventSocket(Socket socket) {
		super();
		this.socket = socket;
		objectMapper.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
		objectMapper.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		this.start();
	}

	/**
	 * Adds an event handler for this socket.
	 * 
	 * @param eventHandler
	 *            the event handler to add
	 */
	public void addListener(Handler eventHandler) {
		listeners.add(eventHandler);
	}

	/**
	 * Removes an event handler for this socket.
	 * 
	 * @param eventHandler
	 *            the event handler to remove
	 */
	public void removeListener(Handler eventHandler) {
		listeners.remove(eventHandler);
	}

	/**
	 * Adds a close listener for this socket.
	 * 
	 * @param eventHandler
	 *            the close listener to add
	 */
	public void addCloseListener(Runnable eventHandler) {
		closeListeners.add(eventHandler);
	}

	/**
	 * Removes a close listener for this socket.
	 * 
	 * @param eventHandler
	 *            the close listener to remove
	 */
	public void removeCloseListener(Runnable eventHandler) {
		closeListeners.remove(eventHandler);
	}

	public void write(Object object) throws IOException {
		try {
			objectMapper.writeValue(socket.getOutputStream(), object);
		} catch (IOException e) {
			close();
		}
	}

	public void close() throws IOException {
		if (!closed) {
			closed = true;
			this.interrupt();
			socket.close();
			closeListeners.forEach(Runnable::run);
		}
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void run() {
		try {
			// One parser for the whole stream, so objects that arrive together are all read.
			JsonParser parser = objectMapper.getFactory().createParser(socket.getInputStream());
			while (!closed) {
				try {
					JsonNode event = objectMapper.readTree(parser);
					if (event != null)
						triggerEvent(event);
					else
						close();
				} catch (JsonMappingException e) {
					if (e.getMessage().contains("No content to map due to end-of-input")) {
						close();
					} else {
						Map<String, String> stuff = new HashMap<>();
						stuff.put("method", "exception");
						stuff.put("code", "syntax");
						write(stuff);
					}
				} catch (JsonParseException e) {
					Map<String, String> stuff = new HashMap<>();
					stuff.put("method", "exception");
					stuff.put("code", "syntax");
					write(stuff);
				} catch (SocketException e) {
					close();
				}
			}
		} catch (IOException e) {
			try {
				close();
			} catch (IOException e1) {
				Log.bad(e);
			}
		}
	}

	private void triggerEvent(JsonNode event) {
		for (Handler listener : listeners) {
			listener.handle(event);
		}
	}

	interface Handler {
		public void handle(JsonNode event);
	}
}

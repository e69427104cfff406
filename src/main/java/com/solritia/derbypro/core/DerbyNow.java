/*
 * Keeps a link to a Derby Now server over an EventSocket that exchanges JSON objects keyed by
 * "method". connectService retries every 5 seconds until a socket opens. It then sends either
 * requestId or a reconnect with the stored derbyId and key, cancels itself and starts the
 * heartbeat. The heartbeat pings every 2.5 seconds and treats a missing pong as a lost connection,
 * which closes the socket and restarts connectService. Events are handled on the socket's reader
 * thread. Changes to ids, the client list and permissions are posted to the JavaFX thread, and
 * each client's permission list is watched so that edits go out as grant or revoke.
 */
package com.solritia.derbypro.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.solritia.commons.ObservableList;
import com.solritia.commons.log.Log;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.util.Duration;

public class DerbyNow {
	/**
	 * Host and port can be overridden with the derbynow.host and derbynow.port system properties.
	 */
	private final String DERBY_NOW_HOST = System.getProperty("derbynow.host", "derbynow.example");
	private final int DERBY_NOW_PORT = Integer.getInteger("derbynow.port", 6787);
	/**
	 * Milliseconds without a pong before the link counts as lost. The heartbeat period is half of
	 * this, 2500 ms.
	 */
	private static final int DERBY_NOW_TIMEOUT = 5000;

	private final Core core;

	private final ObjectProperty<PermissionRequest> permissionRequestHandler = new SimpleObjectProperty<>();
	
	private final StringProperty derbyId = new SimpleStringProperty();
	private final StringProperty key = new SimpleStringProperty();
	private final ObservableList<Client> clients = new ObservableList<>();

	private final BooleanProperty connected = new SimpleBooleanProperty();

	private EventSocket socket;

	/**
	 * Time of the last pong in epoch milliseconds. -1 means just connected and not yet checked; 0
	 * means a ping is out and no pong has come yet.
	 */
	private long pong;

	/**
	 * Guards lostConnection against re-entry. Closing the socket fires its close listener, which
	 * calls lostConnection again while the first call is still running.
	 */
	private boolean lost = false;
	
	/**
	 * Heart beat service to help ensure we are still connected.
	 */
	private final ScheduledService<Void> heartBeatService = new ScheduledService<Void>() {
		@Override
		protected Task<Void> createTask() {
			return new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					// Example: a pong at 10000 passes the ticks at 12500 and 15000, since 15000 is
					// not greater than 10000 + 5000. The tick at 17500 declares the link lost.
					// With pong at 0, any tick fails, so the first pong must arrive before the
					// second tick after connecting.
					if ( (pong != -1) && (pong + DERBY_NOW_TIMEOUT < System.currentTimeMillis())) {
						lostConnection();
					} else {
						// First tick after connect: arm the check and ping again.
						if (pong == -1) {
							pong = 0;
						}
						ping();
					}
					return null;
				}
			};
		}
	};

	/**
	 * Connect service to help connect the socket.
	 */
	private final ScheduledService<Void> connectService = new ScheduledService<Void>() {
		@Override
		protected Task<Void> createTask() {
			return new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					connect();
					return null;
				}
			};
		}
	};

	public DerbyNow(Core core) {
		super();

		this.core = core;

		connectService.setOnFailed(
				event -> Log.bad("Exception in connectService: ", connectService.getException()));
		// Each failed attempt simply returns, so the service runs connect again after this period.
		connectService.setPeriod(Duration.seconds(5));
		connectService.start();

		heartBeatService.setOnFailed(
				event -> Log.bad("Exception in heartBeatService: ", heartBeatService.getException()));
		heartBeatService.setPeriod(Duration.millis(DERBY_NOW_TIMEOUT / 2));
	}

	/**
	 * Called by EventSocket's reader thread for each parsed object. Writes from here run on that
	 * thread too.
	 */
	private void handle(JsonNode event) {
		try {
			// get event method
			String method = event.get("method") == null ? null : event.get("method").asText();
			if (method == null) {
				// The reply goes back to the server as an "exception" event with this code.
				throwException("missing-method");
			} else {
				// handle event
				switch (method) {
				case "pong":
					pong = System.currentTimeMillis();
					break;
				case "requestAll":
					// Sends each known client's full permission list, one message per client.
					for (Client client : clients) {
						Map<String, Object> stuff = new HashMap<>();
						stuff.put("method", "permissions");
						stuff.put("clientId", client.getId());
						stuff.put("permissions", client.getPermissions());
						socket.write(stuff);
					}
					break;
				case "assignId":
					String derbyId = event.get("derbyId") == null ? null : event.get("derbyId").asText();
					if (derbyId == null) {
						throwException("missing-derbyId");
					} else {
						String key = event.get("key") == null ? null : event.get("key").asText();
						if (key == null) {
							throwException("missing-key");
						} else {
							// Posted to the JavaFX thread because these properties may be bound to
							// the user interface. The values are later used for reconnect.
							Platform.runLater(() -> {
								setDerbyId(derbyId);
								setKey(key);
							});
						}
					}
					break;
				case "newClient":
					String id = event.get("clientId") == null ? null : event.get("clientId").asText();
					if (id == null) {
						throwException("missing-clientId");
					} else {
						Client client = new Client();
						client.setId(id);
						// Runs on whichever thread edits the list; in this class that is the
						// JavaFX thread. Each added name sends a grant, each removed name a
						// revoke, and a failed write triggers lostConnection.
						client.getPermissions().addListener((ListChangeListener<String>) c -> {
							while (c.next()) {
								if (c.wasAdded()) {
									for (String permission : c.getAddedSubList()) {
										try {
											Map<String, String> stuff = new HashMap<>();
											stuff.put("method", "grant");
											stuff.put("permission", permission);
											stuff.put("clientId", id);
											socket.write(stuff);
										} catch (IOException e) {
											lostConnection();
										}
									}
								}
								if (c.wasRemoved()) {
									for (String permission : c.getRemoved()) {
										try {
											Map<String, String> stuff = new HashMap<>();
											stuff.put("method", "revoke");
											stuff.put("permission", permission);
											stuff.put("clientId", id);
											socket.write(stuff);
										} catch (IOException e) {
											lostConnection();
										}
									}
								}
							}
						});

						Platform.runLater(() -> {
							clients.add(client);
						});
					}
					break;
				case "requestPermission":
					String permission = event.get("permission") == null ? null : event.get("permission").asText();
					if (permission == null) {
						throwException("missing-permission");
					} else {
						String clientId = event.get("clientId") == null ? null : event.get("clientId").asText();
						if (clientId == null) {
							throwException("missing-clientId");
						} else {
							// ask on another thread, since the handler may block for a while
							new Thread(() -> {
								// The permission is granted only on a true answer, and it is added
								// on the JavaFX thread to every client whose id matches. The list
								// listener then sends the grant.
								if (getPermissionRequestHandler().request(permission, clientId)) {
									for (Client client : clients) {
										if (Objects.equals(client.getId(), clientId)) {
											Platform.runLater(() -> {
												client.getPermissions().add(permission);
											});
										}
									}
								}
							}).start();
						}
					}
					break;
				case "releaseCars":
					Platform.runLater(core::releaseCars);
					break;
				case "exception":
					// A rejected derbyId or key means the stored pair is no longer valid, so a
					// fresh pair is requested. Other codes are only logged.
					String exception = event.get("code").asText();
					Log.bad("Exception thrown from Derby Now server: " + exception);
					if (Objects.equals(exception, "invalid-derbyId")
							|| Objects.equals(exception, "invalid-key"))
						reconnectDenied();
					break;
				default:
					// An unknown method gets the same reply as a missing one.
					throwException("missing-method");
					break;
				}
			}
		} catch (IOException e) {
			// Write failures from any branch end here and start the reconnect path.
			lostConnection();
		}
	}

	/**
	 * Sends an "exception" event with the code to the server. It does not throw it locally.
	 */
	private void throwException(String code) throws IOException {
		Map<String, String> stuff = new HashMap<>();
		stuff.put("method", "exception");
		stuff.put("code", code);
		socket.write(stuff);
	}

	/**
	 * The server is expected to answer with assignId, which stores the new derbyId and key.
	 */
	private void requestId() throws IOException {
		Map<String, String> stuff = new HashMap<>();
		stuff.put("method", "requestId");
		socket.write(stuff);
	}

	private void reconnectDenied() throws IOException {
		Log.bad("reconnect denied");
		requestId();
	}

	/**
	 * The heartbeat expects a "pong" event in reply, which handle records in pong.
	 */
	private void ping() {
		Map<String, String> stuff = new HashMap<>();
		stuff.put("method", "ping");
		try {
			socket.write(stuff);
		} catch (IOException e) {
			disconnect();
		}
	}

	/**
	 * Runs on connectService's background thread.
	 */
	private void connect() {
		try {
			socket = new EventSocket(new Socket(DERBY_NOW_HOST, DERBY_NOW_PORT));
		} catch (IOException e) {
			// server not reachable, the connect service tries again later
			return;
		}

		socket.addListener(this::handle);
		socket.addCloseListener(this::lostConnection);

		try {
			// A null key means no id was ever assigned. Otherwise the stored pair is offered, and
			// the server may answer with an invalid-derbyId or invalid-key exception.
			if (getKey() == null) {
				requestId();
			} else {
				Map<String, String> stuff = new HashMap<>();
				stuff.put("method", "reconnect");
				stuff.put("derbyId", getDerbyId());
				stuff.put("key", getKey());
				socket.write(stuff);
			}

			// stop trying to connect
			Platform.runLater(connectService::cancel);

			// start heart beats
			pong = -1;
			Platform.runLater(heartBeatService::restart);
			ping();
		} catch (IOException ex) {
			lostConnection();
		}
	}

	/**
	 * Closing the socket runs its close listeners, which call back into this method. The flag
	 * makes that nested call return at once. The flag is reset afterwards so a later loss is
	 * handled again.
	 */
	private void lostConnection() {
		if (lost)
			return;
		lost = true;

		disconnect();

		// try to reconnect
		Platform.runLater(connectService::restart);

		lost = false;
	}

	/**
	 * Cancels the heartbeat and closes the socket. Closing fires the close listener, so
	 * lostConnection runs and connectService is restarted, which means later connection attempts
	 * follow.
	 */
	public void disconnect() {
		Platform.runLater(heartBeatService::cancel);

		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			Log.bad("Problem while disconnecting Derby Now: ", e);
		}
	}

	public String getDerbyId() {
		return derbyId.get();
	}

	public void setDerbyId(String derbyId) {
		this.derbyId.set(derbyId);
	}

	public StringProperty derbyIdProperty() {
		return derbyId;
	}

	public String getKey() {
		return key.get();
	}

	public void setKey(String key) {
		this.key.set(key);
	}

	public StringProperty keyProperty() {
		return key;
	}

	public PermissionRequest getPermissionRequestHandler() {
		return permissionRequestHandler.get();
	}

	public void setPermissionRequestHandler(PermissionRequest permissionRequestHandler) {
		this.permissionRequestHandler.set(permissionRequestHandler);
	}

	public ObjectProperty<PermissionRequest> permissionRequestHandlerProperty() {
		return permissionRequestHandler;
	}
	
	public boolean getConnected() {
		return connected.get();
	}
	
	public void setConnected(boolean connected) {
		this.connected.set(connected);
	}
	
	public BooleanProperty connectedProperty() {
		return connected;
	}
	
	public ObservableList<Client> getClients() {
		return clients;
	}
	
	/**
	 * Decides whether a client may have a permission; true grants it. It is called on a separate
	 * thread, so it may block.
	 */
	public interface PermissionRequest {
		boolean request(String permission, String clientId);
	}
}

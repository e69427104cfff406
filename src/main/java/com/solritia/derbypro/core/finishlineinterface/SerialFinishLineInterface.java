package com.solritia.derbypro.core.finishlineinterface;

import com.solritia.commons.ObservableList;
import com.solritia.commons.log.Log;
import com.solritia.commons.property.CallNowChangeListener;
import com.solritia.commons.ui.gui.javafx.JavaFXUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.util.Duration;

import org.apache.commons.io.input.ProxyInputStream;

import purejavacomm.CommPortIdentifier;
import purejavacomm.NoSuchPortException;
import purejavacomm.PortInUseException;
import purejavacomm.SerialPort;

/**
 * Finish line interface for a device connected through a serial port.
 */
public abstract class SerialFinishLineInterface extends FinishLineInterface {
	private final StringProperty portProperty = new SimpleStringProperty();
	private final ObservableList<String> availablePorts = new ObservableList<>();
	private final BooleanProperty portDiscoveryServiceEnabled = new SimpleBooleanProperty();

	/**
	 * Each run appends every port name the library reports that is not already listed. Names are
	 * never removed here, so a port that disappears stays in the list.
	 */
	private ScheduledService<Void> portDiscoveryService = new ScheduledService<Void>() {
		@Override
		protected Task<Void> createTask() {
			return new Task<Void>() {

				@Override
				protected Void call() throws Exception {
					@SuppressWarnings("unchecked")
					Enumeration<CommPortIdentifier> portIdentifiers = CommPortIdentifier.getPortIdentifiers();
					// Checking isCancelled lets cancel() stop a scan between ports.
					while (portIdentifiers.hasMoreElements() && !isCancelled()) {
						String portName = portIdentifiers.nextElement().getName();
						listPort(portName);
					}
					return null;
				}
			};
		}
	};
	private SerialPort serialPort;
	private ScheduledService<Void> portCreationService;

	SerialFinishLineInterface() {
		// This service will re populate the available serial ports
		portDiscoveryService.setPeriod(Duration.seconds(1));
		portDiscoveryServiceEnabledProperty().addListener((observable, oldValue, newValue) -> {
			// A stopped interface has discarded the service and ignores the setting.
			if (portDiscoveryService == null) {
				return;
			}
			if (newValue) {
				portDiscoveryService.restart();
			} else {
				portDiscoveryService.cancel();
			}
		});
		portDiscoveryService.setOnFailed((event) -> {
			Log.bad("Error while populating serial ports; restarting service: ",
					portDiscoveryService.getException());
		});
		// With restart-on-failure off, a failed run leaves the service stopped until discovery is
		// enabled again.
		portDiscoveryService.setRestartOnFailure(false);
		// This service will create and destroy a port connection in the background
		portCreationService = new ScheduledService<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() {
						// Any existing connection is dropped first, so every run begins with no
						// open port and connected false.
						setConnected(false);
						closePort();

						@SuppressWarnings("unchecked")
						Enumeration<CommPortIdentifier> portIdentifiers = CommPortIdentifier.getPortIdentifiers();
						// This scan also fills availablePorts, even while discovery is disabled.
						while (portIdentifiers.hasMoreElements() && !isCancelled()) {
							String attemptPortName = portIdentifiers.nextElement().getName();
							listPort(attemptPortName);
							String port = portProperty.get();
							if (attemptPortName.equals(port)) {
								SerialPort openedPort;
								try {
									// Waits up to 1000 ms for the port. A port that is in use or
									// has vanished is skipped, and the next one-second run tries
									// again.
									openedPort = (SerialPort) CommPortIdentifier.getPortIdentifier(port)
											.open("com.solritia.derby-pro", 1000);
								} catch (PortInUseException | NoSuchPortException e) {
									continue;
								}
								// A run cancelled while it opened the port, by a restart or stop,
								// closes it again and leaves the connection to what cancelled it.
								if (isCancelled()) {
									openedPort.close();
									break;
								}
								serialPort = openedPort;
								setConnected(true);
								// The subclass starts reading only after serialPort is set, since
								// getInputStream returns null until then.
								SerialFinishLineInterface.this.start();
								// Cancel this service once a port is made. The task cancels itself: a
								// cancel posted for later can come after it has ended, and the service
								// would then run again and open the port anew.
								cancel();
							}
						}
						return null;
					}
				};
			}
		};

		portCreationService.setOnFailed((event) -> {
			Log.bad("Error while creating serial port; restarting service: ",
					portCreationService.getException());
		});
		portCreationService.setRestartOnFailure(false);
		portCreationService.setPeriod(Duration.seconds(1));

		// Restart port creation when a new port is selected
		portProperty.addListener(new CallNowChangeListener() {
			@Override
			public void changed() {
				if (portCreationService != null)
					portCreationService.restart();
			}
		});

		// If the connection was lost, restart the creation service
		connectedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				// The null check covers changes that arrive after stop() has discarded the
				// service.
				if (portCreationService != null)
					portCreationService.restart();
			}
		});
	}

	/**
	 * Gets the port this finish line is connected to
	 */
	public String getPort() {
		return portProperty.get();
	}

	/**
	 * Sets the port this finish line should attempt to connect to
	 */
	public void setPort(String port) {
		portProperty.set(port);
	}

	/**
	 * Gets the port property. When set this finish line will try to connect to it
	 */
	public StringProperty portProperty() {
		return portProperty;
	}

	protected InputStream getInputStream() throws IOException {
		if (serialPort == null) {
			// not fatal, we just don't have a port yet
			return null;
		}
		SerialPort port = serialPort;
		return new ProxyInputStream(port.getInputStream()) {

			@Override
			public int read() throws IOException {
				int read = super.read();
				if (read == -1) {
					// End of stream is passed through without echoing anything.
					return -1;
				}
				writeConsole(read);
				return read;
			}

			@Override
			public int read(byte[] bytes) throws IOException {
				int n = super.read(bytes);
				if (n == -1) {
					return -1;
				}
				// Only the n bytes actually read are echoed, not the whole buffer.
				writeConsole(bytes, 0, n);
				return n;
			}

			@Override
			public int read(byte[] bts, int off, int len) throws IOException {
				int n = super.read(bts, off, len);
				if (n == -1) {
					return -1;
				}
				writeConsole(bts, off, n);
				return n;
			}

			@Override
			protected void handleIOException(IOException e) {
				// The exception is not rethrown, so the failing read returns -1. Restarting the
				// creation service closes this port and searches again, unless the creation
				// service has already dropped this port.
				if (port == serialPort) {
					JavaFXUtils.runNowNoThrow(() -> portCreationService.restart());
				}
			}
		};
	}

	protected boolean write(char c) throws IOException {
		// With no port or output stream the interface shuts down, and false tells the caller
		// nothing was sent. So does a failed write: purejavacomm then closes the port (as when the
		// timer is unplugged), and getOutputStream throws from there on.
		try {
			if (serialPort != null && serialPort.getOutputStream() != null) {
				serialPort.getOutputStream().write(c);
				return true;
			}
		} catch (IOException | IllegalStateException e) {
			// shut down below, as with no port
		}
		shutdown();
		return false;
	}

	protected boolean write(String string) throws IOException {
		// Uses the platform default charset. Sending stops at the first failed byte, so earlier
		// bytes may already be out. An empty string returns true.
		for (byte b : string.getBytes()) {
			if (!write((char) b)) {
				return false;
			}
		}
		return true;
	}

	public boolean isDTR() {
		if (serialPort == null) {
			shutdown();
			return false;
		}
		return serialPort.isDTR();
	}

	public void setDTR(boolean high) {
		if (serialPort == null) {
			shutdown();
			return;
		}
		serialPort.setDTR(high);
	}

	public boolean isRTS() {
		if (serialPort == null) {
			shutdown();
			return false;
		}
		return serialPort.isRTS();
	}

	public void setRTS(boolean high) {
		if (serialPort == null) {
			shutdown();
			return;
		}
		serialPort.setRTS(high);
	}

	public ObservableList<String> getAvailablePorts() {
		return availablePorts;
	}

	/**
	 * Adds a port name to availablePorts unless it is listed. The list is checked and added to on the
	 * JavaFX thread, where the options window reads it, so two scans cannot add a name twice.
	 */
	private void listPort(String portName) {
		Platform.runLater(() -> {
			if (!availablePorts.contains(portName)) {
				availablePorts.add(portName);
			}
		});
	}

	protected abstract void start();

	@Override
	public void stop() {
		super.stop();

		cancelHeat();
		if (portDiscoveryService != null) {
			portDiscoveryService.cancel();
			portDiscoveryService = null;
		}
		if (portCreationService != null) {
			portCreationService.cancel();
			portCreationService = null;
		}
		closePort();
	}

	/**
	 * Closes the open port, if any. The field is cleared before the port closes, so the old port's
	 * reader can tell it was closed here and not lost, and does not restart the creation service.
	 */
	private void closePort() {
		if (serialPort != null) {
			SerialPort oldPort = serialPort;
			serialPort = null;
			oldPort.close();
		}
	}

	public BooleanProperty portDiscoveryServiceEnabledProperty() {
		return portDiscoveryServiceEnabled;
	}

	public boolean isPortDiscoveryServiceEnabled() {
		return portDiscoveryServiceEnabledProperty().get();
	}

	public void setPortDiscoveryServiceEnabled(boolean portDiscoveryServiceEnabled) {
		portDiscoveryServiceEnabledProperty().set(portDiscoveryServiceEnabled);
	}
}

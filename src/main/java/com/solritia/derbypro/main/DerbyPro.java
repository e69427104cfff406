/*
 * Runs as the JavaFX application and as the main object handed to Commons. start records the
 * static instance, applies command-line flags, creates the Core with a new derby and registers a
 * locale listener that builds the GUI. Meanwhile a background thread reads the manifest for demo
 * mode, verifies the user with ClientPortal and checks for updates, and it exits the app if
 * verification fails. Update prompts and shutdown are delegated to the GUI held in guiProperty,
 * which is rebuilt whenever the locale setting changes.
 */
package com.solritia.derbypro.main;

import com.solritia.commons.Commons;
import com.solritia.commons.EntryPoint;
import com.solritia.commons.MainObject;
import com.solritia.commons.clientportal.ClientPortal;
import com.solritia.commons.clientportal.Version;
import com.solritia.commons.log.Log;
import com.solritia.commons.property.BlockingObjectProperty;
import com.solritia.commons.property.CallNowChangeListener;
import com.solritia.commons.settings.UsedViaReflection;
import com.solritia.derbypro.core.Core;
import com.solritia.derbypro.ui.gui.GUI;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Manifest;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.stage.Stage;

import jtermios.linux.JTermiosImpl;

import org.apache.commons.cli.Options;

@UsedViaReflection
public class DerbyPro extends Application implements MainObject {
	/**
	 * Folder under the working directory that --local-dev uses as the serial device directory.
	 */
	private static final String DEV_DIR = System.getProperty("user.dir") + "/dev/";

	/**
	 * Assigned in start, so getInstance returns null until then.
	 */
	private static DerbyPro instance;

	private static Options getOptions() {
		Options options = new Options();

		// TODO: This
		return options;
	}

	/**
	 * Gets the (currently running) instance of {@link DerbyPro}
	 * 
	 */
	public static DerbyPro getInstance() {
		return instance;
	}

	public static void main(String[] args) {
		launch(args);
	}

	private Core core;

	private final BlockingObjectProperty<GUI> guiProperty = new BlockingObjectProperty<GUI>();
	private final ReadOnlyBooleanWrapper demoMode = new ReadOnlyBooleanWrapper();
	private boolean debugMode = false;

	public Core getCore() {
		return core;
	}

	@EntryPoint
	@Override
	public void start(Stage unusedStage) throws NoSuchFieldException, IllegalAccessException, IOException {
		// The primary stage supplied by JavaFX is discarded.
		unusedStage = null;

		instance = this;

		Commons.init("derby-pro", this);

		// CommandLine args
		if (getParameters().getUnnamed().contains("--debug")) {
			Log.debug("Enabling debug mode");
			debugMode = true;
		}
		if (getParameters().getUnnamed().contains("--local-dev")) {
			Log.debug("Using local dev folder for serial");

			// set the device directory
			Field devicePathField = JTermiosImpl.class.getDeclaredField("DEVICE_DIR_PATH");
			devicePathField.setAccessible(true);
			devicePathField.set(null, DEV_DIR);

			// set the port pattern
			System.setProperty("purejavacomm.portnamepattern", "serial.");
		}

		// A named parameter of the form --updated=value is passed on to ClientPortal.
		if (getParameters().getNamed().containsKey("updated")) {
			ClientPortal.didUpdate(getParameters().getNamed().get("updated"));
		}

		new Thread(() -> {
			// The update check runs once: at once in demo mode, else after the user is verified.
			boolean updateChecked = false;
			// check if this is demo mode
			try {
				// read manifest
				Enumeration<URL> resources = DerbyPro.class.getClassLoader().getResources("META-INF/MANIFEST.MF");

				Manifest manifest = null;
				// Every MANIFEST.MF on the class path is read and each one replaces the previous,
				// so only the last one enumerated decides demo mode.
				while (resources.hasMoreElements()) {
					try (InputStream stream = resources.nextElement().openStream()) {
						manifest = new Manifest(stream);
					}
				}

				// parseBoolean accepts only a case-insensitive "true", so a missing or different
				// Demo attribute means no demo unless --demo was passed.
				if (Boolean.parseBoolean(manifest.getMainAttributes().getValue("Demo"))
						|| getParameters().getUnnamed().contains("--demo")) {
					demoMode();

					ClientPortal.checkForUpdate();
					updateChecked = true;
				}
			} catch (IOException e) {
				Log.bad("Could not read manifest: ", e);
			}

			ClientPortal.UserVerification verification = ClientPortal.verifyUser();
			// On failed verification, shutdown and exit run on the JavaFX thread, and the return
			// skips the update check.
			if (verification == ClientPortal.UserVerification.NOT_VERIFIED) {
				// shut down and exit the app
				Platform.runLater(() -> {
					shutdown();
					Platform.exit();
				});
				return;
			} else if (verification == ClientPortal.UserVerification.DEMO) {
				demoMode();
			}

			if (!updateChecked) {
				ClientPortal.checkForUpdate();
			}
		}).start();

		core = new Core(this);
		core.newDerby();

		// re-create GUI with new elements for language
		core.getSettings().general_localeProperty().addListener(new CallNowChangeListener() {
			@Override
			public void changed() {
				// The old GUI is closed before a new one is built for the current locale; if the
				// build throws, Commons.crash is called.
				if (guiProperty.get() != null) {
					guiProperty.get().close(true);
				}

				try {
					guiProperty.set(new GUI(core));
				} catch (IOException e) {
					Commons.crash(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	public void stop() {
		Commons.stop();
	}

	private void demoMode() {
		// The property is set on the JavaFX application thread so its listeners run there, since
		// demoMode is also called from the background thread.
		Platform.runLater(() -> demoMode.set(true));
		guiProperty.getBlocking().demoMode();
	}

	public boolean isDemoMode() {
		return demoMode.get();
	}

	public ReadOnlyBooleanProperty demoModeProperty() {
		return demoMode.getReadOnlyProperty();
	}

	/**
	 * Gets whether or not debug mode is enabled
	 * 
	 */
	public boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Sets whether or not debug mode is enabled
	 * 
	 */
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	@Override
	public boolean shouldApplyUpdate(Version currentVersion, Version availableVersion) {
		// The decision to apply an update is left to the GUI.
		return guiProperty.getBlocking().shouldApplyUpdate(currentVersion, availableVersion);
	}

	@Override
	public boolean shouldRestartAfterUpdate() {
		return guiProperty.getBlocking().shouldRestartAfterUpdate();
	}

	@Override
	public boolean shutdown() {
		// Only shut down the core once the GUI has closed
		if (guiProperty.getBlocking().close()) {
			core.shutdown();

			// Returning false reports that the GUI declined to close and the core was not shut
			// down.
			return true;
		} else {
			return false;
		}
	}
}

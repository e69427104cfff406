/*
 * Connects the application to a remote client portal through form-encoded HTTP POSTs to log a user
 * in, check for a newer build, download it and relaunch. verifyUser loads a cached session from a
 * hidden file in the home directory, sends its credentials with method=verify, and falls back to a
 * login prompt for up to five attempts. checkForUpdate starts a background thread that compares
 * the portal's version with the manifest version read at class load, streams the new jar into a
 * temporary folder while publishing progress, then swaps it in and relaunches. UI reactions are
 * replaceable static callbacks, which the static initializer fills with JavaFX dialogs; the class
 * keeps all its state in static fields.
 */
package com.solritia.commons.clientportal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solritia.commons.Commons;
import com.solritia.commons.Toolbox;
import com.solritia.commons.log.Log;
import com.solritia.commons.ui.gui.javafx.JavaFXUtils;
import com.solritia.commons.ui.gui.javafx.LoginDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;
import javafx.util.Callback;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.controlsfx.control.HyperlinkLabel;

public class ClientPortal {
	/**
	 * Portal endpoint; the clientportal.url system property overrides it, but only if set before
	 * this class loads, since the field is initialised then.
	 */
	private static final String	CLIENT_PORTAL				= System.getProperty("clientportal.url", "https://portal.example/clientPortal");
	/**
	 * Hidden JSON file holding the last verified Session, named after the package so each
	 * application keeps its own.
	 */
	private static final Path	SESSION_PATH				= Paths.get(System.getProperty("user.home"), "." + Commons.getPack() + "-session");
	/**
	 * Download target for a new jar; the restart code moves or copies it over the running jar and
	 * then removes it and, if empty, its folder.
	 */
	private static final Path	TEMPORARY_UPDATE_PATH		= Paths.get(System.getProperty("user.home"), "tmp", Commons.getPack() + ".jar");

	private static final ObjectMapper MAPPER = new ObjectMapper();
	
	/**
	 * Set from the session file or on first successful verification, then written back to disk on
	 * every success.
	 */
	private static Session				session;
	/**
	 * Stays null when the manifest carries no implementation version, which disables update
	 * checks.
	 */
	private static Version				currentVersion;
	/**
	 * Filled by isUpdatesAvailable and then handed to shouldApplyUpdate, so it is only meaningful
	 * after a check.
	 */
	private static Version				availableVersion;

	/**
	 * Given whether this is a retry, returns the entered User, LoginDialog.DEMO_USER for demo
	 * mode, or null when the user cancels.
	 */
	private static Callback<Boolean, User> promptLogin;
	private static EventHandler<Event>	onTooManyLoginAttempts;
	private static EventHandler<Event>	onForbidden;
	private static EventHandler<Event>	onCouldNotUpdate;
	private static EventHandler<Event>	onCouldNotRestart;
	private static EventHandler<UpdateEvent> onUpdated;
	
	/**
	 * Download fraction from 0 to 1; -1 marks no download in progress, which JavaFX progress
	 * controls show as indeterminate.
	 */
	private static DoubleProperty progress = new SimpleDoubleProperty(-1.0);
	/**
	 * Kept so the stop handler can interrupt it and getUpdate can poll its interrupt flag between
	 * bytes.
	 */
	private static Thread updateThread;
	
	static {
		System.setProperty("jsse.enableSNIExtension", "false");
		
		String currentVersionString = null;
		try {
			// Reads the Implementation-Version from the main object's jar manifest; it is null
			// when running outside a packaged jar.
			currentVersionString = Commons.getMainObject().getClass().getPackage().getImplementationVersion();
			if(currentVersionString != null) {
				Log.normal("Current version: " + currentVersionString);
				currentVersion = new Version(currentVersionString);
			} else {
				throw new UpdateNotSupportedException();
			}
		} catch(UpdateNotSupportedException unsupported) {
			
		} catch(Version.VersionParseException e) {
			Log.bad("Error while parsing version: ", e);
		}
		
		// Interrupting on stop makes a running download in getUpdate end with InterruptedException
		// instead of running on during shutdown.
		Commons.addStopHandler(() -> {
			if(updateThread != null) {
				updateThread.interrupt();
			}
		});
		
		// Default handlers block until the dialog closes on the FX thread, so they can be called
		// from any thread; replace them through the setters.
		setPromptLogin(isRetry -> JavaFXUtils.runNowNoThrow(() -> {
			LoginDialog loginDialog = new LoginDialog(isRetry);
			loginDialog.initModality(Modality.APPLICATION_MODAL);
			return loginDialog.prompt();
		}));
		
		setOnTooManyLoginAttempts(event -> JavaFXUtils.runNowNoThrow(() -> {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle(Commons.getResourceBundle().getString("commons.clientportal.toomanyloginattempts.title"));
			alert.setContentText(Commons.getResourceBundle().getString("commons.clientportal.toomanyloginattempts.message"));
			alert.showAndWait();
		}));
		setOnForbidden(event -> JavaFXUtils.runNowNoThrow(() -> {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle(Commons.getResourceBundle().getString("commons.clientportal.forbidden.title"));
			HyperlinkLabel contentText = new HyperlinkLabel(Commons.getResourceBundle().getString("commons.clientportal.forbidden.message"));
			// Each link in the localized message opens its own text as an address; on failure only
			// a log entry is written.
			contentText.setOnAction(actionEvent -> {
				Hyperlink link = (Hyperlink) actionEvent.getSource();
				Toolbox.browse(link.getText(), () -> {
					Log.bad("Could not open the page");
				});
			});
			alert.getDialogPane().setContent(contentText);
			alert.showAndWait();
		}));
		setOnCouldNotRestart(event -> JavaFXUtils.runNowNoThrow(() -> {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle(Commons.getResourceBundle().getString("commons.clientportal.couldnotrestart.title"));
			alert.setContentText(Commons.getResourceBundle().getString("commons.clientportal.couldnotrestart.message"));
			alert.showAndWait();
		}));
		setOnCouldNotUpdate(event -> JavaFXUtils.runNowNoThrow(() -> {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle(Commons.getResourceBundle().getString("commons.clientportal.couldnotupdate.title"));
			alert.setContentText(Commons.getResourceBundle().getString("commons.clientportal.couldnotupdate.message"));
			alert.showAndWait();
		}));
		
		// Shows the from and to versions and asks the portal for the changelog of this package, so
		// it makes a network call on the FX thread.
		setOnUpdated(event -> Platform.runLater(() -> {
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setTitle(Commons.getResourceBundle().getString("commons.clientportal.updated.title"));
			alert.setHeaderText(MessageFormat.format(Commons.getResourceBundle().getString("commons.clientportal.updated.message"), event.fromVersion, event.toVersion));
			alert.setResizable(true);
			
			try {
				List<NameValuePair> postData = new ArrayList<>();
				postData.add(new BasicNameValuePair("method", "changelog"));
				postData.add(new BasicNameValuePair("package", Commons.getPack()));
				HttpResponse response = doPost(postData);
				// Integer division accepts any 2xx code: 204 / 100 is 2, while 302 / 100 is 3 and
				// is rejected.
				if(response.getStatusLine().getStatusCode() / 100 == 2) {
					// we're good
				} else {
					throw new IOException("Client portal returned response code of: " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase() + " while trying to retrieve changelog");
				}
				TextArea changelog = new TextArea(IOUtils.toString(response.getEntity().getContent()));
				alert.getDialogPane().setContent(changelog);
			} catch(IOException e) {
				Log.bad("Could not get changelog: ", e);
			}
			
			// Shown even when the changelog request fails; then it has only the header text.
			alert.show();
		}));
		
	}
	
	/**
	 * Meant to be called by the relaunched process with the value of its --updated argument, which
	 * is the pre-update version, so fromVersion is that argument and toVersion is the running
	 * version.
	 */
	public static void didUpdate(String version) {
		try {
			getOnUpdated().handle(new UpdateEvent(new Version(version), currentVersion));
		} catch(Version.VersionParseException e) {
			Log.bad("Error while parsing version: ", e);
		}
	}

	/**
	 * Returns DEMO or NOT_VERIFIED straight from the prompt, VERIFIED on a 2xx reply, and
	 * NOT_VERIFIED on 403 or after five rejected attempts.
	 */
	public static UserVerification verifyUser() {
		User user = null;
		try {
			// A missing or unreadable session file leaves user null, so the first pass prompts for
			// credentials.
			session = MAPPER.readValue(SESSION_PATH.toFile(), Session.class);
			user = session.getUser();
		} catch(IOException e) {

		}

		boolean isRetry = false;
		// A stored session user counts as the first attempt, so a stale session leaves four
		// prompts before the limit.
		int loginAttempts = 5;

		do {
			if(user == null) {
				user = promptLogin.call(isRetry);
				if(user == null) {
					return UserVerification.NOT_VERIFIED;
				} else if(user == LoginDialog.DEMO_USER) {
					return UserVerification.DEMO;
				}
			}

			try {
				List<NameValuePair> postData = new ArrayList<>();
				postData.add(new BasicNameValuePair("method", "verify"));
				postData.add(new BasicNameValuePair("username", user.getUsername()));
				postData.add(new BasicNameValuePair("password", user.getPassword()));
				postData.add(new BasicNameValuePair("package", Commons.getPack()));
				HttpResponse response = doPost(postData);
				if(response.getStatusLine().getStatusCode() / 100 == 2) {
					// A session loaded from disk is kept with its original timestamp; a new one is
					// stamped with the current time.
					if(session == null) {
						session = new Session(user, System.currentTimeMillis());
					}

					MAPPER.writeValue(SESSION_PATH.toFile(), session);

					return UserVerification.VERIFIED;
				} else if(response.getStatusLine().getStatusCode() == 403) {
					try {
						if(Files.exists(SESSION_PATH)) {
							Files.delete(SESSION_PATH);
						}
					} catch(IOException deleteException) {
						Log.bad("Could not delete session file: " + deleteException);
					}
					getOnForbidden().handle(null);
					return UserVerification.NOT_VERIFIED;
				} else {
					try {
						if(Files.exists(SESSION_PATH)) {
							Files.delete(SESSION_PATH);
						}
					} catch(IOException deleteException) {
						Log.bad("Could not delete session file: " + deleteException);
					}
				}
			} catch(IOException e) {
				Log.bad("Could not connect to server: " + e.getMessage(), e);
				// A connection error, or a failure writing the session file, returns VERIFIED
				// rather than prompting again.
				return UserVerification.VERIFIED;
			}

			// With 5 attempts, the fifth rejected reply brings this to 0 and ends the loop.
			loginAttempts--;
			isRetry = true;
			user = null;
		} while(loginAttempts > 0);

		getOnTooManyLoginAttempts().handle(null);
		return UserVerification.NOT_VERIFIED;
	}
	
	/**
	 * Returns true only if the portal's version string parses and is greater than currentVersion;
	 * any failure is logged and gives false.
	 */
	private static boolean isUpdatesAvailable() {
		try {
			if(currentVersion == null) {
				throw new UpdateNotSupportedException();
			}
			
			List<NameValuePair> postData = new ArrayList<>();
			postData.add(new BasicNameValuePair("method", "version"));
			postData.add(new BasicNameValuePair("package", Commons.getPack()));
			HttpResponse response = doPost(postData);
			if(response.getStatusLine().getStatusCode() / 100 == 2) {
				// we're good
			} else {
				throw new IOException("Client portal returned response code of: " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase() + " while trying to check for updates");
			}
			String availableVersionString = IOUtils.toString(response.getEntity().getContent());
			
			Log.normal("Available version: " + availableVersionString);
			// Stored as a side effect so checkForUpdate can pass it to shouldApplyUpdate.
			availableVersion = new Version(availableVersionString);
			
			return availableVersion.isGreaterThan(currentVersion);
		} catch(UpdateNotSupportedException e) {
			Log.bad("Update not supported on this platform");
		} catch(IOException exception) {
			Log.bad("Could not determine available version: ", exception);
		} catch(Version.VersionParseException e) {
			Log.bad("Error while parsing version: ", e);
		}
		return false;
	}
	
	public static void checkForUpdate() {
		// Runs the whole check, download and restart scheduling off the FX thread; the field is
		// overwritten on each call.
		updateThread = new Thread() {
			@Override
			public void run() {
				setName("Update checker");
				Log.normal("Checking for update");
				if(isUpdatesAvailable()) {
					Log.normal("Update available");
					
					// The main object decides whether to install, given both versions; if it
					// declines, nothing is downloaded.
					if(Commons.getMainObject().shouldApplyUpdate(currentVersion, availableVersion)) {
						// download from server
						Log.normal("Getting update");
						try {
							getUpdate();
						} catch(IOException e) {
							Log.bad("Could not download update: ", e);
							// Failure handlers create dialogs, so they are posted to the FX
							// thread.
							Platform.runLater(() -> getOnCouldNotUpdate().handle(null));
							return;
						} catch(InterruptedException e) {
							return;
						}
						
						// Runs only if shutdown returns true; the new process is started with
						// --updated=<old version> so it can call didUpdate.
						Runnable restart = () -> {
							try {
								if(Commons.getMainObject().shutdown()) {
									Log.normal("Restarting");
									
									// Location of the jar this class was loaded from, which is the
									// file that gets replaced.
									Path jarLocationPath = Paths.get(ClientPortal.class.getProtectionDomain().getCodeSource().getLocation().toURI());
									if(System.getProperty("os.name").toLowerCase().contains("win")) {
										/* Windows updating */
										Path javaPath = Paths.get(System.getProperty("java.home"), "bin", "java.exe");
										Path temporaryScriptPath = Paths.get(System.getProperty("user.home"), "tmp", "updater.bat");
										// Windows holds the running jar open, so a batch script
										// waits 5 seconds, copies the new jar over it, starts it,
										// then deletes the temporary jar, itself and the temporary
										// folder.
										Files.write(temporaryScriptPath, (	"timeout 5" + System.lineSeparator() +
																			"copy /Y \"" + TEMPORARY_UPDATE_PATH + "\" \"" + jarLocationPath + "\"" + System.lineSeparator() +
																			"start /B \"\" \"" + javaPath + "\" -jar \"" + jarLocationPath + "\" --updated=" + currentVersion + System.lineSeparator() +
																			"del \"" + TEMPORARY_UPDATE_PATH + "\" \"" + temporaryScriptPath + "\" & rmdir \"" + TEMPORARY_UPDATE_PATH.getParent() + "\"" 	).getBytes());
										ProcessBuilder command = new ProcessBuilder("cmd", "/C", temporaryScriptPath + " >nul ").directory(new File(System.getProperty("user.dir")));
										command.start();
									} else {
										/* Unix updating */
										Files.move(TEMPORARY_UPDATE_PATH, jarLocationPath, StandardCopyOption.ATOMIC_MOVE);
										try {
											Files.delete(TEMPORARY_UPDATE_PATH.getParent());
										} catch(DirectoryNotEmptyException othersFiles) {
											// the folder holds other files, which stay
										}
								
										Path javaPath = Paths.get(System.getProperty("java.home"), "bin", "java");
										new ProcessBuilder(javaPath.toString(), "-jar", jarLocationPath.toString(), "--updated=" + currentVersion).start();
									}
								}
							} catch(Exception restartException) {
								Log.bad("Could not launch updated version: ", restartException);
								Platform.runLater(() -> getOnCouldNotRestart().handle(null));
							}
						};
						
						// If the application does not want to restart now, the restart is deferred
						// to a stop handler so the update applies at the next exit.
						Platform.runLater(() -> {
							if(Commons.getMainObject().shouldRestartAfterUpdate()) {
								restart.run();
							} else {
								Commons.addStopHandler(() -> {
									restart.run();
								});
							}
						});
					}
				}
			}
		};
		updateThread.start();
	}

	/**
	 * Streams the portal's update reply into TEMPORARY_UPDATE_PATH, throwing IOException on a
	 * non-2xx reply or a short download and InterruptedException when updateThread is interrupted.
	 */
	private static void getUpdate() throws IOException, InterruptedException {
		List<NameValuePair> postData = new ArrayList<>();
		postData.add(new BasicNameValuePair("method", "update"));
		postData.add(new BasicNameValuePair("package", Commons.getPack()));
		HttpResponse response = doPost(postData);
		if(response.getStatusLine().getStatusCode() / 100 == 2) {
			// we're good
		} else {
			throw new IOException("Client portal returned response code of: " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase() + " while getting updates");
		}
		
		Files.createDirectories(TEMPORARY_UPDATE_PATH.getParent());
		if(!Files.exists(TEMPORARY_UPDATE_PATH)) {
			// create file if it doesn't exist
			Files.createFile(TEMPORARY_UPDATE_PATH);
		}
		
		// Negative when the reply has no Content-Length; the loop then reads until end of stream.
		long downloadSize = response.getEntity().getContentLength();
		int totalDownloaded = 0;
		// newOutputStream truncates by default, so any leftover jar from an earlier download is
		// overwritten.
		try (BufferedInputStream downloadStream = new BufferedInputStream(response.getEntity().getContent());
			BufferedOutputStream fileOutputStream = new BufferedOutputStream(Files.newOutputStream(TEMPORARY_UPDATE_PATH))) {
			
			// without a content length the download runs to the end of the stream
			while(totalDownloaded < downloadSize || downloadSize < 0) {
				// Checked before every byte; the flag is read, not cleared.
				if(updateThread.isInterrupted()) {
					throw new InterruptedException();
				}
				
				int read = downloadStream.read();
				// End of stream is normal only for an unknown length; with a known length it means
				// the download was cut short.
				if(read == -1) {
					if(downloadSize < 0) {
						break;
					}
					throw new IOException("Update download ended after " + totalDownloaded + " of " + downloadSize + " bytes");
				}
				fileOutputStream.write(read);
				totalDownloaded++;
				
				// For a 1,000,000-byte reply, after 250,000 bytes this sets 0.25; with an unknown
				// length the value is negative and shows as indeterminate.
				setProgress((double) totalDownloaded / downloadSize);
			}
		}
		
		Log.normal("Update downloaded");
		// Reset to -1 so listeners see that no download is running.
		setProgress(-1.0);
	}
	
	/**
	 * Builds a new default client per request and sends the pairs as a UTF-8 form body to
	 * CLIENT_PORTAL.
	 */
	private static HttpResponse doPost(List<NameValuePair> data) throws IOException {
		HttpClient client = HttpClients.createDefault();
		HttpPost post = new HttpPost(CLIENT_PORTAL);
		post.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
		HttpResponse response = client.execute(post);
		return response;
	}
	
	public static Callback<Boolean, User> getPromptLogin() {
		return promptLogin;
	}

	public static void setPromptLogin(Callback<Boolean, User> promptLogin) {
		ClientPortal.promptLogin = promptLogin;
	}

	public static EventHandler<Event> getOnTooManyLoginAttempts() {
		return onTooManyLoginAttempts;
	}

	public static void setOnTooManyLoginAttempts(EventHandler<Event> onTooManyLoginAttempts) {
		ClientPortal.onTooManyLoginAttempts = onTooManyLoginAttempts;
	}

	public static EventHandler<Event> getOnForbidden() {
		return onForbidden;
	}

	public static void setOnForbidden(EventHandler<Event> onForbidden) {
		ClientPortal.onForbidden = onForbidden;
	}

	public static EventHandler<UpdateEvent> getOnUpdated() {
		return onUpdated;
	}

	public static void setOnUpdated(EventHandler<UpdateEvent> onUpdated) {
		ClientPortal.onUpdated = onUpdated;
	}

	public static EventHandler<Event> getOnCouldNotUpdate() {
		return onCouldNotUpdate;
	}

	public static void setOnCouldNotUpdate(EventHandler<Event> onCouldNotUpdate) {
		ClientPortal.onCouldNotUpdate = onCouldNotUpdate;
	}

	public static EventHandler<Event> getOnCouldNotRestart() {
		return onCouldNotRestart;
	}

	public static void setOnCouldNotRestart(EventHandler<Event> onCouldNotRestart) {
		ClientPortal.onCouldNotRestart = onCouldNotRestart;
	}

	public static Version getAvailableVersion() {
		return availableVersion;
	}

	public static Version getCurrentVersion() {
		return currentVersion;
	}
	
	public static double getProgress() {
		return progress.get();
	}
	
	public static void setProgress(double progress) {
		ClientPortal.progress.set(progress);
	}
	
	public static DoubleProperty progressProperty() {
		return progress;
	}

	/**
	 * Carries the versions before and after an update; it is created with a null source.
	 */
	public static class UpdateEvent extends Event {
		private Version fromVersion;
		private Version toVersion;

		public UpdateEvent(Version fromVersion, Version toVersion) {
			super(null);
			this.fromVersion = fromVersion;
			this.toVersion = toVersion;
		}

		public Version getFromVersion() {
			return fromVersion;
		}

		public Version getToVersion() {
			return toVersion;
		}
	}

	/**
	 * Result of verifyUser: DEMO means the user chose demo mode in the login dialog.
	 */
	public static enum UserVerification {
		VERIFIED, NOT_VERIFIED, DEMO
	}

	/**
	 * Thrown internally when no current version is known, to take the same exit path as other
	 * failures.
	 */
	private static class UpdateNotSupportedException extends Exception {
	}
}

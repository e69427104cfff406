/*
 * Runs Core's DerbyNow against a local Python relay script, driven through its standard input and
 * read line by line from its output. The test checks in order that the connection gets a derby id,
 * a client joins, a permission request reaches the handler and is granted, and removing the
 * permission from the client sends a revoke.
 */
package com.solritia.derbypro.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solritia.derbypro.FX;
import com.solritia.derbypro.main.DerbyPro;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Core's DerbyNow against the relay stand-in, which plays the remote client.
 */
class DerbyNowTest {
	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void relay() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Set only around the Core's creation, so Cores made later in the run don't see them.
		System.setProperty("derbynow.host", "127.0.0.1");
		System.setProperty("derbynow.port", String.valueOf(port));
		// Error output is merged, so waitFor sees every line the script prints.
		Process relay = new ProcessBuilder("python3", "stubs/relay.py", String.valueOf(port)).redirectErrorStream(true)
				.start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(relay.getInputStream()));
			// Autoflush sends each println to the script at once.
			PrintWriter in = new PrintWriter(relay.getOutputStream(), true);
			// Core is created only after the script's socket is open.
			waitFor(out, "listening");
			DerbyNow derbyNow = FX.call(() -> new Core(new DerbyPro())).getDerbyNow();
			System.clearProperty("derbynow.host");
			System.clearProperty("derbynow.port");
			// the yes/no question of the GUI, answered yes
			CompletableFuture<String> asked = new CompletableFuture<>();
			derbyNow.setPermissionRequestHandler((permission, clientId) -> {
				asked.complete(clientId + " " + permission);
				return true;
			});

			String assigned = waitFor(out, "assignId");
			FX.await(() -> derbyNow.getDerbyId() != null);
			// The assignId line must carry the id DerbyNow now holds, in "derbyId": "..." form.
			assertTrue(assigned.contains("\"derbyId\": \"" + derbyNow.getDerbyId() + "\""), assigned);

			in.println("client C1");
			FX.await(() -> derbyNow.getClients().size() == 1);
			Client client = derbyNow.getClients().get(0);
			assertEquals("C1", client.getId());

			in.println("request C1 releaseCars");
			// Blocks until the handler gets client id and permission; its true answer grants.
			assertEquals("C1 releaseCars", asked.get());
			String grant = waitFor(out, "\"grant\"");
			assertTrue(grant.contains("\"releaseCars\"") && grant.contains("\"C1\""), grant);
			assertEquals(List.of("releaseCars"), client.getPermissions());

			// Removal from the client's list alone must trigger the revoke.
			FX.run(() -> client.getPermissions().remove("releaseCars"));
			String revoke = waitFor(out, "\"revoke\"");
			assertTrue(revoke.contains("\"releaseCars\"") && revoke.contains("\"C1\""), revoke);
			derbyNow.disconnect();
		} finally {
			relay.destroy();
		}
	}

	private static String waitFor(BufferedReader out, String text) throws Exception {
		String line;
		// Skips lines until one contains the text; if the script exits first, readLine gives null
		// and this throws NullPointerException.
		while (!(line = out.readLine()).contains(text)) {
		}
		return line;
	}
}

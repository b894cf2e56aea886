/*
 * Uses the plug-in's admin calls to add, read, edit and delete external accounts, and checks the
 * pluginGroupManagerExternal rows after each change. A WhatsApp account is served by a handler
 * program, and the tests talk to it through files. The first test appends lines to a per-account
 * inbox and waits for answers in the outbox. It follows the handler processes through an edit,
 * through losing the entry point, and through deletion. The second test writes its own handler
 * script. With the jastserv timeout lowered, the script confirms a send only after that timeout
 * has passed, and the test checks that the bridge still takes the contact's next message.
 */
package uy.com.jalriria.plugin.groupmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import uy.com.jalriria.plugin.groupmanager.net.Const;

/** External accounts kept by the admin calls, and the WhatsApp bridge. */
class ExternalTest {
	/**
	 * Holds one folder per account, each with an inbox and an outbox file, for example
	 * target/whatsapp/empresa/inbox.
	 */
	private static final File WHATSAPP = new File("target/whatsapp");

	/** Waits for a line holding the text, or for the file itself when text is null. */
	private static String waitForLine(File file, String text) throws Exception {
		// Checks every 100 ms for up to 15 s, and fails the test if the wait runs out.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// With a null text, the file's existence is enough; without this check, contains(null)
			// would throw.
			if (file.exists() && text == null) {
				return null;
			} else if (file.isFile()) {
				// The whole file is read again on each pass, so a line written at any time during
				// the wait is found.
				for (String line : Files.readAllLines(file.toPath())) {
					if (line.contains(text)) {
						return line;
					}
				}
			}
			Thread.sleep(100);
		}
		fail("no line " + text + " in " + file);
		return null;
	}

	/** Whether the account's handler program runs, once it is as expected or 5 s have passed. */
	private static boolean handlerRuns(String account, boolean expected) throws Exception {
		// Sleeps before each look. The result is the last value seen, so handlerRuns("empresa",
		// false) returns true only if the process still runs after 5 s.
		long end = System.currentTimeMillis() + 5000;
		boolean runs;
		do {
			Thread.sleep(100);
			// A process counts as this account's handler when its command line contains
			// "whatsapp.sh " followed by the account name.
			runs = ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains("whatsapp.sh " + account));
		} while (runs != expected && System.currentTimeMillis() < end);
		return runs;
	}

	@Test
	void accountsAreKeptAndWhatsAppReachesTheIvr() throws Exception {
		Host host = Host.get();
		GroupManagerPlugin plugin = host.plugin();
		GroupManagerPlugin.setWhatsAppHandler(new File("../stubs/whatsapp.sh").getCanonicalPath());
		plugin.addExternalConnection("menu", "empresa", "clave", "WhatsApp");
		// Each row is its columns joined by "|".
		assertEquals(List.of("menu|empresa|clave|WhatsApp"), Host.rows("SELECT entryPoint, account, password, type FROM pluginGroupManagerExternal"));
		// Looked up by account, the answer holds the entry point, password and type, in that
		// order.
		assertArrayEquals(new String[] { "menu", "clave", "WhatsApp" }, plugin.getExternalConnection("empresa"));
		// The old inbox is deleted, so its reappearance shows that the handler started by
		// applyExternal has run.
		new File(WHATSAPP, "empresa/inbox").delete();
		plugin.applyExternal();
		waitForLine(new File(WHATSAPP, "empresa/inbox"), null);
		// Inbox lines are a sender number, a space and the text. The answers show up in the outbox
		// in the same form.
		Files.writeString(new File(WHATSAPP, "empresa/inbox").toPath(), "5989 hola\n", StandardOpenOption.APPEND);
		waitForLine(new File(WHATSAPP, "empresa/outbox"), "5989 Bienvenido, 1 o 2");
		Files.writeString(new File(WHATSAPP, "empresa/inbox").toPath(), "5989 2\n", StandardOpenOption.APPEND);
		waitForLine(new File(WHATSAPP, "empresa/outbox"), "5989 Elegiste dos");

		// The last argument is the account being edited. Here "empresa" becomes "ventas" with
		// password "otra".
		plugin.editExternalConnection("menu", "ventas", "otra", "WhatsApp", "empresa");
		assertEquals(List.of("menu|ventas|otra"), Host.rows("SELECT entryPoint, account, password FROM pluginGroupManagerExternal"));
		assertEquals(1, plugin.getExternalConnection().size());
		assertEquals("ventas", plugin.getExternalConnection().get(0)[1]);
		plugin.applyExternal();
		assertTrue(handlerRuns("ventas", true));
		// A handler that ends within 5 s shows that disconnecting told it to exit.
		assertFalse(handlerRuns("empresa", false), "disconnect sends exit");

		Host.ivr("wa2", "init", 1, ".*", "SEND:hola", "init");
		// applyIVR is called once with wa2 present so the account can be moved onto it; after its
		// rows are deleted, applying wa2 again finds no IVR.
		plugin.applyIVR(Arrays.asList("wa2"));
		plugin.editExternalConnection("wa2", "ventas", "otra", "WhatsApp", "ventas");
		Host.sql("DELETE FROM pluginGroupManagerIVR WHERE entryPoint = 'wa2'");
		new File(WHATSAPP, "ventas/inbox").delete();
		plugin.applyIVR(Arrays.asList("wa2"));
		// The check runs before the entry point is cleared, to see the handler restarted while wa2
		// was being applied.
		waitForLine(new File(WHATSAPP, "ventas/inbox"), null); // its handler runs again before it is deleted
		assertEquals(List.of("|ventas"), Host.rows("SELECT entryPoint, account FROM pluginGroupManagerExternal"));
		// An account whose entry point was removed stays listed with an empty entry point.
		assertEquals("", plugin.getExternalConnection("ventas")[0]);

		plugin.delExternalConnection("ventas");
		plugin.applyExternal();
		assertTrue(plugin.getExternalConnection().isEmpty() && Host.rows("SELECT * FROM pluginGroupManagerExternal").isEmpty());
		assertFalse(handlerRuns("ventas", false));
	}

	/**
	 * The script announces the connection and a contact's "hola". It answers each command with
	 * "[1-n] ok", waits 3 s, and then sends "[1-n] sent" and appends "to text" to the outbox.
	 * After its first send it delivers the contact's "2", so the second outbox line appears only
	 * if the bridge still reads the handler after a confirmation that came later than the 1000 ms
	 * timeout.
	 */
	@Test
	void aConfirmationAfterTheWaitKeepsTheBridgeReading() throws Exception {
		Host host = Host.get();
		GroupManagerPlugin plugin = host.plugin();
		File handler = new File("target/whatsapp-late.sh");
		File outbox = new File("target/whatsapp-late.out");
		outbox.delete();
		// a contact writes "hola", then "2" once the first answer is confirmed, 3 s after its ok
		Files.writeString(handler.toPath(), "#!/bin/bash\necho connected\necho '[7777][x] hola'\nn=0\n"
				+ "while read -r command to text; do\n\t[ \"$command\" = exit ] && break\n\tn=$((n + 1))\n\techo \"[1-$n] ok\"\n"
				+ "\tsleep 3\n\techo \"[1-$n] sent\"\n\techo \"$to $text\" >> " + outbox.getAbsolutePath() + "\n"
				+ "\t[ $n = 1 ] && echo '[7777][x] 2'\ndone\n");
		handler.setExecutable(true);
		// The shared timeout is lowered for this test only and restored in finally, together with
		// deleting the account.
		int timeout = Const.TIMEOUT;
		Const.TIMEOUT = 1000;
		try {
			GroupManagerPlugin.setWhatsAppHandler(handler.getAbsolutePath());
			plugin.addExternalConnection("menu", "tarde", "clave", "WhatsApp");
			plugin.applyExternal();
			waitForLine(outbox, "7777 Bienvenido, 1 o 2");
			waitForLine(outbox, "7777 Elegiste dos");
		} finally {
			Const.TIMEOUT = timeout;
			plugin.delExternalConnection("tarde");
			plugin.applyExternal();
		}
	}
}

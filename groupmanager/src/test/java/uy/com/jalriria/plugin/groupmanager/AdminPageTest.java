/*
 * Drives the plug-in's other-parameters page in the host's admin console over HTTP. It shows the
 * form, posts a form with invalid values, then forms with a wrong or missing csrf token, and
 * finally a valid one. After each post it checks the plug-in's stored properties and, at the end,
 * the ofProperty table. Each post carries the token read from a page fetched in the same client
 * session. The test deletes every ofProperty row when it finishes.
 */
package uy.com.jalriria.plugin.groupmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The "other parameters" page, served by the host's console through the plug-in's web.xml. */
class AdminPageTest {
	/**
	 * The cookie manager keeps the console's session cookie between calls, so every get and post
	 * here shares one session.
	 */
	private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private URI page;

	private HttpResponse<String> get(String query) throws Exception {
		// The query is appended to the page name, for example "" for the plain page or
		// "?success=true" for the page shown after a save.
		return browser.send(HttpRequest.newBuilder(page.resolve("other-parameters.jsp" + query)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private HttpResponse<String> post(String form) throws Exception {
		// Every form goes to the "?save" address as an urlencoded body.
		return browser.send(HttpRequest.newBuilder(page.resolve("other-parameters.jsp?save"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	private static String token(HttpResponse<String> response) {
		String body = response.body();
		// 19 is the length of the searched text name="csrf" value=", so at lands on the token's
		// first character. The token runs up to the next double quote.
		int at = body.indexOf("name=\"csrf\" value=\"") + 19;
		return body.substring(at, body.indexOf('"', at));
	}

	/**
	 * Only maxSessions and agentNotExist vary between calls. The whatsAppHandler value %2Fbin%2Fwa
	 * decodes to the "/bin/wa" checked after the save.
	 */
	private static String form(String csrf, String maxSessions, String agentNotExist) {
		return "csrf=" + csrf + "&maxSessions=" + maxSessions + "&agentNotAvailable=No+disponible&agentNotExist=" + agentNotExist
				+ "&connectedToAgent=Con+&fatalError=Grave&groupNotExist=Sin+grupo&whatsAppHandler=%2Fbin%2Fwa"
				+ "&jalririaDB=jalriria&jalririaUser=admin&jalririaPass=changeme";
	}

	@Test
	void pageShowsValidatesAndSavesTheSettings() throws Exception {
		// Resolved inside the test because the console's port is known only once the host has
		// started; Host sets admin.port to 0.
		page = Host.get().server.getAdminConsoleURI().resolve("/plugins/groupmanager/");
		HttpResponse<String> shown = get("");
		assertEquals(200, shown.statusCode());
		assertTrue(shown.body().contains("name=\"maxSessions\" value=\"10\""));
		assertTrue(shown.body().contains("value=\"El agente no existe\""));

		// "muchas" is not a number and agentNotExist is empty, so both messages appear and the
		// stored text keeps its default.
		HttpResponse<String> bad = post(form(token(shown), "muchas", ""));
		assertTrue(bad.body().contains("La cantidad m&aacute;xima de sesiones no es v&aacute;lida"));
		assertTrue(bad.body().contains("No se indic&oacute; el mensaje de notificaci&oacute;n de agente no existe"));
		assertEquals("El agente no existe", GroupManagerPlugin.getPropertyNotificationAgentNotExist());

		// The made-up token "otro" must be refused, and maxSessions must stay at its default of
		// 10.
		HttpResponse<String> forged = post(form("otro", "5", "Nadie"));
		assertTrue(forged.body().contains("Error guardando la configuraci&oacute;n."));
		assertEquals(10, GroupManagerPlugin.getPropertyMaxSession());
		// Renaming the field to x= sends the form with no csrf field at all, which must also leave
		// the value unchanged.
		post(form(token(forged), "5", "Nadie").replace("csrf=", "x="));
		assertEquals(10, GroupManagerPlugin.getPropertyMaxSession());

		// A new page is fetched so the token is current. A good save answers with a 302 redirect
		// instead of showing the page again.
		HttpResponse<String> saved = post(form(token(get("")), "5", "Nadie"));
		assertEquals(302, saved.statusCode());
		assertTrue(saved.headers().firstValue("Location").get().endsWith("other-parameters.jsp?success=true"));
		assertEquals(5, GroupManagerPlugin.getPropertyMaxSession());
		assertEquals("Nadie", GroupManagerPlugin.getPropertyNotificationAgentNotExist());
		assertEquals("/bin/wa", GroupManagerPlugin.getWhatsAppHandler());
		assertEquals("changeme", GroupManagerPlugin.getJalriRiaPass());
		// The password reads back as plain text through the plug-in, but its row is flagged as
		// encrypted.
		assertEquals("1", Host.rows("SELECT encrypted FROM ofProperty WHERE name = 'plugin.groupManager.jalririaPass'").get(0));
		assertTrue(get("?success=true").body().contains("Configuraci&oacute;n actualizada con &eacute;xito."));
		Host.sql("DELETE FROM ofProperty");
	}
}

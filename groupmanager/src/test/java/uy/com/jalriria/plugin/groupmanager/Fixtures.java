/*
 * Builds plug-in objects for the rule tests without a running host, and reads or writes private
 * fields by reflection. plugin() gives an unstarted GroupManagerPlugin with its scheduler and
 * domains set. queue(), agent() and client() wrap it or build objects around it.
 */
package uy.com.jalriria.plugin.groupmanager;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;

import org.xmpp.packet.JID;

/** Builds plug-in objects without a host, for the rule tests. */
public class Fixtures {

	/** A plug-in that was never started, with the scheduler its queues need. */
	public static GroupManagerPlugin plugin() throws Exception {
		// The scheduler is set by reflection because the plug-in is never started here.
		GroupManagerPlugin plugin = new GroupManagerPlugin();
		set(plugin, "scheduler", Executors.newSingleThreadScheduledExecutor());
		plugin.DOMAIN = "grupos.test";
		plugin.SERVER = "test";
		return plugin;
	}

	/**
	 * Fills every notification and prefix with fixed short texts. Only the name, strategy and
	 * maximum length vary between tests.
	 */
	public static JalririaQueue queue(GroupManagerPlugin plugin, String name, String strategy, int maxlen) {
		return new JalririaQueue(plugin, name, "", strategy, maxlen, 0, false, false, 2, 60, "#fin", "#transferir",
				"espere", 0, "no", "posicion", false, "espera", false, "error", "conectado a", "conectado", true,
				"agente desconectado", "cliente desconectado", "error transferencia", "transferido", "le transfieren",
				"por", "cola llena", "tiempo agotado", "cola borrada");
	}

	public static IDHandlerFactory agent(GroupManagerPlugin plugin, String name) {
		return new IDHandlerFactory(new JID(name, "test", null), plugin);
	}

	public static IDHandler client(String name, String port) {
		return new IDHandler(new JID(name, "test", "res"), port, false);
	}

	public static Object get(Object target, String field) throws Exception {
		Field f = find(target.getClass(), field);
		return f.get(target);
	}

	public static void set(Object target, String field, Object value) throws Exception {
		find(target.getClass(), field).set(target, value);
	}

	/**
	 * Searches only the fields declared by the object's own class, so a field inherited from a
	 * superclass throws NoSuchFieldException.
	 */
	private static Field find(Class<?> type, String field) throws NoSuchFieldException {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		return f;
	}
}

/*
 * Checks the small rules that the job tests depend on, each test building its own objects through
 * Fixtures. PatternMap must match whole texts in insertion order, and IDHandlerFactory must name
 * ports and cap mappings. IDHandler equality must ignore the resource, and a JalririaQueue's
 * private comparator must order agents by priority and then by strategy. The comparator is read by
 * field name through Fixtures.get, so renaming that field breaks these tests.
 */
package uy.com.jalriria.plugin.groupmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.xmpp.packet.JID;

/** The rules the jobs rest on: menu patterns, port naming, route equality and agent order. */
class RulesTest {

	@Test
	void patternMapMatchesTheWholeTextAndTheFirstEntryWins() {
		PatternMap<Pattern, String> map = new PatternMap<Pattern, String>();
		map.put(Pattern.compile("1"), "one");
		map.put(Pattern.compile("[0-9]+"), "number");
		// Pattern compares by identity, so this is a separate later entry. get still returns one,
		// so the earliest matching entry wins.
		map.put(Pattern.compile("1"), "later one");
		assertEquals("one", map.get("1"));
		assertEquals("number", map.get("12"));
		// a1 contains a match for both patterns, but neither matches the whole text, and a null
		// text matches nothing.
		assertNull(map.get("a1"));
		assertNull(map.get((String) null));
		assertTrue(map.containsKey("42"));
		assertFalse(map.containsKey("x"));
	}

	@Test
	void idHandlerFactoryNamesPortsAndKeepsTheCap() throws Exception {
		GroupManagerPlugin plugin = Fixtures.plugin();
		IDHandlerFactory factory = Fixtures.agent(plugin, "ana");
		// Without a client the port is the queue name. With a client it is queue-client, and a
		// name already taken gets a number appended, as in ventas-juan1.
		assertEquals("ventas", ((IDHandler) factory.createHandler("ventas")).getPort());
		assertEquals("ventas-juan", ((IDHandler) factory.createHandler("ventas", "juan")).getPort());
		assertEquals("ventas-juan1", ((IDHandler) factory.createHandler("ventas", "juan")).getPort());
		// Each handler created counts toward the total of three, so with a cap of 3 the next call
		// gets null.
		assertEquals(3, factory.getMappings());
		assertNull(factory.createHandler("ventas", "pedro", "3"));
		// Deleting a mapping frees both a slot and its name, so the capped call succeeds and
		// reuses ventas-juan.
		factory.delMapping("ventas-juan");
		IDHandler again = (IDHandler) factory.createHandler("ventas", "juan", "3");
		assertEquals("ventas-juan", again.getPort());
		assertEquals(factory, again.getAgentID());
		assertThrows(IllegalArgumentException.class, () -> factory.createHandler());
	}

	@Test
	void idHandlerEqualityUsesBareJidPortAndAgentFlag() {
		JID first = new JID("ana", "test", "movil");
		JID second = new JID("ana", "test", "pc");
		// Different resources of one bare JID give equal handlers with equal hashes. A different
		// agent flag, port or user each break equality.
		assertEquals(new IDHandler(first, "ventas", true), new IDHandler(second, "ventas", true));
		assertEquals(new IDHandler(first, "ventas", true).hashCode(), new IDHandler(second, "ventas", true).hashCode());
		assertNotEquals(new IDHandler(first, "ventas", true), new IDHandler(first, "ventas", false));
		assertNotEquals(new IDHandler(first, "ventas", true), new IDHandler(first, "soporte", true));
		assertNotEquals(new IDHandler(first, "ventas", true), new IDHandler(new JID("eva", "test", null), "ventas", true));
	}

	@SuppressWarnings("unchecked")
	private List<String> order(JalririaQueue queue, List<IDHandlerFactory> agents) throws Exception {
		List<IDHandlerFactory> sorted = new ArrayList<IDHandlerFactory>(agents);
		sorted.sort((Comparator<IDHandlerFactory>) Fixtures.get(queue, "comparator"));
		List<String> names = new ArrayList<String>();
		for (IDHandlerFactory agent : sorted) {
			names.add(agent.getUserName());
		}
		return names;
	}

	@Test
	void queueOrdersAgentsByPriorityThenStrategy() throws Exception {
		GroupManagerPlugin plugin = Fixtures.plugin();
		IDHandlerFactory ana = Fixtures.agent(plugin, "ana");
		IDHandlerFactory bea = Fixtures.agent(plugin, "bea");
		IDHandlerFactory cid = Fixtures.agent(plugin, "cid");
		IDHandlerFactory dan = Fixtures.agent(plugin, "dan");
		// bea holds two handlers, cid one, and ana and dan none; manychats and fewchats rank by
		// these counts.
		List<IDHandlerFactory> agents = Arrays.asList(dan, cid, bea, ana);
		bea.createHandler("q", "x");
		bea.createHandler("q", "y");
		cid.createHandler("q", "z");

		for (String strategy : new String[] { "roundrobin", "random", "manychats", "fewchats" }) {
			JalririaQueue queue = Fixtures.queue(plugin, "q", strategy, 0);
			queue.setAgentData(ana, 1);
			queue.setAgentData(bea, 1);
			queue.setAgentData(cid, 1);
			queue.setAgentData(dan, 2);
			List<String> order = order(queue, agents);
			// dan has priority 2 and the others 1, yet dan comes last under every strategy, so a
			// larger priority number sorts later.
			assertEquals("dan", order.get(3), strategy);
			if (strategy.equals("roundrobin")) {
				assertEquals(Arrays.asList("ana", "bea", "cid", "dan"), order);
				// setLastValue is private on the comparator's class. With 1 set, round robin
				// rotates the priority-1 agents, so bea leads and ana follows cid.
				Method last = Fixtures.get(queue, "comparator").getClass().getDeclaredMethod("setLastValue", int.class);
				last.setAccessible(true);
				last.invoke(Fixtures.get(queue, "comparator"), 1);
				assertEquals(Arrays.asList("bea", "cid", "ana", "dan"), order(queue, agents));
			} else if (strategy.equals("manychats")) {
				// manychats puts the busiest first (bea 2, cid 1, ana 0), and fewchats reverses
				// that.
				assertEquals(Arrays.asList("bea", "cid", "ana", "dan"), order);
			} else if (strategy.equals("fewchats")) {
				assertEquals(Arrays.asList("ana", "cid", "bea", "dan"), order);
			} else {
				assertEquals(order, order(queue, agents), "random weights stay fixed within one choice");
			}
		}
		// An unknown strategy name is rejected when the queue is built.
		assertThrows(IllegalArgumentException.class, () -> Fixtures.queue(plugin, "q", "otra", 0));
	}

	@Test
	void queueIsFullOnlyAtItsMaxlen() throws Exception {
		GroupManagerPlugin plugin = Fixtures.plugin();
		// maxlen 0 means no limit, while chica is full at two.
		JalririaQueue unlimited = Fixtures.queue(plugin, "libre", "roundrobin", 0);
		JalririaQueue small = Fixtures.queue(plugin, "chica", "roundrobin", 2);
		// addWaitingClient returns the 1-based position.
		assertEquals(1, small.addWaitingClient(Fixtures.client("a", "chica")));
		unlimited.addWaitingClient(Fixtures.client("a", "libre"));
		assertFalse(small.isFull());
		assertEquals(2, small.addWaitingClient(Fixtures.client("b", "chica")));
		assertTrue(small.isFull());
		assertFalse(unlimited.isFull());
		// Fixtures.client builds a new handler each time, and it still finds b because handlers
		// compare by value.
		assertEquals(2, small.getWaitingClientPosition(Fixtures.client("b", "chica")));
		// Removing the head frees the slot and moves b up to position 1.
		small.removeWaitingClient(Fixtures.client("a", "chica"));
		assertFalse(small.isFull());
		assertEquals(1, small.getWaitingClientPosition(Fixtures.client("b", "chica")));
	}
}

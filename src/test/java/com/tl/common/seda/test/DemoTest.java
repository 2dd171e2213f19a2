/*
 * Starts Service with the demo creators TestCreator and ABCCreator, waits until their last
 * containers finish work, and checks per-container statistics and stop commands through request,
 * plus AutoMatch field injection by createHandlerBean.
 */
package com.tl.common.seda.test;

import static com.tl.common.seda.task.TaskManagerTest.await;
import static org.junit.Assert.*;

import com.tl.common.seda.service.Service;
import com.tl.common.seda.task.AutoMatch;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DemoTest {

	// get:单个属性 的各容器的值
	static String value(Service s, String container, String prop) {
		// Reads row 1, column 1 of a "get:" reply, which is the value for the first listed
		// container.
		return s.request("default", container, "", "get:" + prop).split("\n")[1].split(",")[1];
	}

	public static class Bean {
		@AutoMatch
		String plain;
		@AutoMatch(name = "key")
		Integer other;
	}

	@Test(timeout = 60000)
	public void testCreatorFlowsThroughAllContainers() throws Exception {
		Map<String, Object> beans = new HashMap<String, Object>();
		beans.put("key", "k1");
		beans.put("plain", "p");
		final Service s = new Service("class", TestCreator.class.getName(), beans, null, true, false);
		await(() -> Long.parseLong(value(s, "t_task3", "finished")) > 0);
		for (String c : new String[] { "t_task1", "t_task2", "t_task3" })
			assertTrue(c, Long.parseLong(value(s, c, "inputtotal")) > 0);
		// t_task2 succeeds on every task it finishes while t_task3 succeeds on none.
		assertEquals("100.0%", value(s, "t_task2", "succrate"));
		assertEquals("0.0%", value(s, "t_task3", "succrate"));
		assertEquals("k1", ((Task2Handler) s.createHandlerBean(Task2Handler.class)).key);
		Bean b = (Bean) s.createHandlerBean(Bean.class);// 无name取字段名, 类型不同不注入
		assertEquals("p", b.plain);
		// other asks for "key", but the bean stored there is the String "k1", so the Integer field
		// stays null.
		assertNull(b.other);
		assertEquals("0", s.request("default", "t_source", "", "stoprun"));
	}

	@Test(timeout = 60000)
	public void abcLoopRunsAndEventSourceStops() throws Exception {
		final Service s = new Service("class", ABCCreator.class.getName(), null, null, true, false);
		await(() -> Long.parseLong(value(s, "t_b", "finished")) > 0);
		assertEquals("0", s.request("default", "t_event", "", "stoprun"));
		assertEquals("0", s.request("default", "t_s", "", "stoprun"));
	}
}

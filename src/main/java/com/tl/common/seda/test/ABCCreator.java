/*
 * Builds a three-stage ring of containers t_a, t_b and t_c, each with its own handler, and links
 * them as task chain abc. It also adds two source containers, then starts everything with
 * startAll.
 */
package com.tl.common.seda.test;

import com.tl.common.seda.service.Service;
import com.tl.common.seda.task.TaskManager;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class ABCCreator implements Service.ICreator {

	@Override
	public void create(TaskManager tm, Map<String, Object> cfgmap) {
		tm.createSourceContainer("t_s", 1, SourceHandler1.class, null);
		tm.createContainer("t_a", 3, 3, 0, new LinkedBlockingQueue<Runnable>(), AHandler.class,0);
		tm.createContainer("t_b", 4, 4, 0, new LinkedBlockingQueue<Runnable>(), BHandler.class,0);
		tm.createContainer("t_c", 5, 5, 0, new LinkedBlockingQueue<Runnable>(10000), CHandler.class,3);
		// EventSource triggers its events on the chain named abc, so renaming the chain here
		// breaks that trigger.
		tm.createTaskChain("abc", "t_a,t_b,t_c");
		tm.createSourceContainer("t_event", 1, EventSource.class, null);
		tm.startAll();
	}

}

/*
 * Wires the route test: source t_source plus containers t_task1, t_task2 and t_task3, each bound
 * to its handler, then starts them all.
 */
package com.tl.common.seda.test;

import com.tl.common.seda.service.Service;
import com.tl.common.seda.task.TaskManager;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class TestCreator implements Service.ICreator {

	@Override
	public void create(TaskManager tm, Map<String, Object> cfgmap) {
		tm.createSourceContainer("t_source", 1, SourceTaskHandler.class, null);
		tm.createContainer("t_task1", 10, 10, 0, new LinkedBlockingQueue<Runnable>(), Task1Handler.class, 0);
		tm.createContainer("t_task2", 10, 10, 0, new LinkedBlockingQueue<Runnable>(), Task2Handler.class, 0);
		// Only t_task3 uses a bounded queue of 10000 and passes 3 as the last argument, where the
		// others pass 0.
		tm.createContainer("t_task3", 3, 3, 0, new LinkedBlockingQueue<Runnable>(10000), Task3Handler.class, 3);
		tm.startAll();
	}

}

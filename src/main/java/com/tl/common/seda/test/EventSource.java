/*
 * Source that repeatedly asks the task manager to trigger a numbered event on task chain abc,
 * giving each event a new TimeEventHandler to match it against tasks.
 */
package com.tl.common.seda.test;

import com.tl.common.seda.handler.SourceHandler;
import com.tl.common.seda.handler.TaskResult;
import com.tl.common.seda.task.Event;

import java.util.List;
import java.util.Map;

public class EventSource extends SourceHandler {
	
	long begintime = System.currentTimeMillis();
	
	/**
	 * Event number, starting at 0 like the ids from SourceHandler1, so event n is compared against
	 * the task whose id is n.
	 */
	int count=0;
	
	
	@Override
	public void process(Map<String, Object> param, List<TaskResult> result) throws Exception {
		// Fires one event each call, about every 8 ms, numbered by count.
		Thread.sleep(8);
		// Nothing is added to result; the event goes straight to the manager instead.
		getTaskExecutor().getContainer().getTaskManager().trigger(new Event("time"+count,0,1,count,new TimeEventHandler()), "taskchain", "abc");
		count++;
	}
}

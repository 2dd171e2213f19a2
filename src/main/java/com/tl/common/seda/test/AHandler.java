/*
 * First stage of the ring: takes the map a task carries, pauses one millisecond, and forwards that
 * same map object to t_b.
 */
package com.tl.common.seda.test;

import com.tl.common.seda.handler.TaskHandler;
import com.tl.common.seda.handler.TaskResult;
import com.tl.common.seda.task.Task;
import com.tl.common.seda.task.TaskFailHandler;

import java.util.List;
import java.util.Map;

public class AHandler extends TaskHandler {

	@Override
	public void process(Task t, List<TaskResult> result) throws Exception {
		// The cast is unchecked, so a task object of another type only fails later, when it is
		// used as a map.
		Map<String, Object> map = (Map<String, Object>) t.getObj();
		Thread.sleep(1);
		result.add(new TaskResult("t_b",map));
	}

	@Override
	public TaskFailHandler getTaskFailHanlder() {
		return null;
	}

}

/*
 * Loops a map between task2 and task1 using two counters: index2 counts task2 visits since the
 * last return, and index1 counts task1 visits. Together they decide whether the map repeats task2,
 * goes back to task1, or moves on to t_task3.
 */
package com.tl.common.seda.test;

import com.tl.common.seda.handler.TaskHandler;
import com.tl.common.seda.handler.TaskResult;
import com.tl.common.seda.task.AutoMatch;
import com.tl.common.seda.task.Task;
import com.tl.common.seda.task.TaskFailHandler;

import java.util.List;
import java.util.Map;

public class Task2Handler extends TaskHandler {

	@AutoMatch(name = "key")
	String key;

	@Override
	public void process(Task t, List<TaskResult> result) throws Exception {
		Map<String, Object> map = (Map<String, Object>) t.getObj();
		List route = (List) map.get("route");
		route.add("task2");

		if (!map.containsKey("index2")) {
			map.put("index2", 1);
		} else {
			int index = (int) map.get("index2");
			map.put("index2", index + 1);
		}
		// Task1Handler sets index1 before a map first arrives here; without it, the unboxing
		// throws NullPointerException.
		int index1 = (int) map.get("index1");
		int index2 = (int) map.get("index2");

		// Trace: index2 runs 1, 2 (requeued) and then 3, which resets it to 1 and returns to
		// task1. Later rounds go 2 then 3, and once index1 is 3 the map goes to t_task3. That
		// gives seven task2 visits in all.
		if (index2 < 3) {
			result.add(new TaskResult("t_task2", map));
		} else if (index2 >= 3 && index1 < 3) {
			map.put("index2", 1);
			result.add(new TaskResult("t_task1", map));
		} else {
			result.add(new TaskResult("t_task3", map));
		}

	}

	@Override
	public TaskFailHandler getTaskFailHanlder() {
		return null;
	}

}

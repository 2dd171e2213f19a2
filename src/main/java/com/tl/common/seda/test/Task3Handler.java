/*
 * Last stage of the task pipeline: appends task3 to the route, then the division throws
 * ArithmeticException before the 100 ms sleep. It also supplies a fail handler whose whenfail body
 * is empty.
 */
package com.tl.common.seda.test;

import com.tl.common.seda.handler.TaskHandler;
import com.tl.common.seda.handler.TaskResult;
import com.tl.common.seda.task.Task;
import com.tl.common.seda.task.TaskContainer;
import com.tl.common.seda.task.TaskFailHandler;

import java.util.List;
import java.util.Map;

public class Task3Handler extends TaskHandler {

	@Override
	public void process(Task t, List<TaskResult> result) throws Exception {
		Map<String, Object> map = (Map<String, Object>) t.getObj();
		List route = (List) map.get("route");
		// The route is updated before the exception, so a failed task's route still ends with
		// task3.
		route.add("task3");
		// division by zero makes every task fail and reach the fail handler
		int a = 0;
		int b = 3 / a;

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public TaskFailHandler getTaskFailHanlder() {
		// Each call creates a new anonymous handler, and its empty whenfail means a failure
		// triggers no action from this class.
		return new TaskFailHandler() {

			@Override
			public void whenfail(Task t, TaskContainer container) {
			}

		};
	}

}

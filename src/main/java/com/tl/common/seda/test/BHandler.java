/*
 * Second stage of the ring: sleeps 50 ms, prints a marker when the map's id is 10, and passes the
 * same map on to t_c.
 */
package com.tl.common.seda.test;

import com.tl.common.seda.handler.TaskHandler;
import com.tl.common.seda.handler.TaskResult;
import com.tl.common.seda.task.Task;
import com.tl.common.seda.task.TaskFailHandler;

import java.util.List;
import java.util.Map;

public class BHandler extends TaskHandler{

	@Override
	public void process(Task t, List<TaskResult> result) throws Exception {
		Map<String,Object> map = (Map<String,Object>) t.getObj();
		Thread.sleep(50);
		// The unboxing cast needs id to be a Long, which is how SourceHandler1 stores it; a
		// missing id throws NullPointerException.
		long id = (long) map.get("id");
		if(id==10){
			System.out.println("task_id=10");
		}
		result.add(new TaskResult("t_c",map));
	}

	@Override
	public TaskFailHandler getTaskFailHanlder() {
		return null;
	}

}

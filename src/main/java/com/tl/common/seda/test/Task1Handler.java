/*
 * Records a visit to stage task1: appends task1 to the route, counts visits in index1 and forwards
 * the map to t_task2.
 */
package com.tl.common.seda.test;

import com.tl.common.seda.handler.TaskHandler;
import com.tl.common.seda.handler.TaskResult;
import com.tl.common.seda.task.Task;
import com.tl.common.seda.task.TaskFailHandler;

import java.util.List;
import java.util.Map;

public class Task1Handler extends TaskHandler {

	@Override
	public void process(Task t, List<TaskResult> result) throws Exception {
		Map<String, Object> map = (Map<String, Object>) t.getObj();
		List route = (List) map.get("route");
		route.add("task1");
		// index1 is absent on the first visit and set to 1, and each later visit adds one. Once it
		// reaches 3, Task2Handler stops sending the map back here.
		if(!map.containsKey("index1")){
			map.put("index1", 1);
		}else{
			int index = (int) map.get("index1");
			map.put("index1", index+1);
		}
		
		result.add(new TaskResult("t_task2",map));
	}

	@Override
	public TaskFailHandler getTaskFailHanlder() {
		return null;
	}

}

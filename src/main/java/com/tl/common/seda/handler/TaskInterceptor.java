/*
 * Base for interceptors: intercept runs the subclass's process with the task's result list and the
 * stored param, then forwards every TaskResult to the container's TaskManager through sendto. A
 * null from process marks the task finished, and the container must be set before intercept runs.
 */
package com.tl.common.seda.handler;

import com.tl.common.seda.task.Task;
import com.tl.common.seda.task.TaskContainer;

import java.util.List;

public abstract class TaskInterceptor {
	private TaskContainer container;
	private String name;
	private Object param;
	
	public TaskInterceptor(String name,Object param){
		this.name = name;
		this.param = param;
	}
	
	public TaskContainer getContainer() {
		return container;
	}
	public void setContainer(TaskContainer container) {
		this.container = container;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Object getParam() {
		return param;
	}
	public void setParam(Object param) {
		this.param = param;
	}

	public abstract Task process(Task task,List<TaskResult> result,Object param);//返回null即将整个task终止掉
	
	//执行后的处理
	public Task intercept(Task task){
		Task t = process(task,task.getResult(),param);
		List<TaskResult> result = task.getResult();
		if(result!=null){
			for(TaskResult tr : result){
				container.getTaskManager().sendto(tr.getFlag(), tr.getResult(),tr.isBatchflag());
			}
		}
		if(t==null)
			task.setFinished(true);
		// The original task is returned even when process returned a different one.
		return task;
	}
}

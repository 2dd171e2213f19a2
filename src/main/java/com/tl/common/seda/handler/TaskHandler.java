/*
 * Base for task handlers: process works on one Task with a TaskResult list, the executor is
 * injected through the setter, and subclasses supply a TaskFailHandler.
 */
package com.tl.common.seda.handler;

import com.tl.common.seda.task.Task;
import com.tl.common.seda.task.TaskExecutor;
import com.tl.common.seda.task.TaskFailHandler;

import java.util.List;

public abstract class TaskHandler {
	private TaskExecutor exeutor;
	
	abstract public void process(Task task,List<TaskResult> result)throws Exception;
	
	public void setTaskExecutor(TaskExecutor exeutor){
		this.exeutor = exeutor;
	}
	public TaskExecutor getTaskExecutor(){
		return exeutor;
	}
	
	abstract public TaskFailHandler getTaskFailHanlder();
}

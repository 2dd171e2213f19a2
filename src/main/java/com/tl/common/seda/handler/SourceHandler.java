/*
 * Base for source handlers: process receives a parameter map and a TaskResult list, and the owning
 * TaskExecutor is injected through the setter.
 */
package com.tl.common.seda.handler;

import com.tl.common.seda.task.TaskExecutor;

import java.util.List;
import java.util.Map;

public abstract class SourceHandler {
	private TaskExecutor exeutor;
	
	abstract public void process(Map<String,Object> param,List<TaskResult> result)throws Exception;
	
	public void setTaskExecutor(TaskExecutor exeutor){
		this.exeutor = exeutor;
	}
	public TaskExecutor getTaskExecutor(){
		return exeutor;
	}
}

/*
 * Holds back tasks whose sleep property has not yet run out and hands the others to their
 * SleepOverHandler.
 */
package com.tl.common.seda.handler;

import com.tl.common.seda.task.Task;

import java.util.List;

public class TaskSleepInterceptor extends TaskInterceptor {

	public TaskSleepInterceptor(String name, Object param) {
		super(name, param);
	}

	@Override
	public Task process(Task task,List<TaskResult> result,Object param) {
		if(task.getProperty("sleep")!=null){
			// sleep holds start millis, length millis and the handler; e.g. start 10000 and length
			// 500 requeue the task until the clock passes 10500.
			Object[] objs = (Object[])task.getProperty("sleep");
			long begintime = (Long)objs[0];
			long continued = (Long)objs[1];
			long current = System.currentTimeMillis();
			if((begintime+continued)>=current){
				//sleep尚未到时间，重新排队处理
				task.rehandle();
				return null;
			}
			else{
				SleepOverHandler sh = (SleepOverHandler)objs[2];
				return sh.whenSleepOver(task);//如果返回为空，表示拦截事件并销毁task
			}
		}
		return task; 
	}

}

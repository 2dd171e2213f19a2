/*
 * Callback that decides what a task becomes once its sleep has ended.
 */
package com.tl.common.seda.handler;

import com.tl.common.seda.task.Task;

//拦截指定使用sleeper的task并进行处理
public interface SleepOverHandler {
	public Task whenSleepOver(Task task);
}

/*
 * Contract pairing a match test on a task and event with a handler that returns the task to
 * continue with.
 */
package com.tl.common.seda.handler;

import com.tl.common.seda.task.Event;
import com.tl.common.seda.task.Task;

public interface EventHandler {
	public boolean match(Task task,Event event);//进行事件匹配，可以根据task的属性以及call方的相关信息进行匹配
	public Task handler(Task task);
}

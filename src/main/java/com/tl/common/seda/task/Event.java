/*
 * Holds a named event's delay, duration and payload, stamped with its creation time in
 * milliseconds; matching a task and handling it are both delegated to the EventHandler given at
 * construction.
 */
package com.tl.common.seda.task;

import com.tl.common.seda.handler.EventHandler;

/**
 * 事件：occurtime为事件发生的时间（毫秒），匹配与处理交给EventHandler
 */
public class Event {
	private String name;
	private long delay;
	private long duration;
	private Object data;
	private EventHandler handler;
	/**
	 * Taken when the Event object is constructed.
	 */
	private long occurtime = System.currentTimeMillis();

	public Event(String name, long delay, long duration, Object data, EventHandler handler) {
		this.name = name;
		this.delay = delay;
		this.duration = duration;
		this.data = data;
		this.handler = handler;
	}

	public String getName() {
		return name;
	}

	public long getDelay() {
		return delay;
	}

	public long getDuration() {
		return duration;
	}

	public Object getData() {
		return data;
	}

	public long getOccurtime() {
		return occurtime;
	}

	/**
	 * Passes this event along so the handler can compare the task with its fields; a null handler
	 * makes this and handler() throw NullPointerException.
	 */
	public boolean match(Task task) {
		return handler.match(task, this);
	}

	public Task handler(Task task) {
		return handler.handler(task);
	}
}

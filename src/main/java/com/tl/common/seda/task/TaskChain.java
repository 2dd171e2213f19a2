/*
 * Holds task containers in the order they are added, and the getter returns the live list itself.
 */
package com.tl.common.seda.task;

import java.util.ArrayList;
import java.util.List;

public class TaskChain {
	public List<TaskContainer> chain = new ArrayList<TaskContainer>();

	public void addContainer(TaskContainer c) {
		chain.add(c);
	}

	public List<TaskContainer> getTaskContainerList() {
		return this.chain;
	}
}

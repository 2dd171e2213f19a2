/*
 * Called by an executor with a task whose retries are used up.
 */
package com.tl.common.seda.task;

public interface TaskFailHandler {
    void whenfail(Task task, TaskContainer container);
}

/*
 * Matches pending events against tasks and lets the first matching, still-valid event produce the
 * task to continue with. putEvent adds an event to the eventpool property of every task currently
 * held by this container's executors and also to a shared list. process prefers the task's own
 * pool and uses the shared list only when the task has no eventpool property.
 */
package com.tl.common.seda.handler;

import com.tl.common.seda.task.Event;
import com.tl.common.seda.task.Task;
import com.tl.common.seda.task.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class EventInterceptor extends TaskInterceptor {
	
	public EventInterceptor(String name, Object param) {
		super(name, param);
	}

	private List<Event> eventpool = new ArrayList<Event>();
	
	public void putEvent(Event e){
		for(TaskExecutor te : this.getContainer().getTaskExecutorList()){
			Task tk = null;
			if((tk = te.getTask())!=null){
				Object obj = tk.getProperty("eventpool");
				if(obj!=null){
					List<Event> eventlist = (List<Event>)obj;
					eventlist.add(e);
				}
				else{
					List<Event> eventlist = new ArrayList<Event>();
					eventlist.add(e);
					tk.addProperty("eventpool", eventlist);
				}
			}
		}
		this.eventpool.add(e);
	}

	@Override
	public Task process(Task task,List<TaskResult> result,Object param) {
		//优先处理TASK自带的事件池
		if(task.getProperty("eventpool")!=null){
			List<Event> epool = (List<Event>)task.getProperty("eventpool");
			// The size is reread after each event, so events added during the scan are still
			// visited.
			for(int i=0,length = epool.size();i<length;i++){
				Event event = epool.get(i);
				if(event!=null){
					// An event applies while inqueue time plus delay stays within occur time plus
					// duration, e.g. 1000+50 <= 900+200 holds.
					if(task.getInqueuetime()+event.getDelay()<=event.getOccurtime() + event.getDuration()){//未超过延迟时间或者应该执行的事件
						if(event.match(task))
							return event.handler(task);
					}
					length = epool.size();
				}
			}
		}
		else{
			// Expired shared events are collected here and removed only after a full scan that
			// found no match.
			List<Event> removes = new ArrayList<Event>();
			for(int i=0,length = eventpool.size();i<length;i++){
				Event event = eventpool.get(i);
				if(event!=null){
					if(task.getInqueuetime()+event.getDelay()<=event.getOccurtime() + event.getDuration()){//未超过延迟时间或者应该执行的事件
						if(event.match(task))
							return event.handler(task);
					}
					else
						removes.add(event);
					length = eventpool.size();
				}
			}
			for(Event e : removes){
				eventpool.remove(e);
			}
		}
		return task;
	}
}

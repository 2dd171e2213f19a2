/*
 * Matches an event to a task when the event's int data equals the task map's long id, printing the
 * event name and id on a match.
 */
package com.tl.common.seda.test;

import com.tl.common.seda.handler.EventHandler;
import com.tl.common.seda.task.Event;
import com.tl.common.seda.task.Task;

import java.util.Map;

public class TimeEventHandler implements EventHandler{

	@Override
	public boolean match(Task t, Event event) {
		Map map = (Map) t.getObj();
		// The casts need data to be an Integer and id a Long; the int is widened for the
		// comparison, so event data 5 matches id 5L.
		int data = (int) event.getData();
		long id = (long) map.get("id");
		if(id == data){
			System.out.println("EventName="+event.getName()+","+"id="+id+" \ufffd\ufffd\ufffd\ufffd");
			return true;	
		}
		return false;
	}

	@Override
	public Task handler(Task t) {
		return null;
	}

}

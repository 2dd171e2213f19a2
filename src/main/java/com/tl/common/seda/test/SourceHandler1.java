/*
 * Feeds the abc ring: each call builds one map holding a rising id and its creation time, wraps it
 * in a list and sends it to t_a.
 */
package com.tl.common.seda.test;

import com.tl.common.seda.handler.SourceHandler;
import com.tl.common.seda.handler.TaskResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceHandler1 extends SourceHandler{
	
	/**
	 * Starts at 0 and grows by one per call, so ids run 0, 1, 2 and so on; they are stored as
	 * Long, which BHandler and TimeEventHandler cast back.
	 */
	long countor;
	
	@Override
	public void process(Map<String, Object> param, List<TaskResult> result) throws Exception {
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		Map<String,Object> map=new HashMap<String,Object>();
		map.put("id", countor);
		countor++;
		map.put("begintime", System.currentTimeMillis());
		list.add(map);
		try {
			// The 1 ms sleep paces the source; if it is interrupted, the stack trace is printed
			// and the map is still emitted.
			Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		result.add(new TaskResult("t_a",list,true));
	}

}

/*
 * Source for the task1/task2/task3 pipeline: each call builds a batch of ten maps and sends the
 * batch to t_task1. Each map has a consecutive id, a time-based num and a route list seeded with
 * src.
 */
package com.tl.common.seda.test;

import com.tl.common.seda.handler.SourceHandler;
import com.tl.common.seda.handler.TaskResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceTaskHandler extends SourceHandler{
	
	/**
	 * Kept across calls and raised ten times per call, so the second batch continues at id 10.
	 */
	long countor;
	@Override
	public void process(Map<String,Object> param,List<TaskResult> result) throws Exception {
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		for (int i = 0; i < 10; i++) {
			Map<String,Object> map=new HashMap<String,Object>();
			map.put("id", countor);
			countor++;
			// Joins the millisecond time to the loop index with an underscore, so maps within one
			// batch differ by their suffix, 0 to 9.
			map.put("num", System.currentTimeMillis()+"_"+i);
			// A mutable list, because each later handler appends its stage name to it.
			map.put("route", new ArrayList<>());
			List route = (List) map.get("route");
			route.add("src");
			list.add(map);
		} 
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		result.add(new TaskResult("t_task1",list,true));
		
	}

}

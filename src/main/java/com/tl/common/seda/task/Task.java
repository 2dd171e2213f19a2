/*
 * Wraps one queued work item with its result list, finished and requeue flags, retry count,
 * enqueue time in milliseconds and a lazily created map of named properties. TaskContainer stamps
 * the enqueue time on putIn and rePutIn, and rePutIn clears the finished and requeue flags.
 * TaskContainer.sleep stores a property and sets the requeue flag through rehandle.
 */
package com.tl.common.seda.task;

import com.tl.common.seda.handler.TaskResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务对象
 *
 */
public class Task {
	/**
	 * Only this constructor creates the result list; the no-argument constructor leaves it null
	 * until setResult is called.
	 */
	public Task(Object obj) {
		this.obj = obj;
		result = new ArrayList<TaskResult>();
	}
	public Task() {
	}

	private Object obj;// 具体的任务对象
	private List<TaskResult> result;// 任务处理的结果
	private boolean finished = false;// 是否处理完成
	private boolean reputin = false;// 是否重新放入队列
	private int retrycount = 0;// 任务重复试的次数
	private long inqueuetime;//任务放入队列的时间（毫秒）
	private Map<String,Object> properties;
	
	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public List<TaskResult> getResult() {
		return result;
	}

	public void setResult(List<TaskResult> result) {
		this.result = result;
	}

	public int getRetrycount() {
		return retrycount;
	}

	public void setRetrycount(int retrycount) {
		this.retrycount = retrycount;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean isReputin() {
		return reputin;
	}

	public void setReputin(boolean reputin) {
		this.reputin = reputin;
	}

	public long getInqueuetime() {
		return inqueuetime;
	}

	public void setInqueuetime(long inqueuetime) {
		this.inqueuetime = inqueuetime;
	}
	
	/**
	 * The map is created on the first add, and adding an existing name overwrites its value.
	 */
	public void addProperty(String name,Object val){
		if(properties==null){
			properties = new HashMap<String, Object>();
		}
		properties.put(name, val);
	}
	
	/**
	 * Returns null both for a name never added and for a name stored with a null value.
	 */
	public Object getProperty(String name){
		if(properties==null){
			return null;
		}
		if(properties.containsKey(name)){
			return properties.get(name);
		}
		return null;
	}
	/**
	 * TaskContainer.rePutIn sets this flag back to false when the task is queued again.
	 */
	public void rehandle() {// 确保任务可以被重复处理
		this.reputin = true;
	}
}

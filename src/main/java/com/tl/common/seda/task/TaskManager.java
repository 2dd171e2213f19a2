/*
 * Keeps named task containers and named chains of them, and builds, starts, stops and clears
 * containers by name or all at once. sendto delivers a message, or each element of a batch list,
 * to a container by name, and executors use it to forward their handler results. trigger delivers
 * an event to one container, or to each container of a chain, through an event interceptor, which
 * it installs on first use.
 */
package com.tl.common.seda.task;

import com.tl.common.seda.handler.EventInterceptor;
import com.tl.common.seda.handler.SourceHandler;
import com.tl.common.seda.handler.TaskHandler;
import com.tl.common.seda.service.Service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

public class TaskManager {
	/**
	 * Insertion order is kept, so the list, startAll, stopAll and clearAll follow creation order;
	 * creating a container again under the same name replaces the earlier entry.
	 */
	private Map<String,TaskContainer> tmap = new LinkedHashMap<String,TaskContainer>();
	private Map<String,TaskChain> chainmap = new LinkedHashMap<String,TaskChain>();
	private Service service;
	private String name = null;
	
	public Service getService() {
		return service;
	}
	public void setService(Service service) {
		this.service = service;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * 获取任务执行容器列表
	 * @return 任务执行容器列表
	 */
	public List<TaskContainer> getTaskContainerList(){
		// A new list is built on each call, so changing it does not change the registry.
		List<TaskContainer> list = new ArrayList<TaskContainer>();
		Set<Map.Entry<String,TaskContainer>> set = tmap.entrySet();
		for(Map.Entry<String,TaskContainer> entry : set){
			list.add(entry.getValue());
		}
		return list;		
	}
	/**
	 * 根据任务名获取任务执行容器
	 * @param name 容器名称
	 * @return 任务执行容器
	 */
	public TaskContainer getTaskContainer(String name){
		return this.tmap.get(name);
	}
	
	/**
	 * 构建消息处理任务
	 * @param name 名称
	 * @param corepoolsize 初始线程数
	 * @param maxpoolsize 最大线程数
	 * @param keeptime 多余线程超时时间
	 * @param queue 消息队列
	 * @param clazz 消息处理对象Class
	 * @param retrytimes 失败重试次数
	 */
	public void createContainer(String name,int corepoolsize,int maxpoolsize,long keeptime,BlockingQueue queue,Class<? extends TaskHandler> clazz,int retrytimes){
		TaskContainer tc = new TaskContainer();
		// create runs before the manager and the name are set on the container.
		tc.create(corepoolsize, maxpoolsize, keeptime, queue, clazz,retrytimes);
		tc.setTaskManager(this);
		tc.setName(name);
		tmap.put(name, tc);
	}
	
	/**
	 * 构建消息处理任务
	 * @param name 名称
	 * @param poolsize 线程数
	 * @param clazz 消息处理对象Class
	 * @param params 消息处理对象参数列表
	 */
	public void createSourceContainer(String name,int poolsize,Class<? extends SourceHandler> clazz,List<Map<String,Object>> params){
		TaskContainer tc = new TaskContainer();
		tc.createsource(poolsize, clazz, params);
		tc.setTaskManager(this);
		tc.setName(name);
		tmap.put(name, tc);
	}
	
	/**
	 * 构建任务链
	 * @param name 任务链名称
	 * @param containers 任务链中包含的消息处理任务名称列表
	 */
	public void createTaskChain(String name,String containers){
		// Names are split on commas with no trimming, so "a, b" looks up " b"; the containers are
		// looked up now, so they must be created before the chain.
		String namelist[] = containers.split(",");
		TaskChain chain = new TaskChain();
		for(String s : namelist){
			chain.addContainer(tmap.get(s));
		}
		chainmap.put(name, chain);
	}
	/**
	 * 启动所有任务执行容器
	 */
	public void startAll(){
		Set<Map.Entry<String,TaskContainer>> entryset = tmap.entrySet();
		for(Map.Entry<String,TaskContainer> entry : entryset){
			entry.getValue().startRun();
		}
	}
	/**
	 * 停止所有任务执行容器
	 */
	public void stopAll(){
		Set<Map.Entry<String,TaskContainer>> entryset = tmap.entrySet();
		for(Map.Entry<String,TaskContainer> entry : entryset){
			entry.getValue().stopRun();
		}
	}
	/**
	 * 清除所有任务执行容器
	 */
	public void clearAll(){
		Set<Map.Entry<String,TaskContainer>> entryset = tmap.entrySet();
		for(Map.Entry<String,TaskContainer> entry : entryset){
			entry.getValue().clear();
		}
	}
	/**
	 * 启动指定任务执行容器
	 * @param name 容器名称
	 * @return true启动成功.false容器不存在
	 */
	public boolean start(String name){
		if(tmap.containsKey(name)){
			tmap.get(name).startRun();
			return true;
		}
		return false;
	}
	/**
	 * 停止指定任务执行容器
	 * @param name 容器名称
	 * @return true停止成功.false容器不存在
	 */
	public boolean stop(String name){
		if(tmap.containsKey(name)){
			tmap.get(name).stopRun();
			return true;
		}
		return false;
	}
	/**
	 * 清除指定任务执行容器
	 * @param name 容器名称
	 * @return true清除成功.false容器不存在
	 */
	public boolean clear(String name){
		if(tmap.containsKey(name)){
			tmap.get(name).clear();
			return true;
		}
		return false;
	}
	
	/**
	 * 发送消息给对应的消息处理任务
	 * @param tname TaskContainer名称
	 * @param o 消息内容
	 * @return true成功或无目标.false容器不存在
	 */
	public boolean sendto(String tname,Object o){
		// A null or empty name means no target and counts as success.
		if(tname==null || tname.equals("")){
			return true;
		}
		if(tmap.containsKey(tname)){			
			tmap.get(tname).putIn(o);
			return true;
		}
		return false;
	}
	
	/**
	 * 发送消息给对应的消息处理任务,允许采用批量模式
	 * @param tname TaskContainer名称
	 * @param o 消息内容
	 * @param batchflag 如果消息内容是List对象,则认为要按照批量模式发送
	 * @return 发送的消息数量
	 */
	public int sendto(String tname,Object o,boolean batchflag){
		// Batch mode needs both a List and the flag: a 3-element list sent to an existing
		// container makes 3 putIn calls and returns 3. Otherwise the whole object is one message,
		// returning 1 or 0, so an empty name gives 1 here but 0 in batch mode.
		if(o instanceof List && batchflag){
			if(tname==null || tname.equals("")){
				return 0;
			}
			if(tmap.containsKey(tname)){				
				List list = (List)o;
				for(Object obj : list){
					tmap.get(tname).putIn(obj);
				}
				return list.size();
			}
			return 0;
		}else{
			return (sendto(tname,o))?1:0;
		}
	}	
	//通过事件拦截器向容器或任务链投递事件
	public void trigger(Event e,String type,String name){		
		EventInterceptor ei;
		// Type "0" addresses one container, and any other value addresses a chain.
		if(type.equals("0")){
			TaskContainer tc = tmap.get(name);
			// Checked before adding, so repeated triggers install each interceptor only once, at
			// position 0 for the queue and position 2 for the thread.
			if(tc.getInterceptor("event-interceptor-queue")==null){
				tc.addInterceptor(new EventInterceptor("event-interceptor-queue",null), 0);    
			}		
			if(tc.getInterceptor("event-interceptor-thread")==null){
				tc.addInterceptor(new EventInterceptor("event-interceptor-thread",null), 2);
			}		
			ei = (EventInterceptor)tc.getInterceptor("event-interceptor-queue");
			ei.putEvent(e);			
		}else{
			TaskChain chain = chainmap.get(name);
			List<TaskContainer> tclist = chain.getTaskContainerList();
			for(TaskContainer tc : tclist){
				if(tc.getInterceptor("event-interceptor-queue")==null){
					tc.addInterceptor(new EventInterceptor("event-interceptor-queue",null), 0);    
				}		
				if(tc.getInterceptor("event-interceptor-thread")==null){
					tc.addInterceptor(new EventInterceptor("event-interceptor-thread",null), 2);
				}		
				ei = (EventInterceptor)tc.getInterceptor("event-interceptor-queue");
				ei.putEvent(e);
			}			
		}		
	}
}

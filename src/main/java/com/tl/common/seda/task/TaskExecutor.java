/*
 * Runs one worker loop for a container: in Common mode it takes tasks from the container and
 * passes each through the first interceptor map, the TaskHandler and then the second interceptor
 * map, and in Source mode it calls a SourceHandler again and again with fixed parameters. Results
 * go on to other containers through the container's TaskManager, and a task marked finished at any
 * stage skips the later stages and is either re-queued or counted. Failing Common tasks are
 * re-queued until the container's retry limit, then passed to the handler's fail handler. A
 * per-second timer samples the counters, and stop sets a volatile flag and waits on a latch that
 * run releases on exit.
 */
package com.tl.common.seda.task;

import com.tl.common.seda.handler.SourceHandler;
import com.tl.common.seda.handler.TaskHandler;
import com.tl.common.seda.handler.TaskInterceptor;
import com.tl.common.seda.handler.TaskResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;

public class TaskExecutor implements Runnable{
	/**
	 * Chooses which cast run applies to handler, so it must match the handler kind passed to the
	 * constructor.
	 */
	public static enum Type{
		Source,
		Common;
	}
	private boolean running;
	private Type type;
	private BlockingQueue<Task> queue;//公共消息队列
	private Object handler;
	private Map<String,Object> taskparam;//任务参数
	private TaskContainer container;
	/**
	 * The sampling timer starts here, so samples begin 5 s after construction even if run has not
	 * been called yet.
	 */
	public TaskExecutor(TaskHandler handler,BlockingQueue<Task> queue,TaskContainer container){
		this.type = Type.Common;
		this.queue = queue;
		this.container = container;
		this.handler = handler;
		startMonitor();
	}
	public TaskExecutor(SourceHandler handler,Map<String,Object> param,TaskContainer container){
		this.type = Type.Source;
		this.handler = handler;
		this.taskparam = param;
		this.container = container;
		startMonitor();
	}
	/**
	 * Volatile so a stop call on another thread is seen by the loop, which checks it only between
	 * passes.
	 */
	private volatile boolean closeflag = false;
	/**
	 * A new latch is made on each run, so stop can wait for the current run.
	 */
	private CountDownLatch latch = null;
	
	public Map<String, Object> getTaskparam() {
		return taskparam;
	}
	public TaskContainer getContainer() {
		return container;
	}
	//当前正在执行的任务，如果是null代表空闲状态
	private Task task;
	public Task getTask(){
		return task;
	}
	public boolean isRuning() {
		return this.running;		
	}

	@Override
	public void run() {
		running = true;
		// The statistics restart from zero on every run.
		init();
		latch = new CountDownLatch(1);
		// Sampling ends with each run and starts again when the executor runs again.
		if(timer == null)
			startMonitor();
		if(type.equals(Type.Common)){
			TaskHandler thandler = (TaskHandler)handler;
			thandler.setTaskExecutor(this);
		}else{
			SourceHandler shandler = (SourceHandler)handler;
			shandler.setTaskExecutor(this);
		}			
		try {
			// An interrupt here is only printed, and the loop still starts.
			Thread.sleep(1000L);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// 0 while no task is pending; each task's time is recorded once, at the start of the
		// following pass.
		long timestamp = 0;
		long time_use;
		while(!closeflag){
			// Reset on every pass, so getContinued gives the time since the current pass began.
			runningstamp = System.currentTimeMillis();
			task = null;
			Task tk = null;
			try {
				if(type.equals(Type.Common)){
					TaskHandler thandler = (TaskHandler)handler;
					if(timestamp > 0){//表明至少完成了一次任务
						time_use = System.currentTimeMillis() - timestamp;
						if(time_use > maxtime_use){
							maxtime_use = time_use;
						}
						grandtotal += 1;
						totaltime_use += time_use;
						timestamp = 0;
					}
					// While the queue is empty, a stop request can take up to about 2 s to be
					// seen, because of the sleep below.
					task = container.getTask();
					if(task == null){//任务队列暂时为空等待2S
						try {
							Thread.sleep(2000L);
						} catch (Exception e) {

						}
						continue;
					}					
					timestamp = System.currentTimeMillis();
					// A task can arrive already finished; it then skips the handler and is
					// re-queued or counted as a success.
					if(task.isFinished()){//事件处理已经完成
						if(task.isReputin()){
							container.rePutIn(task);
						}else{
							finishtotal += 1;
							succtotal += 1;
						}
						continue;
					}					
					// The interceptors run in map iteration order, and each may return a different
					// task object that the later steps then use; the first one that marks the task
					// finished ends the chain.
					if(container.getInterceptormap1().size() > 0){
						//如果做过拦截任务则清除上次拦截的结果
						Iterator iterator = container.getInterceptormap1().values().iterator();
						while(iterator.hasNext()){
							TaskInterceptor it = (TaskInterceptor)iterator.next();
							task.getResult().clear();
							task = it.intercept(task);
							if(task.isFinished()){
								break;
							}
						}
					}
					if(task.isFinished()){//事件处理已经完成
						if(task.isReputin()){
							container.rePutIn(task);
						}else{
							finishtotal += 1;
							succtotal += 1;
						}
						continue;
					}					
					// The finished flag is true only while process runs and is reset before the
					// second interceptor map, so the later finished check reflects only those
					// interceptors.
					task.setFinished(true);
					task.getResult().clear();			
					thandler.process(task,task.getResult());
					// Copied before the second interceptor map, because that loop clears the
					// result list; these handler results are the ones sent at the end of the pass.
					Object[] results = task.getResult().toArray();
					// Saved before the reset below, so the re-queue choice at the end of the pass
					// follows the handler and not the interceptors.
					boolean reputin = task.isReputin();
					tk = task;
					tk.setFinished(false);
					tk.setReputin(false);
					task = null;//置空,此时的task已经为空代表空闲线程					
					// While these run, task is null; an exception here is retried or fail handled
					// through tk.
					if(container.getInterceptormap2().size() > 0){
						Iterator iterator = container.getInterceptormap2().values().iterator();
						
						while(iterator.hasNext()){
							TaskInterceptor it = (TaskInterceptor)iterator.next();
							tk.getResult().clear();							
							tk = it.intercept(tk);
							if(tk.isFinished()){
								break;
							}
						}
					}
					// Restores task so that the finished check and the catch block both use the
					// object the interceptors returned.
					task = tk;
					if(task.isFinished()){//最新一次任务处理已经完成
						if(task.isReputin()){
							container.rePutIn(task);							
						}else{
							finishtotal += 1;
							succtotal += 1;
						}
						continue;
					}					
					if(results.length > 0){
						for(Object o : results){
							TaskResult tr = (TaskResult)o;
							container.getTaskManager().sendto(tr.getFlag(),tr.getResult(),tr.isBatchflag());
						}
					}	
					if(reputin){
						container.rePutIn(task);
					}else{
						finishtotal += 1;
						succtotal += 1;
					}
				}else{
					// In Source mode each TaskResult adds 1 to grandtotal and the sent count to
					// finishtotal; a batch list of 3 sent to an existing container adds 1 and 3.
					SourceHandler shandler = (SourceHandler)handler;
					List<TaskResult> result = new ArrayList<TaskResult>();
					shandler.process(taskparam, result);
					if(result!=null){
						for(TaskResult tr : result){
							int num = container.getTaskManager().sendto(tr.getFlag(),tr.getResult(),tr.isBatchflag());
							grandtotal += 1;
							finishtotal += num;
						}
					}					
				}
			} catch (Exception e) {					
				e.printStackTrace();
				if(task == null)
					task = tk;
				// Retried while its count is below getRetryTimes(). A retry limit of 0 sends
				// every failure straight to the fail handler.
				if(type.equals(Type.Common) && task!=null &&  
						container.getRetryTimes()>0 && task.getRetrycount()<container.getRetryTimes()){			
					//当前还可以再试一次
					task.setRetrycount(task.getRetrycount()+1);
					container.rePutIn(task);
					System.out.println("task execute exception,start " + task.getRetrycount()+"st retry.");
				}else if(type.equals(Type.Common) && task!=null ){
					System.out.println("task retry failed.");
					// The fail handler is optional; a failed task still counts toward finishtotal
					// but not toward succtotal.
					if(((TaskHandler) handler).getTaskFailHanlder() != null) {
						((TaskHandler)handler).getTaskFailHanlder().whenfail(task, container);
					}
					finishtotal += 1;//尽管没成功也要计数
				}
			}
		}
		// Cancelling the timer ends sampling; the next run starts a new one because timer is null.
		timer.cancel();
		timer = null;
		countorqueue.clear();
		// A stop that came before this run started is used up here.
		closeflag = false;
		running = false;
		latch.countDown();
	}
	
	//调用该方法的线程会阻塞，直到执行线程退出循环
	public void stop(){
		// If run has not started yet, latch is null and this returns at once, leaving the flag set
		// so that run ends as soon as it starts.
		closeflag = true;
		// The loop around await repeats the wait after an interrupt, so stop returns only once run
		// has exited.
		if(latch!=null){
			while(latch.getCount()>0){
				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			closeflag = false;
		}
	}
	
	private long runningstamp;
	private long grandtotal;
	private long finishtotal;
	private long succtotal;
	//每秒累计数量
	private ConcurrentLinkedDeque<Long> countorqueue = new ConcurrentLinkedDeque<Long>();	
	private long maxtime_use;//最大花费时间
	private long totaltime_use;//事件处理总花费时间
	//累计运行时间
	public long getContinued(){
		// Elapsed time since runningstamp, which the loop resets on every pass.
		return System.currentTimeMillis() - runningstamp;
	}
	//累计运行数量
	public long getProcessCount(){
		return grandtotal;
	}
	/**
	 * Samples are pushed at the head, so the first is the newest; with samples 130, 120, 100 the
	 * result is (130-100)/2 = 15 per second.
	 */
	public float getProcessSpeed(){
		if(countorqueue.isEmpty()){//监控尚未采样
			return 0;
		}
		long firstvalue = countorqueue.getFirst();
		long lastvalue = countorqueue.getLast();
		int time = countorqueue.size()-1;
		if(time>0){
			return ((firstvalue-lastvalue)*1.0f)/time;
		}	
		return 0;
	}
	
	//累计完成数量
	public long getFinishTotal(){
		return finishtotal;
	}
	
	//成功处理任务总数
	public long getSuccessTotal(){
		return succtotal;
	}
	public long getMaxtimeUse(){
		return maxtime_use;
	}
	//每个任务平均耗时
	public float getAvgtimeUse(){
		// In Common mode, grandtotal and totaltime_use grow only together, in the timing step at
		// the start of each pass.
		if(grandtotal == 0){
			return 0;
		}
		return (float)totaltime_use/grandtotal;
	}
	
	private void init(){
		runningstamp = 0;
		grandtotal = 0;
		finishtotal = 0;
		succtotal = 0;
		maxtime_use = 0;
		totaltime_use = 0;
		countorqueue.clear();
	}
	
	private Timer timer;
	/**
	 * push adds at the head and pollLast drops the oldest, so at most 30 samples, about 30 s, are
	 * kept.
	 */
	private void startMonitor(){
		TimerTask task = new TimerTask(){
			@Override
			public void run(){
				if(countorqueue.size()>=30){//每秒采样,最多保留30个样本
					countorqueue.pollLast();
				}
				countorqueue.push(grandtotal);
			}
		};
		timer = new Timer(true);
		long delay = 5*1000L;
		long intevalPeriod = 1*1000L;
		// First sample after 5 s, then one each second. Each executor gets its own daemon Timer
		// thread, cancelled when its run ends.
		timer.scheduleAtFixedRate(task, delay, intevalPeriod);
	}
}

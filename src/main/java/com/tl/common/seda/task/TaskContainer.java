/*
 * Runs a fixed pool of TaskExecutor workers built from one handler class and gathers their
 * statistics. A Common container shares one task queue among its workers, while each worker of a
 * Source container gets its own parameter map. Callers first call create or createsource, which
 * builds the pool and starts a once-per-second sampler. Then startRun makes one executor per
 * thread, keyed name_1 to name_n in execmap. Work enters through putIn or rePutIn and leaves
 * through getTask, where blocking interceptors may rewrite or finish tasks. Statistics are read by
 * name through getPropValue, which is backed by shared static mappers and a per-container custom
 * map.
 */
package com.tl.common.seda.task;

import com.tl.common.seda.handler.SleepOverHandler;
import com.tl.common.seda.handler.SourceHandler;
import com.tl.common.seda.handler.TaskHandler;
import com.tl.common.seda.handler.TaskInterceptor;
import com.tl.common.seda.handler.TaskSleepInterceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 任务容器
 * 
 * 
 */
@SuppressWarnings({ "unused", "unchecked", "rawtypes" })
public class TaskContainer {

	// Source containers give each executor a parameter map and no queue; Common containers hand
	// all executors the same queue.
	public enum Type {
		Source, Common;
	}

	private Type ctype;
	private boolean running = false;// 是否在工作
	private String name;
	private ExecutorService pool = null;
	private BlockingQueue<Task> queue = null;// 缓冲队列
	private Class handlerClazz;

	private List<Map<String, Object>> params = null;// 仅用于Source型容器
	private TaskManager taskManager = null;

	private int poolsize = 0;// 线程池大小
	// Stays -1 until create sets it, and createsource never changes it.
	private int retrytimes = -1;
	// Counts only new tasks from putIn; rePutIn does not add to it, so a requeued task is counted
	// once.
	private AtomicLong inputtotal = new AtomicLong();
	// Keys are the name plus "_" plus a 1-based index, e.g. a container named parse with three
	// threads holds parse_1, parse_2 and parse_3.
	private Map<String, TaskExecutor> execmap = new ConcurrentHashMap<String, TaskExecutor>();

	// Finished-total samples, newest at the head and oldest at the tail; startMonitor keeps at
	// most 30.
	private ConcurrentLinkedDeque<Long> countorqueue = new ConcurrentLinkedDeque<Long>();
	public static interface Mapper{
		public Object mapping(TaskContainer tc,int threadno);
	}
	
	// Shared by every container, and its insertion order sets the listing order in getPropsInfo.
	// Container-type entries ignore threadno; taskexcutor-type entries look up the executor by
	// that 1-based threadno.
	public static Map<PropInfo,Mapper> requestmapping = new LinkedHashMap<PropInfo,Mapper>();
	static{
		requestmapping.put(new PropInfo("state","container","状态"), new Mapper() {
			@Override
			public Object mapping(TaskContainer tc,int threadno) {
				return tc.isRuning()?"running":"stop";
			}
		});
		requestmapping.put(new PropInfo("inputtotal","container","累计输入任务数"), new Mapper() {
			@Override
			public Object mapping(TaskContainer tc,int threadno) {
				return tc.getInputTotal();
			}
		});
		requestmapping.put(new PropInfo("queuesize","container","已使用队列大小"), new Mapper() {
			@Override
			public Object mapping(TaskContainer tc,int threadno) {
				return tc.getQueueSize();
			}
		});
		requestmapping.put(new PropInfo("queueusage","container","队列使用比率"), new Mapper() {
			@Override
			public Object mapping(TaskContainer tc,int threadno) {
				// The ratio is multiplied by 100 and given a percent sign, e.g. 0.25 becomes
				// "25.0%".
				return tc.getQueueUsage()*100+"%";
			}
		});
		requestmapping.put(new PropInfo("finished","container","处理完成的任务数"), new Mapper() {
			@Override
			public Object mapping(TaskContainer tc,int threadno) {
				return tc.getFinishTotal();
			}
		});
		requestmapping.put(new PropInfo("succrate","container","处理成功率"), new Mapper() {
			@Override
			public Object mapping(TaskContainer tc,int threadno) {
				return tc.getSunccessRate()*100+"%";
			}
		});
		requestmapping.put(new PropInfo("totalspeed","container","任务处理速率（Record/s）"), new Mapper() {
			@Override
			public Object mapping(TaskContainer tc,int threadno) {
				return tc.getProcessSpeed();
			}
		});
		requestmapping.put(new PropInfo("estate","taskexcutor","任务线程执行状态"), new Mapper() {
			@Override
			public Object mapping(TaskContainer tc,int threadno) {
				return tc.getTaskExecutor(threadno).isRuning()?"running":"stop";
			}
		});
		requestmapping.put(new PropInfo("continuedtime","taskexcutor","当前任务累计用时ms"), new Mapper() {
			@Override
			public Object mapping(TaskContainer tc,int threadno) {
				return tc.getTaskExecutor(threadno).getContinued();
			}
		});
		requestmapping.put(new PropInfo("processtimes","taskexcutor","当前线程累计处理次数"), new Mapper() {
			@Override
			public Object mapping(TaskContainer tc,int threadno) {
				return tc.getTaskExecutor(threadno).getProcessCount();
			}
		});
		requestmapping.put(new PropInfo("processspeed","taskexcutor","当前线程处理速度（Record/s）"), new Mapper() {
			@Override
			public Object mapping(TaskContainer tc,int threadno) {
				return tc.getTaskExecutor(threadno).getProcessSpeed();
			}
		});
		requestmapping.put(new PropInfo("successcount","taskexcutor","当前线程累计处理成功数"), new Mapper() {
			@Override
			public Object mapping(TaskContainer tc,int threadno) {
				return tc.getTaskExecutor(threadno).getSuccessTotal();
			}
		});
		
		requestmapping.put(new PropInfo("maxtime_use","taskexcutor","单个任务最大耗时"), new Mapper() {
			@Override
			public Object mapping(TaskContainer tc,int threadno) {
				return tc.getTaskExecutor(threadno).getMaxtimeUse();
			}
		});
		requestmapping.put(new PropInfo("avgtime_use","taskexcutor","单个任务平均耗时"), new Mapper() {
			@Override
			public Object mapping(TaskContainer tc,int threadno) {
				return tc.getTaskExecutor(threadno).getAvgtimeUse();
			}
		});
	}
	private Map<PropInfo,Mapper> custommapping = new HashMap<PropInfo,Mapper>();
	private Map<String, Mapper> statistics = new HashMap<String, Mapper>();
	// Position 0 interceptors are run inside getTask; positions 1 and 2 are only handed out
	// through the getters below.
	private Map<String, TaskInterceptor> interceptormap0 = new LinkedHashMap<String, TaskInterceptor>();// 任务的阻塞拦截器
	private Map<String, TaskInterceptor> interceptormap1 = new LinkedHashMap<String, TaskInterceptor>();// 任务处理前置拦截器
	private Map<String, TaskInterceptor> interceptormap2 = new LinkedHashMap<String, TaskInterceptor>();// 任务处理后置拦截器

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getRetryTimes() {
		return retrytimes;
	}

	public TaskManager getTaskManager() {
		return taskManager;
	}

	public void setTaskManager(TaskManager tm) {
		this.taskManager = tm;
	}

	/**
	 * 创建普通的任务容器
	 * 
	 * @param corepoolsize
	 * @param maxpoolsize
	 * @param keeptime
	 * @param queue
	 * @param clazz
	 * @return
	 */
	public boolean create(int corepoolsize, int maxpoolsize, long keeptime,
			BlockingQueue<Task> queue, Class<? extends TaskHandler> clazz,
			int retrytimes) {
		// Set before the try, so the value is kept even when pool creation fails.
		this.retrytimes = retrytimes;// 设置重试次数
		try {
			this.handlerClazz = clazz;
			this.ctype = Type.Common;
			this.poolsize = corepoolsize;
			// The pool is fixed at corepoolsize threads; newFixedThreadPool throws for a size of
			// zero or less, and the catch turns that into a false return.
			pool = Executors.newFixedThreadPool(corepoolsize, new ThreadFactory() {
				public Thread newThread(Runnable runnable) {
				    return new Thread(runnable);
				}
			});
			this.queue = queue;
			startMonitor();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * 创建来源型任务容器
	 * 
	 * @param poolsize
	 * @param clazz
	 * @return
	 */
	public boolean createsource(int poolsize,
			Class<? extends SourceHandler> clazz,
			List<Map<String, Object>> params) {
		try {
			this.handlerClazz = clazz;
			this.ctype = Type.Source;
			this.params = params;
			// Gives one thread per parameter map when maps are given, e.g. three maps give three
			// threads whatever poolsize says; otherwise poolsize is used.
			this.poolsize = (params != null && params.size() > 0) ? params
					.size() : poolsize;
			pool = Executors.newFixedThreadPool(this.poolsize, new ThreadFactory() {
				public Thread newThread(Runnable runnable) {
				    return new Thread(runnable);
				}
			});
			// No queue is set for source containers, so getQueue returns null and getQueueSize and
			// getQueueUsage report 0.
			startMonitor();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * 获取队列
	 * 
	 * @return
	 */
	public BlockingQueue<Task> getQueue() {
		return this.queue;
	}

	// Blocks while a bounded queue is full, and an interrupt drops the object without counting it.
	// Needs the queue set by create.
	public void putIn(Object o) {
		try {
			Task task = new Task(o);
			task.setInqueuetime(System.currentTimeMillis());
			this.queue.put(task);
			this.inputtotal.incrementAndGet();
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * 将任务重新放回缓冲队列
	 * 
	 * @param t
	 */
	public void rePutIn(Task t) {
		// Clearing both flags lets the task be handled again as fresh; its retry count and
		// properties are kept.
		t.setReputin(false);// 重置任务状态
		t.setFinished(false);
		t.setInqueuetime(System.currentTimeMillis());

		try {
			this.queue.put(t);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 开始执行任务
	 */
	public void startRun() {
		// Does nothing if the container is already running or if neither create method has set a
		// handler class.
		if (running) {
			return;
		}
		if (handlerClazz == null) {
			return;
		}
		// A handler that cannot be instantiated leaves its slot out of execmap and prints fail,
		// but the container is still marked running afterwards.
		for (int i = 0; i < poolsize; i++) {
			System.out.print("create taskexecutor " + name + "_" + (i+1) +"...");
			if (ctype.equals(Type.Source)) {
				try {
					// Executor i gets the i-th parameter map, or null when there are none.
					TaskExecutor executor = new TaskExecutor(
							(SourceHandler) taskManager.getService()
									.createHandlerBean(handlerClazz),
							params == null || params.isEmpty() ? null : params.get(i), this);
					pool.execute(executor);
					execmap.put(name + "_" + (i+1), executor);

				} catch (InstantiationException e) {
					
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					
					e.printStackTrace();
				}
			} else if (ctype.equals(Type.Common)) {
				try {
					// Every common executor receives the same queue and this container.
					TaskExecutor executor = new TaskExecutor(
							(TaskHandler) taskManager.getService()
									.createHandlerBean(handlerClazz), queue,
							this);
					pool.execute(executor);
					execmap.put(name + "_" + (i+1), executor);
				} catch (InstantiationException e) {
					
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					
					e.printStackTrace();
				}
			}
			System.out.println(execmap.containsKey(name + "_" + (i+1)) ? "    >success" : "    >fail");
		}
		running = true;
	}

	/**
	 * 停止任务执行
	 */
	public void stopRun() {
		if (!running) {
			return;
		}
		// Stops each executor and then empties execmap, which leaves the pool itself as it is.
		// Afterwards start(name) throws, and the finish totals summed from execmap read 0.
		Iterator<TaskExecutor> iterator = execmap.values().iterator();
		while (iterator.hasNext()) {
			TaskExecutor te = iterator.next();
			te.stop();
		}
		execmap.clear();
		running = false;
	}


	// Stops the named executor but keeps it in execmap, so start can resubmit the same instance.
	// Unknown names are ignored, and true is returned either way.
	public boolean kill(String ename) {
		if (execmap.containsKey(ename)) {
			execmap.get(ename).stop();
		}
		return true;
	}

	// Resubmits an existing, stopped executor to the pool, and throws if it is still running or
	// the name is unknown.
	public void start(String ename) throws Exception {
		if (execmap.containsKey(ename)) {
			TaskExecutor te = execmap.get(ename);
			if (te.isRuning()) {
				throw new Exception("当前执行线程郑州运行");
			} else {
				pool.execute(te);
			}
		} else {
			throw new Exception("没有可用线程");
		}
	}

	/**
	 * 清空缓冲区的所有任务
	 */
	public void clear() {
		if (queue != null) {
			queue.clear();
		}
	}

	public boolean isRuning() {
		return this.running;
	}

	// threadno is 1-based to match the keys built in startRun, and an unknown number returns null.
	public TaskExecutor getTaskExecutor(int threadno) {
		return execmap.get(name+"_"+threadno);
	}

	public List<TaskExecutor> getTaskExecutorList() {
		List<TaskExecutor> list = new ArrayList<TaskExecutor>();
		Set<Entry<String, TaskExecutor>> set = execmap.entrySet();
		Iterator<Entry<String, TaskExecutor>> i = set.iterator();
		while (i.hasNext()) {
			list.add(i.next().getValue());
		}
		return list;
	}

	public Map<String, TaskInterceptor> getInterceptormap1() {
		return interceptormap1;
	}

	public Map<String, TaskInterceptor> getInterceptormap2() {
		return interceptormap2;
	}

	// The container is set on the interceptor even when position is not 0, 1 or 2, and in that
	// case the interceptor is not stored. A second interceptor with the same name at one position
	// replaces the first.
	public void addInterceptor(TaskInterceptor interceptor, int position) {
		interceptor.setContainer(this);
		if (position == 0) {
			interceptormap0.put(interceptor.getName(), interceptor);
		} else if (position == 1) {
			interceptormap1.put(interceptor.getName(), interceptor);
		} else if (position == 2) {
			interceptormap2.put(interceptor.getName(), interceptor);
		}
	}

	// Searches positions 0, 1 and 2 in that order, so the first match wins if a name is used at
	// more than one position.
	public TaskInterceptor getInterceptor(String name) {
		if (interceptormap0.containsKey(name)) {
			return interceptormap0.get(name);
		} else if (interceptormap1.containsKey(name)) {
			return interceptormap1.get(name);
		} else if (interceptormap2.containsKey(name)) {
			return interceptormap2.get(name);
		}
		return null;
	}

	/**
	 * 休眠
	 * @param time
	 */
	public void sleep(Task t, long time, SleepOverHandler sh) {
		// The first call registers a TaskSleepInterceptor at position 1 under the name
		// sleep-interceptor, and later calls reuse it.
		if (this.getInterceptor("sleep-interceptor") == null) {// 如果还没有注册休眠拦截器
			TaskSleepInterceptor c = new TaskSleepInterceptor(
					"sleep-interceptor", null);
			this.addInterceptor(c, 1);
		}

		// Stored under "sleep" as start time in ms, duration and callback, and the task is then
		// flagged for requeue through rehandle.
		Object[] info = new Object[3];
		info[0] = System.currentTimeMillis();
		info[1] = time;
		info[2] = sh;
		t.addProperty("sleep", info);
		t.rehandle();
	}

	// With blocking interceptors, taking and intercepting happen under the queue lock, so only one
	// thread at a time runs that chain. The chain stops at the first interceptor that marks the
	// task finished. An empty queue (after 200 ms) or an interrupt returns null.
	public Task getTask() {
		Task task = null;
		if (interceptormap0.size() > 0) {
			synchronized (queue) {
				try {
					task = queue.poll(200, TimeUnit.MILLISECONDS);
				
					if (task != null) {
						Iterator<TaskInterceptor> iterator0 = interceptormap0
								.values().iterator();
						while (iterator0.hasNext()) {
							TaskInterceptor it = iterator0.next();
							task = it.intercept(task);
							if (task.isFinished()) {
								break;
							}
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} else {// 没有阻塞拦截器，直接获取对象
			try {
				task = queue.poll(200, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return task;
	}

	
	public long getQueueSize() {
		if (queue == null) {
			return 0;
		}
		return queue.size();
	}

	public float getQueueUsage() {
		if (queue == null) {
			return 0;
		}
		// Used slots over total capacity, e.g. 25 queued with 75 remaining gives 0.25.
		return (queue.size() * 1.0f / (queue.size() + queue
				.remainingCapacity()));		
	}

	public long getInputTotal() {
		return this.inputtotal.get();
	}

	// Sums only executors still in execmap, so the total drops to 0 after stopRun clears the map.
	public long getFinishTotal() {
		long num = 0;
		for (TaskExecutor te : execmap.values()) {
			num += te.getFinishTotal();
		}
		return num;
	}

	// E.g. 8 successes out of 10 finished gives 0.8, and with nothing finished it returns 0 rather
	// than dividing by zero.
	public float getSunccessRate() {
		long total = 0;
		long succtotal = 0;
		for (TaskExecutor te : execmap.values()) {
			total += te.getFinishTotal();
			succtotal += te.getSuccessTotal();
		}
		if (total > 0) {
			return (succtotal * 1.0f / total);
		}
		return 0;
	}

	// Samples are one second apart and the newest is at the head, so head minus tail over the gaps
	// gives tasks per second. For example, samples 130, 120, 110 and 100 give 30 / 3 = 10, and a
	// single sample gives 0.
	public float getProcessSpeed() {
		if (countorqueue.isEmpty()) {// 监控尚未采样
			return 0;
		}
		long firstvalue = countorqueue.getFirst();
		long lastvalue = countorqueue.getLast();
		int time = countorqueue.size() - 1;
		if (time > 0) {
			return (firstvalue - lastvalue) * 1.0f / time;
		} else {
			return 0;
		}
	}
	
	// Lists standard and then custom properties, comma separated, each as name or as
	// name(type):description. The static map is filled at class load, so there is a trailing comma
	// to remove.
	public String getPropsInfo(boolean justname){
		StringBuilder sb = new StringBuilder();
		for(PropInfo key:requestmapping.keySet()){
			if(justname){
				sb.append(key.getName());
			}else{
				sb.append(key.getName()+"("+key.getType()+")"+":"+key.getDescribe());
			}
			sb.append(",");
		}
		for(PropInfo key:custommapping.keySet()){
			if(justname){
				sb.append(key.getName());
			}else{
				sb.append(key.getName()+"("+key.getType()+")"+":"+key.getDescribe());
			}
			
			sb.append(",");
		}
		
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
	
	public static String getStdPropsInfo(boolean justname){
		StringBuilder sb = new StringBuilder();
		for(PropInfo key:requestmapping.keySet()){
			if(justname){
				sb.append(key.getName());
			}else{
				sb.append(key.getName()+"("+key.getType()+")"+":"+key.getDescribe());
			}
			sb.append(",");
		}
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
		
	}
	
	// Returns the first standard property with that name, or null if there is none.
	public static PropInfo getStdPropInfo(String name){
		for(PropInfo key:requestmapping.keySet()){
			if(key.getName().equals(name)){
				return key;
			}
		}
		return null;
	}
	
	// Standard mappers are searched before custom ones, so a custom property that reuses a
	// standard name is never reached; an unknown name returns null.
	public Object getPropValue(int threadno,String propname){
		Iterator<Entry<PropInfo,Mapper>> i = requestmapping.entrySet().iterator();
		while(i.hasNext()){
			Entry<PropInfo,Mapper> entry = i.next();
			if(entry.getKey().getName().equals(propname)){
				return entry.getValue().mapping(this, threadno);
			}
		}
		i = custommapping.entrySet().iterator();
		while(i.hasNext()){
			Entry<PropInfo,Mapper> entry = i.next();
			if(entry.getKey().getName().equals(propname)){
				return entry.getValue().mapping(this, threadno);
			}
		}
		return null;
	}
	
	// Each call starts its own daemon Timer, which takes its first sample 5 s after creation and
	// then one per second.
	private void startMonitor() {
		
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Dropping the oldest sample before pushing keeps the deque at 30 samples, a
				// window of 29 seconds.
				if (countorqueue.size() >= 30) {
					countorqueue.pollLast();
				}
				countorqueue.push(getFinishTotal());
			}
		};
		Timer timer = new Timer(true);
		long delay = 5000;
		long intevalPeriod = 1 * 1000;
		timer.scheduleAtFixedRate(task, delay, intevalPeriod);
	}
}

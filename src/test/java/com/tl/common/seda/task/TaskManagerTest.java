/*
 * Drives TaskManager end to end through Service: events that end matching tasks, retries and fail
 * handlers, sleeping tasks, text admin commands over request and RMI stubs, lifecycle, and XML
 * configuration. Handlers run on executor threads and report by adding markers such as "a:1" or
 * "try:b" to the shared static seen queue, which the test thread polls with await. seen is never
 * cleared, so each test looks for markers the others do not produce.
 */
package com.tl.common.seda.task;

import static org.junit.Assert.*;

import com.tl.common.seda.handler.SleepOverHandler;
import com.tl.common.seda.handler.SourceHandler;
import com.tl.common.seda.handler.TaskHandler;
import com.tl.common.seda.handler.TaskInterceptor;
import com.tl.common.seda.handler.TaskResult;
import com.tl.common.seda.service.IRemoteServer;
import com.tl.common.seda.service.Service;
import com.tl.common.seda.test.TimeEventHandler;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class TaskManagerTest {
	/**
	 * Concurrent queue because executor threads append while the test thread reads; duplicates are
	 * kept so retries can be counted.
	 */
	static Queue<String> seen = new ConcurrentLinkedQueue<String>();

	/**
	 * Polls the condition every 50 ms and fails with "timed out" once about 15 s pass; an
	 * exception thrown by the condition ends the test.
	 */
	public static void await(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static Map<String, Object> task(long id) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		return map;
	}

	// 记录 容器名:id, 容器a的任务交给b
	public static class PassHandler extends TaskHandler {
		/**
		 * Records every task it sees; only container a forwards the same object to b, so a task
		 * sent to a yields a:id and then b:id.
		 */
		public void process(Task t, List<TaskResult> result) {
			String name = getTaskExecutor().getContainer().getName();
			seen.add(name + ":" + ((Map) t.getObj()).get("id"));
			if (name.equals("a"))
				result.add(new TaskResult("b", t.getObj()));
		}
		public TaskFailHandler getTaskFailHanlder() {
			return null;
		}
	}

	public static class FailHandler extends TaskHandler {
		/**
		 * Throws on every attempt after recording it, so the number of "try:" entries equals one
		 * plus the retries made; the fail handler then records the container it receives.
		 */
		public void process(Task t, List<TaskResult> result) throws Exception {
			seen.add("try:" + getTaskExecutor().getContainer().getName());
			throw new Exception("always fails");
		}
		public TaskFailHandler getTaskFailHanlder() {
			return new TaskFailHandler() {
				public void whenfail(Task t, TaskContainer c) {
					seen.add("fail:" + c.getName());
				}
			};
		}
	}

	// 第一次处理时休眠300ms; 醒来后obj为"go"的继续处理, 其余的结束
	public static class SleepHandler extends TaskHandler implements SleepOverHandler {
		public void process(Task t, List<TaskResult> result) {
			// The handler never sets the "sleep" property itself, so the else branch runs only
			// when the task comes back with it already set.
			if (t.getProperty("sleep") == null) {
				t.addProperty("begin", System.currentTimeMillis());
				getTaskExecutor().getContainer().sleep(t, 300, this);
			} else
				seen.add("again:" + t.getObj());
		}
		public Task whenSleepOver(Task t) {
			// For example begin 1000 and a wake-up at 1310 give 310, recorded as true; waking
			// before 300 ms would record false.
			long slept = System.currentTimeMillis() - (Long) t.getProperty("begin");
			seen.add("over:" + t.getObj() + ":" + (slept >= 300));
			return t.getObj().equals("go") ? t : null;
		}
		public TaskFailHandler getTaskFailHanlder() {
			return null;
		}
	}

	public static class IdleSource extends SourceHandler {
		/**
		 * The lifecycle test, which passes an empty parameter list, waits for "src:null", the
		 * string concatenation of a null map.
		 */
		public void process(Map<String, Object> param, List<TaskResult> result) throws Exception {
			seen.add("src:" + param);
			Thread.sleep(100);
		}
	}

	static long timers() {
		// Counts live threads named like java.util.Timer's default "Timer-" threads.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	static int count(String s) {
		int n = 0;
		for (String e : seen)
			if (e.equals(s))
				n++;
		return n;
	}

	/**
	 * Container a gets the requested retrytimes while b always gets 0, and chain "ab" links a to
	 * b; everything is started before the manager is returned so callers can send at once.
	 */
	static TaskManager manager(Service s, final String name, final Class<? extends TaskHandler> clazz, final int retrytimes) {
		TaskManager tm = s.createTaskManager(new Service.ICreator() {
			public void create(TaskManager tm, Map<String, Object> cfg) {
				tm.setName(name);
				tm.createContainer("a", 2, 2, 0, new LinkedBlockingQueue<Task>(), clazz, retrytimes);
				tm.createContainer("b", 2, 2, 0, new LinkedBlockingQueue<Task>(), clazz, 0);
				tm.createTaskChain("ab", "a,b");
			}
		});
		tm.startAll();
		return tm;
	}

	/**
	 * Expects time1 on chain ab to drop task 1 in both containers, time3 on b alone to let task 3
	 * through a but drop it at b, and task 2 to pass untouched.
	 */
	@Test(timeout = 30000)
	public void eventEndsMatchingTaskOnChainOrSingleContainer() throws Exception {
		TaskManager tm = manager(new Service(), "ev", PassHandler.class, 0);
		tm.trigger(new Event("time1", 0, 60000, 1, new TimeEventHandler()), "taskchain", "ab");
		tm.trigger(new Event("time3", 0, 60000, 3, new TimeEventHandler()), "0", "b");
		tm.sendto("a", task(1));
		tm.sendto("a", task(2));
		tm.sendto("a", task(3));
		await(() -> seen.contains("b:2"));
		await(() -> seen.contains("a:3"));
		// Absence cannot be awaited, so stragglers get half a second before the negative checks.
		Thread.sleep(500);
		assertFalse(seen.contains("a:1") || seen.contains("b:1"));
		assertFalse(seen.contains("b:3"));
	}

	/**
	 * Container a with retrytimes 2 tries the task 3 times, 1 plus 2 retries, then fails it once;
	 * b with 0 tries once. A failed task still counts in finishTotal, and with no successes the
	 * rate is 0.
	 */
	@Test(timeout = 30000)
	public void failingTaskIsRetriedRetrytimesThenFailHandled() throws Exception {
		final TaskManager tm = manager(new Service(), "retry", FailHandler.class, 2);
		tm.sendto("a", task(1));
		tm.sendto("b", task(1));
		await(() -> tm.getTaskContainer("a").getFinishTotal() == 1 && tm.getTaskContainer("b").getFinishTotal() == 1);
		assertEquals(3, count("try:a"));
		assertEquals(1, count("fail:a"));
		assertEquals(1, count("try:b"));
		assertEquals(1, count("fail:b"));
		assertEquals(0f, tm.getTaskContainer("a").getSunccessRate(), 0f);
		// 后置拦截器出错的任务同样重试, 然后计为完成
		final TaskManager post = manager(new Service(), "post", PassHandler.class, 1);
		post.getTaskContainer("a").addInterceptor(new TaskInterceptor("boom", null) {
			public Task process(Task t, List<TaskResult> r, Object p) {
				throw new IllegalStateException("post");
			}
		}, 2);
		post.sendto("a", task(7));
		await(() -> post.getTaskContainer("a").getFinishTotal() == 1);
		// retrytimes 1 gives two handler runs, so a:7 is recorded twice.
		assertEquals(2, count("a:7"));
	}

	/**
	 * Both tasks sleep 300 ms on their first pass; only "go" is returned by whenSleepOver and
	 * processed again, and each wake-up must report at least 300 ms elapsed.
	 */
	@Test(timeout = 30000)
	public void sleepingTaskComesBackAfterItsTime() throws Exception {
		TaskManager tm = manager(new Service(), "sleep", SleepHandler.class, 0);
		tm.sendto("a", "go");
		tm.sendto("a", "end");
		await(() -> seen.contains("again:go") && seen.contains("over:end:true"));
		assertTrue(seen.contains("over:go:true"));
		assertFalse(seen.contains("over:go:false") || seen.contains("over:end:false"));
		Thread.sleep(300);
		assertFalse(seen.contains("again:end"));
	}

	/**
	 * Commands go through request(manager, containers, executor, command) and come back as plain
	 * strings, errors included, rather than exceptions.
	 */
	@Test(timeout = 60000)
	public void remoteCommands() throws Exception {
		final Service s = new Service();
		TaskManager tm = manager(s, "adm", PassHandler.class, 0);
		assertEquals("error:TaskManager(x)不存在", s.request("x", "a", "", "get:state"));
		assertTrue(s.request("adm", "", "", "listprop").endsWith(",all:所有属性"));
		assertTrue(s.request("adm", "a", "", "listprop").startsWith("state(container):状态,"));
		assertTrue(s.request("adm", "", "", "get:all").contains("\nb,2,running,"));
		// Status codes: 0 success, 1 empty container name, 2 unknown container or executor.
		assertEquals("1:containername为空", s.request("adm", "", "", "stoprun"));
		assertEquals("2:指定container不存在", s.request("adm", "zz", "", "startrun"));
		assertEquals("2:指定container不存在", s.request("adm", "zz", "", "restart"));
		assertEquals("2:指定executor不存在", s.request("adm", "a", "9", "restart"));
		assertEquals("0", s.request("adm", "a", "", "stoprun"));
		// A comma list of containers gives one row each after the header, and the reply ends in
		// blank lines.
		assertEquals("TaskContainer,state\na,stop\nb,running\n\n\n", s.request("adm", "a,b", "", "get:state"));
		// Restarts finish asynchronously, so each one is awaited until both executors of a report
		// running.
		Callable<Boolean> running = () -> s.request("adm", "a", "", "get:estate").equals("TaskContainer,TaskExecutor,estate\na,1,running\na,2,running\n");
		assertEquals("0", s.request("adm", "a", "", "startrun"));
		await(running);
		assertEquals("0", s.request("adm", "a", "", "restart"));
		await(running);
		assertEquals("0", s.request("adm", "a", "2", "restart"));
		await(running);
		tm.sendto("a", task(200));
		await(() -> seen.contains("b:200"));
		Thread.sleep(3000);// 处理一个任务后空闲, 空闲的轮次不计入处理次数
		// Rows 1 and 2 are a's two executors and column 2 their process counts, which must total
		// exactly 1.
		String[] rows = s.request("adm", "a", "", "get:processtimes").split("\n");
		assertEquals(1, Long.parseLong(rows[1].split(",")[2]) + Long.parseLong(rows[2].split(",")[2]));
		s.stopAll();
		assertEquals("TaskContainer,state\na,stop\nb,stop\n\n\n", s.request("adm", "a,b", "", "get:state"));
		IRemoteServer near = (IRemoteServer) UnicastRemoteObject.toStub(s);
		assertEquals("TaskContainer,state\na,stop\n\n\n", near.request("adm", "a", "", "get:state"));
		// 经本机网络地址发来的远程调用被拒绝
		InetAddress lan = null;
		// Keeps the last non-loopback IPv4 address found; without one the rejection check is
		// skipped.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(ni.getInetAddresses()))
				if (!a.isLoopbackAddress() && a instanceof Inet4Address)
					lan = a;
		if (lan != null) {
			// The hostname property is set only while the second Service and its stub are made, so
			// that stub dials the LAN address.
			System.setProperty("java.rmi.server.hostname", lan.getHostAddress());
			IRemoteServer far = (IRemoteServer) UnicastRemoteObject.toStub(new Service());
			System.clearProperty("java.rmi.server.hostname");
			assertEquals("error:只接受本机的请求", far.request("adm", "a", "", "get:state"));
		}
	}

	/**
	 * Stopping and restarting a must not leave extra Timer threads, a source container with no
	 * parameters still runs its handler, and an executor stopped before its thread starts must
	 * exit within 5 s.
	 */
	@Test(timeout = 60000)
	public void lifecycleInCallersProcess() throws Exception {
		TaskManager tm = manager(new Service(), "life", PassHandler.class, 0);
		long before = timers();
		assertTrue(tm.stop("a") && tm.start("a"));
		await(() -> timers() <= before);// 停下的执行线程不再留下计时线程
		tm.createSourceContainer("s", 2, IdleSource.class, new ArrayList<Map<String, Object>>());
		assertTrue(tm.start("s"));
		await(() -> seen.contains("src:null"));
		assertTrue(tm.stop("s"));
		// 开始运行前就被停止的执行线程, 运行后立即结束
		TaskExecutor te = new TaskExecutor(new PassHandler(), new LinkedBlockingQueue<Task>(), tm.getTaskContainer("a"));
		te.stop();
		Thread t = new Thread(te);
		t.start();
		t.join(5000);
		assertFalse(t.isAlive());
	}

	@Test(timeout = 30000)
	public void xmlBuildsManagerWithContainersAndChain() throws Exception {
		File f = File.createTempFile("seda", ".xml");
		f.deleteOnExit();
		String h = PassHandler.class.getName();
		Files.write(f.toPath(), ("<taskmanager>"
				+ "<container name=\"a\" corepoolsize=\"1\" maxpoolsize=\"1\" keeptime=\"0\" retrytimes=\"0\" class=\"" + h + "\"/>"
				+ "<container name=\"b\" corepoolsize=\"1\" maxpoolsize=\"1\" keeptime=\"0\" queuesize=\"10\" retrytimes=\"0\" class=\"" + h + "\"/>"
				+ "<chain name=\"ab\" containers=\"a,b\"/></taskmanager>").getBytes("UTF-8"));
		TaskManager tm = new Service().createTaskManager(f.getPath());
		// The XML root has no name attribute, and the manager comes out as "default".
		assertEquals("default", tm.getName());
		tm.startAll();
		tm.sendto("a", task(100));
		await(() -> seen.contains("b:100"));
		// queuesize 10 bounds b's queue; full remaining capacity after b:100 means the queue is
		// empty again.
		assertEquals(10, tm.getTaskContainer("b").getQueue().remainingCapacity());
		// Triggering on chain ab installs an interceptor named "event-interceptor-queue" on b.
		tm.trigger(new Event("time", 0, 1, 0, new TimeEventHandler()), "taskchain", "ab");
		assertNotNull(tm.getTaskContainer("b").getInterceptor("event-interceptor-queue"));
	}
}

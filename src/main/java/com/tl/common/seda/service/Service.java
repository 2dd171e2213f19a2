/*
 * Builds named TaskManagers from XML files or ICreator classes, keeps them in tmmap, starts, stops
 * or clears them together, and answers text commands over RMI. The three building constructors
 * split their value on commas and feed each entry to createTaskManager, which runs a creator
 * against a fresh TaskManager and registers it by name. The XML route wraps itself as an ICreator,
 * so both routes share that step. beanmap and cfgmap are set before any manager is built, because
 * creators receive cfgmap and createHandlerBean injects from beanmap. request resolves a manager,
 * then a container, and replies with codes 0, 1:, 2: or 3:.
 */
package com.tl.common.seda.service;

import com.tl.common.seda.handler.SourceHandler;
import com.tl.common.seda.handler.TaskHandler;
import com.tl.common.seda.task.AutoMatch;
import com.tl.common.seda.task.PropInfo;
import com.tl.common.seda.task.Task;
import com.tl.common.seda.task.TaskContainer;
import com.tl.common.seda.task.TaskExecutor;
import com.tl.common.seda.task.TaskManager;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.AlreadyBoundException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Extending UnicastRemoteObject exports the object when it is constructed, which is why every
 * constructor declares RemoteException.
 */
public class Service extends UnicastRemoteObject implements IRemoteServer {

	private static final long serialVersionUID = 1L;
	/**
	 * Source of values for AutoMatch fields in createHandlerBean; it stays null with the first
	 * building constructor, so handlers built then get no injection.
	 */
	private Map<String, Object> beanmap;
	/**
	 * Passed to each ICreator.create as contextbean; null with the first building constructor.
	 */
	private Map<String, Object> cfgmap;
	
	public Service()throws RemoteException{
		
	}
	
	//通过xml配置文件进行TaskManager等结构的构建
	public Service(String createtype,String value,boolean autostart,boolean remoteflag)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException,
			RemoteException {
		// With createtype xml each entry is a config file path; any other createtype treats it as
		// an ICreator class name, loaded by reflection and needing a no-arg constructor. E.g.
		// a.xml,b.xml builds two managers.
		String[] values = value.split(",");
		for(int i=0;i<values.length;i++){
			if(createtype.equals("xml"))
				this.createTaskManager(values[i]);
			else{
				Class<ICreator> clazz = (Class<ICreator>) Class.forName(values[i]);
				ICreator creator = clazz.newInstance();
				createTaskManager(creator);
			}
		}	
		if(autostart)
			startAll();
		// RMI binding comes last, so remote callers only reach managers that are already built.
		if(remoteflag)
			startRmiServer();
	}
	
	//通过Creator机制进行TaskContainer等结构的构建
	public Service(String createtype,String value,Map<String, Object> beanmap,Map<String, Object> cfgmap,boolean remoteflag)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException,
			RemoteException {
		this.beanmap = beanmap;
		this.cfgmap = cfgmap;
		
		String[] values = value.split(",");
		for(int i=0;i<values.length;i++){
			if(createtype.equals("xml"))
				this.createTaskManager(values[i]);
			else{
				Class<ICreator> clazz = (Class<ICreator>) Class.forName(values[i]);
				ICreator creator = clazz.newInstance();
				createTaskManager(creator);
			}
		}	
		// This variant always starts the managers, since it has no autostart flag.
		startAll();
		if(remoteflag)
			startRmiServer();
	}
	
	public Service(String createtype,String value,Map<String, Object> beanmap,Map<String, Object> cfgmap,boolean autostart,boolean remoteflag)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException,
			RemoteException {
		this.beanmap = beanmap;
		this.cfgmap = cfgmap;
		String[] values = value.split(",");
		for(int i=0;i<values.length;i++){
			if(createtype.equals("xml"))
				this.createTaskManager(values[i]);
			else{
				Class<ICreator> clazz = (Class<ICreator>) Class.forName(values[i]);
				ICreator creator = clazz.newInstance();
				createTaskManager(creator);
			}
		}	
		if(autostart)
			startAll();
		if(remoteflag)
			startRmiServer();
	}
	
	//创建任务管理器
	private Map<String, TaskManager> tmmap = new HashMap<String, TaskManager>();
	
	//xml格式: <taskmanager name=""> 下的 source、container、chain 元素, 属性同对应create方法的参数
	public TaskManager createTaskManager(final String xmlcfg){
		// The XML parse runs as an ICreator inside createTaskManager, against the new manager; its
		// contextbean argument is not read.
		return createTaskManager(new ICreator() {
			@Override
			public void create(TaskManager tm, Map<String, Object> contextbean) {
				try {
					Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlcfg)).getDocumentElement();
					// A missing or empty name attribute leaves the name unset, so
					// createTaskManager falls back to default.
					if(!root.getAttribute("name").equals(""))
						tm.setName(root.getAttribute("name"));
					NodeList nodes = root.getChildNodes();
					for(int i=0;i<nodes.getLength();i++){
						// Skips text and comment nodes between elements; tags other than source,
						// container and chain are ignored, and elements are handled in document
						// order.
						if(!(nodes.item(i) instanceof Element))continue;
						Element e = (Element)nodes.item(i);
						String name = e.getAttribute("name");
						if(e.getTagName().equals("source")){
							// DOM returns an empty string for an absent attribute, so a missing
							// numeric attribute fails parseInt and ends in the
							// IllegalArgumentException below.
							tm.createSourceContainer(name, Integer.parseInt(e.getAttribute("poolsize")),
									Class.forName(e.getAttribute("class")).asSubclass(SourceHandler.class), null);
						}else if(e.getTagName().equals("container")){
							// An empty queuesize gives an unbounded queue; queuesize 100 gives a
							// queue holding at most 100 tasks.
							String qsize = e.getAttribute("queuesize");//不指定则不限大小
							tm.createContainer(name, Integer.parseInt(e.getAttribute("corepoolsize")), Integer.parseInt(e.getAttribute("maxpoolsize")),
									Long.parseLong(e.getAttribute("keeptime")), qsize.equals("")?new LinkedBlockingQueue<Task>():new LinkedBlockingQueue<Task>(Integer.parseInt(qsize)),
									Class.forName(e.getAttribute("class")).asSubclass(TaskHandler.class), Integer.parseInt(e.getAttribute("retrytimes")));
						}else if(e.getTagName().equals("chain")){
							tm.createTaskChain(name, e.getAttribute("containers"));
						}
					}
				} catch (Exception e) {
					// Any parse, class-loading or number error aborts this manager and puts the
					// file path in the message.
					throw new IllegalArgumentException("xml配置文件构建失败:"+xmlcfg, e);
				}
			}
		});
	}
	
	public TaskManager createTaskManager(ICreator creator){
		TaskManager tm = new TaskManager();
		tm.setService(this);
		// The creator names and fills the manager and receives cfgmap, which may be null.
		creator.create(tm,cfgmap);//通过用户自定义的方式进行加工
		if(tm.getName()==null)
			tm.setName("default");
		// Keyed by name, so a second manager with the same name replaces the first; tmmap's
		// initializer runs before the constructor bodies, so it is ready although declared below
		// them.
		this.tmmap.put(tm.getName(), tm);
		return tm;
	}
	
	//开启任务管理器
	public void start(String name){
		// An unknown name is ignored.
		TaskManager tm = tmmap.get(name);
		if(tm!=null)
			tm.startAll();
	}
	
	public void startAll(){
		Set<Map.Entry<String, TaskManager>> entryset = tmmap.entrySet();
		for(Map.Entry<String, TaskManager> entry: entryset){
			TaskManager tm = entry.getValue();
			if(tm!=null)
				tm.startAll();
		}
	}
	
	/**
	 * Like startAll, stopAll and clearAll walk every registered manager and skip null entries.
	 */
	public void stopAll(){
		Set<Map.Entry<String, TaskManager>> entryset = tmmap.entrySet();
		for(Map.Entry<String, TaskManager> entry: entryset){
			TaskManager tm = entry.getValue();
			if(tm!=null)
				tm.stopAll();
		}
	}
	
	public void clearAll(){
		Set<Map.Entry<String, TaskManager>> entryset = tmmap.entrySet();
		for(Map.Entry<String, TaskManager> entry: entryset){
			TaskManager tm = entry.getValue();
			if(tm!=null)
				tm.clearAll();
		}
		
	}
	
	//注入bean的方式进行handlerbean的创建，目前支持Map方式
	public Object createHandlerBean(Class clazz) throws InstantiationException, IllegalAccessException{
		// Needs an accessible no-arg constructor; getDeclaredFields covers only fields declared on
		// clazz itself, not inherited ones.
		Object obj = clazz.newInstance();
    	if(beanmap == null)
    		return obj;
    	Field[] fields = obj.getClass().getDeclaredFields();
    	for(Field field: fields){
    		if (field.isAnnotationPresent(AutoMatch.class)) {// 判断成员变量是否是AutoMatch注解的
    			for (Annotation anno : field.getDeclaredAnnotations()) {// 注解的类型
        			if (anno.annotationType().equals(AutoMatch.class)) {
        				AutoMatch am = (AutoMatch) anno;	
        				// An empty AutoMatch name falls back to the field name, e.g. a field dao
        				// looks up beanmap key dao.
        				String name = am.name().equals("")? field.getName():am.name();
        				if(beanmap.containsKey(name)){
        					// Missing keys and values of a type the field cannot hold are skipped
        					// without notice; reflective set errors are only printed.
        					if(field.getType().isInstance(beanmap.get(name))){
        						if (!field.isAccessible())
									field.setAccessible(true);
								try {
									field.set(obj, beanmap.get(name));
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								}
        					}
        				}
        			}
    			}
    		}
    	}
		return obj;
	}
	
	/**
	 * Fills a new TaskManager; contextbean is the Service's cfgmap.
	 */
	public interface ICreator{
		public void create(TaskManager tm,Map<String, Object> contextbean);
	}
	
	@Override
	public String request(String managername,String containername,String executorname,String cmd){
		try {//远程调用只接受本机发起的
			// Only loopback clients are served; getClientHost throws ServerNotActiveException
			// outside an RMI call, so direct in-process calls pass.
			if(!InetAddress.getByName(getClientHost()).isLoopbackAddress())
				return "error:只接受本机的请求";
		} catch (ServerNotActiveException e) {//本进程内的直接调用
		} catch (UnknownHostException e) {
			return "error:只接受本机的请求";
		}
		if(tmmap.containsKey(managername)==false)
			return "error:TaskManager("+managername+")不存在";
		TaskManager tm = tmmap.get(managername);
		
		// Commands are matched by prefix in this order, and a command matching none returns null.
		if(cmd.startsWith("listprop")){//list有哪些属性可操作
			// With no container, returns the standard property descriptions plus the all keyword;
			// otherwise that container's own list.
			if(containername==null || containername.equals("")){//列出bean属性
				String result = TaskContainer.getStdPropsInfo(false);
				result+=",all:所有属性";
				return result;
			}
			else{
				TaskContainer tc = tm.getTaskContainer(containername);
				if(tc==null)
					return "2:指定container不存在";
				return tc.getPropsInfo(false);
			}
		}
		else if(cmd.startsWith("get")){
			// Expects get:<names>; get: alone splits to one element because trailing empty strings
			// are dropped, so it returns code 1.
			if(cmd.split(":").length<2)
				return "1:属性名为空";
			String propname = cmd.split(":")[1];
			List<TaskContainer> tclist = null;
			// Empty or all targets every container; otherwise a comma list where empty names are
			// skipped and entries that resolve to null are skipped when writing.
			if(containername==null || containername.equals("") || containername.equals("all")){
				tclist = tm.getTaskContainerList();
			}
			else{
				tclist = new ArrayList<TaskContainer>();
				String[] cnames = containername.split(",");
				for(int i=0;i<cnames.length;i++){
					if(cnames[i]==null || cnames[i].equals(""))continue;
					tclist.add(tm.getTaskContainer(cnames[i]));
				}
			}
			List<String> containerprops = new ArrayList<String>();
			List<String> executorprops = new ArrayList<String>();
			if(propname.equals("all")){
				// all expands to the comma list from getStdPropsInfo(true).
				propname = TaskContainer.getStdPropsInfo(true);
			}
			String[] propnames = propname.split(",");
			for(int i=0;i<propnames.length;i++){
				PropInfo pinfo =TaskContainer.getStdPropInfo(propnames[i]);
				// Names whose PropInfo type is taskexcutor are read per executor; all others,
				// unknown names included, are read once per container.
				if(pinfo!=null && pinfo.getType().equals("taskexcutor")==true)
					executorprops.add(propnames[i]);
				else
					containerprops.add(propnames[i]);
			}
			// Output is comma-separated text: a header row, one row per container, then two blank
			// lines, with deleteCharAt dropping each row's trailing comma. E.g. get:a,b on
			// containers x and y gives TaskContainer,a,b then x,va,vb and y,va,vb.
			StringBuilder result = new StringBuilder();
			if(containerprops.size()>0){
				result.append("TaskContainer,");
				for(String s : containerprops){
					result.append(s+",");
				}
				result.deleteCharAt(result.length()-1);
				result.append("\n");
				for(TaskContainer tc : tclist){
					if(tc==null)continue;
					result.append(tc.getName()+",");
					for(String s : containerprops){
						// Index 0 asks for the container-level value.
						result.append(tc.getPropValue(0, s)+",");
					}
					result.deleteCharAt(result.length()-1);
					result.append("\n");
				}
				result.append("\n");
				result.append("\n");
			}
			if(executorprops.size()>0){
				result.append("TaskContainer,");
				result.append("TaskExecutor,");
				for(String s : executorprops){
					result.append(s+",");
				}
				result.deleteCharAt(result.length()-1);
				result.append("\n");
				for(TaskContainer tc : tclist){
					if(tc==null)continue;
					List<TaskExecutor> exelist = tc.getTaskExecutorList();
					for(int i=0;i<exelist.size();i++){
						result.append(tc.getName()+",");
						// Executor rows carry a 1-based index and getPropValue takes the same
						// index, so the first executor of x is row x,1.
						result.append((i+1)+",");
						for(String s : executorprops){
							result.append(tc.getPropValue(i+1, s)+",");
						}
						result.deleteCharAt(result.length()-1);
						result.append("\n");
					}
				}
			}
			
			return result.toString();
		}
		else if(cmd.startsWith("stoprun")){
			// stoprun and startrun act on one container and return 0 on success, 1 for a missing
			// name and 2 for an unknown container.
			if(containername==null || containername.equals(""))
				return "1:containername为空";
			TaskContainer tc = tm.getTaskContainer(containername);
			if(tc!=null){
				tc.stopRun();
				return "0";
			}
			else
				return "2:指定container不存在";
		}
		else if(cmd.startsWith("startrun")){
			if(containername==null || containername.equals(""))
				return "1:containername为空";
			TaskContainer tc = tm.getTaskContainer(containername);
			if(tc!=null){
				tc.startRun();
				return "0";
			}
			else
				return "2:指定container不存在";
		}
		else if(cmd.startsWith("restart")){
			if(containername==null || containername.equals(""))
				return "1:containername为空";
			TaskContainer tc = tm.getTaskContainer(containername);
			if(tc==null)
				return "2:指定container不存在";
			// Without an executor name the whole container is stopped and then run again.
			if(executorname==null || executorname.equals("")){
				tc.stopRun();
				tc.startRun();
				return "0";
			}
			else{
				// The executor name must be an integer index, and a non-numeric one throws
				// NumberFormatException out of request. The executor is stopped, then started as
				// container_index, e.g. parse and 2 give parse_2; a start error returns 3 with its
				// message.
				TaskExecutor te = tc.getTaskExecutor(Integer.parseInt(executorname));
				if(te!=null){
					te.stop();
					try {
						tc.start(containername+"_"+executorname);
					} catch (Exception e) {
						return "3:"+e.getMessage();
					}
					return "0";
				}
				else
					return "2:指定executor不存在";
			}
		}
		return null;
	}
	
	//命令行启动: Service class|xml ICreator类名或xml文件(逗号分隔)
	public static void main(String[] args) throws Exception{
		// args[0] is the createtype and args[1] the comma list; managers start and the RMI server
		// is bound.
		new Service(args[0], args[1], true, true);
	}
	
	public void startRmiServer(){
		// Creates a registry in this process on port 20000 and binds this object as sdea-server on
		// localhost; failures are printed and not rethrown, so local use still works.
		String bindport = "20000";

		try {
			
	        LocateRegistry.createRegistry(Integer.parseInt(bindport));
			String rmiurl = "rmi://localhost:" + bindport
					+ "/sdea-server";
			Naming.bind(rmiurl, this);
			System.out.println("服务启动成功。");
			System.out.println("当前服务URL：" + rmiurl);
		} catch (RemoteException e) {
			System.out.println("创建远程对象失败！");
			e.printStackTrace();
		} catch (AlreadyBoundException e) {
			System.out.println("重复绑定对象！");
			e.printStackTrace();
		} catch (MalformedURLException e) {
			System.out.println("URL异常！");
			e.printStackTrace();
		}
	}
}

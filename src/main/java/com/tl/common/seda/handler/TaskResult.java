/*
 * Carries one handler output: the container it is sent to, the value, and whether a List value
 * goes out as a batch, which stays false unless the three-argument constructor sets it.
 */
package com.tl.common.seda.handler;

/**
 * 任务处理结果：flag为目标容器名称，batchflag为true且result为List时按批量发送
 */
public class TaskResult {
	private String flag;
	private Object result;
	private boolean batchflag = false;

	public TaskResult(String flag, Object result) {
		this.flag = flag;
		this.result = result;
	}

	public TaskResult(String flag, Object result, boolean batchflag) {
		this(flag, result);
		this.batchflag = batchflag;
	}

	public String getFlag() {
		return flag;
	}

	public Object getResult() {
		return result;
	}

	public boolean isBatchflag() {
		return batchflag;
	}
}

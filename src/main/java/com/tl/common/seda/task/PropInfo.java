/*
 * Immutable description of one queryable property: its name, the kind of object it belongs to, and
 * display text, all set once in the constructor.
 */
package com.tl.common.seda.task;

/**
 * 可查询属性的描述，type为container或taskexcutor
 */
public class PropInfo {
	private String name;
	private String type;
	private String describe;

	public PropInfo(String name, String type, String describe) {
		this.name = name;
		this.type = type;
		this.describe = describe;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDescribe() {
		return describe;
	}
}

/*
 * Plain serializable bean with a node's id, its parent's id and a display name, all strings, and
 * accessors only.
 */
package kd.tmc.fpm.common.result;

import java.io.Serializable;

/**
 * 树数据选择器选中的节点
 */
public class TreeDataSelectedNode implements Serializable {

	private String id;

	private String parentId;

	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

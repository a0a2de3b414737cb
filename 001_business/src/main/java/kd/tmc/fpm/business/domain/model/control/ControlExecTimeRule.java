/*
 * Serializable description of a rule bound to a business bill within an app, with an enable switch
 * and the list of operations bound to it.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

public class ControlExecTimeRule implements Serializable {

	private static final long serialVersionUID = -2476550407265583275L;
	private String app = null;
	private Long id = null;
	private String opBizRule = null;
	private String bindBizBill = null;
	/**
	 * A primitive, so a rule is disabled until setEnable(true) is called.
	 */
	private boolean enable;
	/**
	 * Package-private rather than private, so same-package code can reach it without the
	 * accessors; it stays null until set.
	 */
	List<BizRuleBindOperation> bizRuleBindOperations = null;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getOpBizRule() {
		return opBizRule;
	}

	public void setOpBizRule(String opBizRule) {
		this.opBizRule = opBizRule;
	}

	public String getBindBizBill() {
		return bindBizBill;
	}

	public void setBindBizBill(String bindBizBill) {
		this.bindBizBill = bindBizBill;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public List<BizRuleBindOperation> getBizRuleBindOperations() {
		return bizRuleBindOperations;
	}

	public void setBizRuleBindOperations(List<BizRuleBindOperation> bizRuleBindOperations) {
		this.bizRuleBindOperations = bizRuleBindOperations;
	}

}

/*
 * Serializable log line for one source bill or bill entry. It holds the bill's number and IDs, a
 * text of execution detail and a result flag, all set and read only through plain accessors.
 */
package kd.tmc.fpm.business.domain.model.smartcollect;

import java.io.Serializable;

public class CollectLogDetail implements Serializable {
	private Long id;
	private String sourceBillNumber;
	private Long sourceBillId;
	private Long sourceBillEntryId;
	private String execDetail;
	/**
	 * This is a boxed Boolean, so it has three states: true, false, or null when no result was
	 * set. Check for null before unboxing it.
	 */
	private Boolean executeResult;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSourceBillNumber() {
		return sourceBillNumber;
	}

	public void setSourceBillNumber(String sourceBillNumber) {
		this.sourceBillNumber = sourceBillNumber;
	}

	public Long getSourceBillId() {
		return sourceBillId;
	}

	public void setSourceBillId(Long sourceBillId) {
		this.sourceBillId = sourceBillId;
	}

	public Long getSourceBillEntryId() {
		return sourceBillEntryId;
	}

	public void setSourceBillEntryId(Long sourceBillEntryId) {
		this.sourceBillEntryId = sourceBillEntryId;
	}

	public String getExecDetail() {
		return execDetail;
	}

	public void setExecDetail(String execDetail) {
		this.execDetail = execDetail;
	}

	public Boolean getExecuteResult() {
		return executeResult;
	}

	public void setExecuteResult(Boolean executeResult) {
		this.executeResult = executeResult;
	}
}

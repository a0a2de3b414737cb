/*
 * Serializable bean for the header of a smart collection log (id, bill number, creation time);
 * only the id can be read back.
 */
package kd.tmc.fpm.business.domain.model.smartcollect;

import java.io.Serializable;
import java.util.Date;

/**
 * 智能采集日志（单据头：id、单据编号、创建时间）
 */
public class CollectLog implements Serializable {
	private Long id;
	private String billNo;
	private Date createTime;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}

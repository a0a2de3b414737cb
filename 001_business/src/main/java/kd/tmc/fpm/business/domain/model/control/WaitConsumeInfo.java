/*
 * Records, under its own id, one execution record that is waiting to be consumed while data is
 * summarized.
 */
package kd.tmc.fpm.business.domain.model.control;

import kd.bos.db.DB;

/**
 * Description: 待消耗执行数据 汇总时，记录等待消耗的执行记录
 *
 */
public class WaitConsumeInfo {

    private Long id;

    /**
     * 待消耗的执行数据id
     */
    private Long waitConsumeRecordId;

    /**
     * Leaves both ids null, to be filled through the setters.
     */
    public WaitConsumeInfo() {
    }

    public WaitConsumeInfo(Long waitConsumeRecordId) {
        this.waitConsumeRecordId = waitConsumeRecordId;
        // Draws a fresh global long id from the platform DB, so each instance built this way gets
        // its own key.
        this.id = DB.genGlobalLongId();
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getWaitConsumeRecordId() {
        return this.waitConsumeRecordId;
    }

    public void setWaitConsumeRecordId(Long waitConsumeRecordId) {
        this.waitConsumeRecordId = waitConsumeRecordId;
    }
}

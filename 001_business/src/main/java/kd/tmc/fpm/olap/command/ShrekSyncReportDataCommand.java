/*
 * Names the fund plan system whose pending sync logs ShrekExecutor sends as report data.
 */
package kd.tmc.fpm.olap.command;

/**
 * 编制数据同步命令：同步体系下所有待同步日志对应的编制数据
 */
public class ShrekSyncReportDataCommand {
    private Long systemId;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }
}

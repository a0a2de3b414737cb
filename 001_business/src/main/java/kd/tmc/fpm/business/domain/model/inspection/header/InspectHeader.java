/*
 * Extends the shared header with how an inspection run is executed and a flag for also inspecting
 * the control trace.
 */
package kd.tmc.fpm.business.domain.model.inspection.header;

import kd.tmc.fpm.business.domain.enums.InspectionExecType;

/**
 * <pre>
 *     Description: 稽查头信息
 * </pre>
 **/
public class InspectHeader extends BaseHeader {

    /**
     * 执行方式
     */
    public InspectionExecType execType;

    /**
     * 是否管控过程稽查
     */
    private boolean controlTraceInspect;

    public InspectionExecType getExecType() {
        return execType;
    }

    public void setExecType(InspectionExecType execType) {
        this.execType = execType;
    }

    /**
     * The flag is a primitive boolean, so it reads false until setControlTraceInspect(true) is
     * called.
     */
    public boolean isControlTraceInspect() {
        return controlTraceInspect;
    }

    public void setControlTraceInspect(boolean controlTraceInspect) {
        this.controlTraceInspect = controlTraceInspect;
    }
}

/*
 * Names the two header fields of an organisation report type: its report cycle and its report
 * version.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class OrgReportTypeProp extends TmcBaseDataProp {

    /**
     * 汇报周期
     */
    public static final String HEAD_ORGREPORTCYCLE = "orgreportcycle";

    /**
     * 汇报版本
     */
    public static final String HEAD_ORGREPORTTYPE = "orgreporttype";
}

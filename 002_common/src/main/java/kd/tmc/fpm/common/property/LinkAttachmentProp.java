/*
 * Names the header fields and the save and cancel operation keys of a bill that links an
 * attachment to an analysis report through its linkreportid field.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

public class LinkAttachmentProp extends TmcBillDataProp {

    // 编号
    public static final String HEAD_NUMBER = "number";

    // 名称
    public static final String HEAD_NAME = "name";

    // 分析报告id
    public static final String HEAD_LINKREPORTID = "linkreportid";

    // 保存
    public static final String OP_SAVE = "save";

    // 取消
    public static final String OP_CANCLE = "cancle";

}

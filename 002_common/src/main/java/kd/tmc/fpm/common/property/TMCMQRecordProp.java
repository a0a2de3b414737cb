/*
 * Field-key strings layered on TmcBillDataProp. These fields are static but not final, and msginfo
 * and errormsg each have a matching key with a _tag suffix.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

public class TMCMQRecordProp extends TmcBillDataProp {

    public static String HEAD_BUSINESSTYPE = "businesstype";
    //消息状态
    public static String HEAD_MSGSTATUS = "msgstatus";
    //消息内容
    public static String HEAD_MSGINFO = "msginfo";
    public static String HEAD_MSGINFO_TAG = "msginfo_tag";
    //错误信息
    public static String HEAD_ERRORMSG = "errormsg";
    public static String HEAD_ERRORMSG_TAG = "errormsg_tag";
    //业务状态
    public static String HEAD_BUSINESSSTATUS = "businessstatus";
    //消息主题
    public static String HEAD_TOPICNAME = "topicname";
}

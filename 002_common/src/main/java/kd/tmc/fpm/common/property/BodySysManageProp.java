/*
 * Holds the key strings for the body system management form. They cover the operations for report
 * types, summary reports and manager rows, and the header fields for currency, rate type and
 * management scope. They also cover two entries: one for report-type settings and one for
 * managers.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
 * @description：体系管理属性
 */
public class BodySysManageProp extends TmcBaseDataProp {
	/**
	 * Operation codes: enabling, disabling and deleting report types, opening and closing summary
	 * reports, and deleting rows from each entry.
	 */
	public static final String OP_KEY_REREPORTTYPEENABLE = "rereporttypeenable";
	public static final String OP_KEY_REREPORTTYPEDISABLE = "rereporttypedisable";
	public static final String OP_KEY_REREPORTTYPDELETE = "rereporttypedelete";
	public static final String OP_KEY_REREPORTTYPDELETEENTRY = "deleteentry";
	public static final String OP_KEY_ISSUMREPORTOPEN = "issumreportopen";
	public static final String OP_KEY_ISSUMREPORTCLOSE = "issumreportclose";
	public static final String OP_KEY_MANAGERDELETE = "deleteentry2";

	/**
	 * Header fields for currency, rate type, the creator, user-group and user management flags,
	 * sync status and data key, and org control.
	 */
	public static final String HEAD_CURRENCY = "currency";
	public static final String HEAD_RATETYPE = "ratetype";
	public static final String HEAD_CREATORMANAGE = "creatormanage";
	public static final String HEAD_USERGROUPMANAGE = "usergroupmanage";
	public static final String HEAD_USERMANAGE = "usermanage";
	public static final String HEAD_SHREK_SYNC_STATUS = "shreksyncstatus";
	public static final String HEAD_SHREK_SYNC_DATA_KEY = "shrekdatakey";
	public static final String	HEAD_ORG_CONTROL = "orgcontrol";


	/**
	 * Report-type entry rows hold status, summary flag, modify flag, roll flag with roll number,
	 * and the contain-detail flag. Manager entry rows hold the manager type and manager.
	 */
	public static final String ENTRY_NAME_APPLYREREPORT = "applyrereportentry";
	public static final String ENTRY_NAME_MANAGE = "manageentry";
	public static final String ENTRY_RERPORTTYPE= "rerporttype";
	public static final String ENTRY_REREPORTTYPESTATUS= "rereporttypestatus";
	public static final String ENTRY_ISSUMREPORT= "issumreport";
	public static final String ENTRY_ISMODIFY= "ismodify";
	public static final String ENTRY_ISROLL= "isroll";
	public static final String ENTRY_ROLLNUMBER= "rollnumber";
	public static final String ENTRY_ISCONTAINDETAIL= "iscontaindetail";
	public static final String ENTRY_MANAGERTYPE = "managertype";
	public static final String ENTRY_MANAGER = "manager";
	/**
	 * Operation that syncs the body system, paired with the member sync operation in
	 * BaseDimMemberProp.
	 */
	public static final String OP_SYNC_SYS = "syncsys_mdd";
}

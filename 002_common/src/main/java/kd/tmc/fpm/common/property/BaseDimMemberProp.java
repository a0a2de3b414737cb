/*
 * Holds the header key strings for dimension member base data. They cover the tree position
 * fields, the owning body system and dimension, the source id and summary type. They also hold the
 * sync status and data key fields, plus the member sync operation.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class BaseDimMemberProp extends TmcBaseDataProp {
	/**
	 * Tree position keys: masterid, longnumber, fullname, level, isleaf and parent.
	 */
	public static final String HEAD_ID = "id";
	public static final String HEAD_MASTERID = "masterid";
	public static final String HEAD_LONGNUMBER = "longnumber";
	public static final String HEAD_FULLNAME = "fullname";
	public static final String HEAD_LEVEL = "level";
	public static final String HEAD_ISLEAF = "isleaf";
	public static final String HEAD_PARENT = "parent";
	public static final String HEAD_BODYSYSTEM = "bodysystem";
	public static final String HEAD_DIMTYPE = "dimtype";
	public static final String HEAD_DESCRIPTION = "description";
	public static final String HEAD_SERIAL = "serial";
	public static final String HEAD_DIMENSION = "dimension";
	public static final String HEAD_SOURCEID="sourceid";
	public static final String HEAD_SUM_TYPE = "sumtype";
	/**
	 * Sync status and data key for the member; OP_SYNC_MEM names the operation that syncs members.
	 */
	public static final String HEAD_SHREK_SYNC_STATUS = "shreksyncstatus";
	public static final String HEAD_SHREK_SYNC_DATA_KEY = "shrekdatakey";
	public static final String OP_SYNC_MEM = "syncmember_mdd";

}

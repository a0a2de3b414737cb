/*
 * Names the header fields of a log of OLAP sync runs: the entity id and name synced, the sync type
 * and status, and the body system whose data was synced.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class OlapSyncLogProp extends TmcBaseDataProp {

    // 实体标识
    public static final String HEAD_ENTITY_ID = "entityid";

    // 实体名称
    public static final String HEAD_ENTITY_NAME = "entityname";

    // 同步类型
    public static final String HEAD_SYNC_TYPE = "synctype";

    // 同步状态
    public static final String HEAD_SYNC_STATUS = "syncstatus";

    // 同步数据主体
    public static final String HEAD_BODY_SYSTEM = "bodysystem";
}

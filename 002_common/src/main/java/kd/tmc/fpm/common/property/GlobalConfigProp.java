/*
 * Names the group, key and value fields of a configuration record, added to the keys inherited
 * from TmcBaseDataProp.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class GlobalConfigProp extends TmcBaseDataProp {

    public static final String CONFIG_GROUP = "configgroup";
    public static final String CONFIG_KEY = "configkey";
    public static final String CONFIG_VALUE = "configvalue";


}

/*
 * Looks up the LinkSearchSubTypeEnum constant for a class name and returns whatever that
 * constant's getInstance() gives as the sub parameter.
 */
package kd.tmc.fpm.common.factory;

import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.param.LinkSearchSubParam;

public class LinkSearchSubParamFactory {
    public static LinkSearchSubParam getLinkSearchSubReportParam( String className ){
        LinkSearchSubTypeEnum linkSearchSubTypeEnum = LinkSearchSubTypeEnum.getLinkSearchSubTypeEnum(className);
        return linkSearchSubTypeEnum.getInstance();
    }
}

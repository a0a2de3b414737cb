/*
 * Contract for a parsed upgrade parameter: a class name plus extra key-value arguments.
 */
package kd.tmc.fpm.business.service.rpc.param;

import java.util.Map;

public interface IParam {
    
    /**
     * 获取升级接口类的全路径名
     */
    String getUpgradeClassName();

    /**
     * 获取升级需要额外使用的参数
     */
    Map<String,String> getUpgradeParamMap();
}

/*
 * Declares a parser that turns upgrade call parameters into a typed upgrade configuration.
 */
package kd.tmc.fpm.business.mvc.service.upgrade.parser;

import kd.tmc.fpm.business.mvc.service.upgrade.config.IUpgradeConfig;
import kd.tmc.fpm.business.service.rpc.param.IParam;

/**
 * 配置解析器, IParam => T
 */
public interface IConfigParser<T extends IUpgradeConfig> {
    String PARSER = "parser";
    T parse(IParam param);

}

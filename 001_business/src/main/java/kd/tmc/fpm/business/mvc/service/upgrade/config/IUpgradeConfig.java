package kd.tmc.fpm.business.mvc.service.upgrade.config;

/**
 * 升级配置, 由 parser 解析升级参数得到
 */
public interface IUpgradeConfig<T extends IUpgradeConfig> {

}

package kd.tmc.fpm.business.mvc.service.dimmapping;

/**
 * 维度匹配时候的通知（成功或者失败）
 */
public interface IDimMatchListener {
}

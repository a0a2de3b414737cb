package kd.tmc.fpm.business.domain.model.inspection.repair;

/**
 * 规则校验+自动修复 入参
 *
 */
public class InspectRepairParam {
}

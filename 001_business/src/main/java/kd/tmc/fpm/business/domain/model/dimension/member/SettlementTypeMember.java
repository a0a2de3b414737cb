package kd.tmc.fpm.business.domain.model.dimension.member;

/**
 * 结算方式维度
 */
public class SettlementTypeMember extends DimMember {
}

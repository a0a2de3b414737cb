/*
 * Declares one query that returns the report period members of a dimension, filtered by an
 * effective date and an expiration date.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

/**
 * @Description: 维度成员仓储接口
 */
public interface IDimMemberRepository {

    List<PeriodMember> loadReportPeriodMemberByDate(long dimId, Date effectiveDate, Date expirationDate);
}

/*
 * Implements the dimension-member repository contract: one operation taking a plan system id plus
 * a start and end date, declared to return period members.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.mvc.repository.IDimMemberRepository;

public class DimMemberRepository implements IDimMemberRepository {
    @Override
    public List<PeriodMember> loadReportPeriodMemberByDate(long systemId, Date startDate, Date endDate) {
        return null;
    }
}

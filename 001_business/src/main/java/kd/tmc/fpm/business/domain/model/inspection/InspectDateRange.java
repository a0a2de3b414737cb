/*
 * Builds the date scope of an inspection from a header's explicit start and end dates and its
 * selected natural period members, then answers whether a date, a date string or a period member
 * id falls inside it. Instances come only from getInstance. It adds one range for the explicit
 * dates when both are present and one range per selected period member, and it also indexes those
 * members by id. Date checks scan the ranges, while period id checks consult only the member
 * index, so the two kinds of check can disagree.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.inspection.header.BaseHeader;
import kd.tmc.fpm.common.helper.StringHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 检查时间范围
 */
public class InspectDateRange {

    /**日期范围集合*/
    private List<DateRange> dateRangeList;

    /**自然期间成员map*/
    private Map<Long, PeriodMember> periodMemberMap;

    private InspectDateRange(){
        dateRangeList = new ArrayList<>(8);
        periodMemberMap = new HashMap<>(64);
    }

    public static InspectDateRange getInstance(BaseHeader header, FundPlanSystem system) {

        Date startDate = header.getStartDate();
        Date endDate = header.getEndDate();

        InspectDateRange inspectDateRange = new InspectDateRange();

        // The explicit range is used only when both dates are set; a header with just one date
        // contributes nothing.
        if(Objects.nonNull(startDate) && Objects.nonNull(endDate)){
            // 时间段 开始日期 结束日期
            inspectDateRange.dateRangeList.add(new DateRange(startDate, endDate));
        }

        // Without a period scope, the result holds at most the explicit range and no period
        // members.
        if(CollectionUtils.isEmpty(header.getPeriodScope())){
            return inspectDateRange;
        }

        // 自然期间
        Set<Long> periodScope = new HashSet<>(header.getPeriodScope());
        // Scope ids are matched against every member of the system's main period dimension; ids
        // not found there are ignored.
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<DimMember> allDimMemberList = periodDim.getAllDimMemberList();
        allDimMemberList.stream()
                .filter(p->periodScope.contains(p.getId()))
                .map(PeriodMember.class::cast).forEach(p->{
                    // Each matching member adds its own start and end as a range and is recorded
                    // by id for the id-based checks.
                    inspectDateRange.dateRangeList.add(new DateRange(p.getStartDate(), p.getEndDate()));
                    inspectDateRange.periodMemberMap.putIfAbsent(p.getId(), p);
                });

        return inspectDateRange;
    }

    /**
     * 判断日期是否在日期范围内
     * @param dateStr
     * @return
     */
    public boolean isInRange(String dateStr){
        if(EmptyUtil.isEmpty(dateStr)){
            return false;
        }

        // Only the yyyy-MM-dd form is used; a null parse result counts as out of range.
        Date date = DateUtils.stringToDate(dateStr, "yyyy-MM-dd");
        if(Objects.isNull(date)) {
            return false;
        }

        return isInRange(date);
    }

    /**
     * 判断日期是否在日期范围内
     * @param date
     * @return
     */
    public boolean isInRange(Date date){
        // True if any single range contains the date; ranges are not merged.
        for(DateRange dateRange : dateRangeList){
            if(dateRange.isInRange(date)){
                return true;
            }
        }
        return false;
    }

    /**
     * 判断日期或者自然期间成员id 是否在日期范围内
     * @param val
     * @return
     */
    public boolean isInRange(Object val) {
        if(EmptyUtil.isEmpty(val)){
            return false;
        }
        if(val instanceof Date){
            Date date = (Date) val;
            return isInRange(date);
        }
        // A Long is treated only as a period member id, never as a timestamp.
        if(val instanceof Long){
            Long periodMemId = (Long) val;
            return isInRange(periodMemId);
        }

        // 其他类型 可能是字符串 转换为字符串来判断
        String value = StringHelper.getStringValue(val);

        // Any other value is turned into a string and parsed as a yyyy-MM-dd date.
        return isInRange(value);
    }

    /**
     * 判断自然期间成员id 是否在日期范围内
     * @param periodMemId
     * @return
     */
    public boolean isInRange(Long periodMemId) {
        return periodMemberMap.containsKey(periodMemId);
    }

    /**
     * 获取所有自然期间成员id集合
     * @return
     */
    public Set<Long> getAllPeriodMemberIdList () {
        return new HashSet<>(periodMemberMap.keySet());
    }

    /**
     * 获取所有自然期间成员集合
     * @return
     */
    public List<PeriodMember> getAllPeriodMemberList () {
        if(periodMemberMap.size()> 0){
            return new ArrayList<>(periodMemberMap.values());
        }
        return new ArrayList<>(0);
    }

    /**
     * 获取单个日期范围
     * @return
     */
    public DateRange getDateRange() {
        // A single range exists only when no period members were selected; if any were, this
        // returns null even when explicit dates were also given.
        if(MapUtils.isNotEmpty(periodMemberMap)) {
            return null;
        }

        if(EmptyUtil.isEmpty(dateRangeList)) {
            return null;
        }

        return dateRangeList.get(0);
    }

    /**
     * 获取开始日期
     * @return
     */
    public Date getMinStartDate(){
        // Requires at least one range, because on an empty list Optional.get throws
        // NoSuchElementException. With ranges starting on the 1st and the 10th of a month, the 1st
        // is returned.
        return dateRangeList.stream()
                .sorted(Comparator.comparing(DateRange::getStartDate))
                .map(DateRange::getStartDate)
                .findFirst()
                .get();
    }

    /**
     * 获取结束日期
     * @return
     */
    public Date getMaxEndDate(){
        // Has the same requirement as getMinStartDate; sorting by end date in descending order
        // puts the latest end first.
        return dateRangeList.stream()
                .sorted(Comparator.comparing(DateRange::getEndDate).reversed())
                .map(DateRange::getEndDate)
                .findFirst()
                .get();
    }



}

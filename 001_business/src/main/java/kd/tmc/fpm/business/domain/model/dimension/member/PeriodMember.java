/*
 * Period member carrying a period type, its type id and a start and end date. Its copy keeps these
 * fields along with the same child objects. It can also search its subtree for the periods that
 * match a given type and type id.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.PeriodType;

/**
 * 期间维度
 */
public class PeriodMember extends DimMember {
    /**
     * 期间类型id
     */
    private Long periodTypeId;
    /**
     * 开始日期
     */
    private Date startDate;
    /**
     * 结束日期
     */
    private Date endDate;
    /**
     * 期间类型
     */
    private PeriodType periodType;

    @Override
    public PeriodMember copy(){
        // The cast holds because create() returns a PeriodMember. The base copy's empty children
        // list is then replaced by a new list holding the same child objects, so changing either
        // list leaves the other untouched, but the children themselves are shared.
        PeriodMember newMember = (PeriodMember) super.copy();
        newMember.setPeriodType(this.getPeriodType());
        newMember.setStartDate(this.getStartDate());
        newMember.setEndDate(this.getEndDate());
        newMember.setPeriodTypeId(this.getPeriodTypeId());
        newMember.setChildren(new ArrayList<>(this.getChildren()));
        return newMember;
    }

    /**
     * 获取期间成员的子集
     *
     * @param periodType   期间类型
     * @param periodTypeId 期间类型id
     * @return List<PeriodMember>
     */
    public List<PeriodMember> getChildMemberByPeriodTypeAndPeriodId(PeriodType periodType, Long periodTypeId) {
        List<PeriodMember> targetList = new ArrayList<>(10);
        List<DimMember> children;
        // For the year type the search starts at this member itself, so a year member can match
        // itself; for any other type, only its children and their descendants are checked.
        if(periodType == PeriodType.YEAR){
            //期间类型为年时，从当前成员自身开始查找
            children = new ArrayList<>(1);
            children.add(this);
        } else{
            children = this.getChildren();
        }
        getChildMember(targetList, children, periodType, periodTypeId);

        return targetList;
    }

    private void getChildMember(List<PeriodMember> targetList, List<DimMember> memberList, PeriodType periodType, Long periodTypeId) {
        if (memberList == null || memberList.size() == 0) {
            return;
        } else {
            // Every member reached must be a PeriodMember, or the cast throws ClassCastException.
            for (DimMember member : memberList) {
                PeriodMember periodMember = (PeriodMember) member;
                // A member of another type is not a candidate, but its subtree is searched; once a
                // member of the requested type is reached, its children are skipped. E.g. when
                // asking for type T with id 5 below a member whose children have type S and whose
                // grandchildren have type T, each grandchild with periodTypeId 5 is returned in
                // tree order.
                if (periodMember.getPeriodType() != periodType) {
                    //如果期间成员类型与给定的periodType不一致，则继续遍历下级
                    getChildMember(targetList, member.getChildren(), periodType, periodTypeId);
                    continue;
                }
                if (periodMember.getPeriodTypeId().equals(periodTypeId)) {
                    targetList.add(periodMember);
                }
            }
        }

    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    @Override
    protected DimMember create() {
        return new PeriodMember();
    }

}

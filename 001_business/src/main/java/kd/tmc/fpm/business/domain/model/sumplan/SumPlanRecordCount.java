/*
 * Carries the tallies and id strings gathered for one sum plan record: counts of organizations and
 * bills on the no-report and report sides, each bill count paired with a String of bill ids, plus
 * four sub-plan numbers. Values get in through the setters, the thirteen-argument constructor, or
 * the nested builder, whose build() passes its own copies of the same thirteen fields to that
 * constructor. Nothing is derived or validated here; every field is a boxed Integer or String and
 * stays null until something sets it.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

public class SumPlanRecordCount {

    /**
     * No id string goes with this count, unlike the four bill counts below.
     */
    private Integer noSumPlanOrgCnt;

    /**
     * Paired with noReportPlanBillIds; the class never checks that this count agrees with the ids
     * held in that string, so callers must set both together.
     */
    private Integer noReportPlanBillCnt;

    private String noReportPlanBillIds;

    private Integer noReportLLSumBillCnt;

    private String noReportLLSumBillIds;

    /**
     * Same pairing on the report side: reportPlanBillCnt goes with reportPlanBillIds, and
     * reportLLSumBillCnt with reportLLSumBillIds.
     */
    private Integer reportPlanBillCnt;

    private String reportPlanBillIds;

    private Integer reportLLSumBillCnt;

    private String reportLLSumBillIds;

    /**
     * 子滚动预算聚合提交数据多个组织合并统计一条汇总单的提交数
     * */
    private Integer subPlanNum;

    /**
     * Set and read like the other numbers; nothing in this class ties it to subPlanNum or to the
     * reported and unreported counts below.
     */
    private Integer subSumPlanNum;

    /**
     *  子汇总预算已提交数
     */
    private Integer reportedPlanNum;

    /**
     *  子汇总预算未提交数
     */
    private Integer unReportedPlanNum;

    /**
     * Leaves all thirteen fields null; the setters fill them in.
     */
    public SumPlanRecordCount() {
    }

    /**
     * Parameter order differs from field order: the five counts come first, then the four id
     * strings, then the four sub-plan numbers. build() relies on this exact order, so adding or
     * moving a field means changing this signature and the build() call together. Otherwise values
     * silently land in the wrong field when two neighbours share a type.
     */
    public SumPlanRecordCount(Integer noSumPlanOrgCnt, Integer noReportPlanBillCnt, Integer noReportLLSumBillCnt, Integer reportPlanBillCnt, Integer reportLLSumBillCnt, String noReportPlanBillIds, String noReportLLSumBillIds, String reportPlanBillIds, String reportLLSumBillIds, Integer subPlanNum, Integer subSumPlanNum, Integer reportedPlanNum, Integer unReportedPlanNum) {
        this.noSumPlanOrgCnt = noSumPlanOrgCnt;
        this.noReportPlanBillCnt = noReportPlanBillCnt;
        this.noReportLLSumBillCnt = noReportLLSumBillCnt;
        this.reportPlanBillCnt = reportPlanBillCnt;
        this.reportLLSumBillCnt = reportLLSumBillCnt;
        this.noReportPlanBillIds = noReportPlanBillIds;
        this.noReportLLSumBillIds = noReportLLSumBillIds;
        this.reportPlanBillIds = reportPlanBillIds;
        this.reportLLSumBillIds = reportLLSumBillIds;
        this.subPlanNum = subPlanNum;
        this.subSumPlanNum = subSumPlanNum;
        this.reportedPlanNum = reportedPlanNum;
        this.unReportedPlanNum = unReportedPlanNum;
    }

    /**
     * Getters return the stored Integer as is; an unset count comes back as null, and unboxing it
     * into an int throws NullPointerException.
     */
    public Integer getNoSumPlanOrgCnt() {
        return noSumPlanOrgCnt;
    }

    public void setNoSumPlanOrgCnt(Integer noSumPlanOrgCnt) {

        this.noSumPlanOrgCnt = noSumPlanOrgCnt;
    }

    public Integer getNoReportPlanBillCnt() {

        return noReportPlanBillCnt;
    }

    public void setNoReportPlanBillCnt(Integer noReportPlanBillCnt) {

        this.noReportPlanBillCnt = noReportPlanBillCnt;
    }

    public Integer getNoReportLLSumBillCnt() {

        return noReportLLSumBillCnt;
    }

    public void setNoReportLLSumBillCnt(Integer noReportLLSumBillCnt) {

        this.noReportLLSumBillCnt = noReportLLSumBillCnt;
    }

    public Integer getReportPlanBillCnt() {

        return reportPlanBillCnt;
    }

    public void setReportPlanBillCnt(Integer reportPlanBillCnt) {

        this.reportPlanBillCnt = reportPlanBillCnt;
    }

    public Integer getReportLLSumBillCnt() {

        return reportLLSumBillCnt;
    }

    public void setReportLLSumBillCnt(Integer reportLLSumBillCnt) {

        this.reportLLSumBillCnt = reportLLSumBillCnt;
    }

    /**
     * Returned exactly as stored; no parsing or splitting of the ids happens here.
     */
    public String getNoReportPlanBillIds() {

        return noReportPlanBillIds;
    }

    public void setNoReportPlanBillIds(String noReportPlanBillIds) {

        this.noReportPlanBillIds = noReportPlanBillIds;
    }

    public String getNoReportLLSumBillIds() {

        return noReportLLSumBillIds;
    }

    public void setNoReportLLSumBillIds(String noReportLLSumBillIds) {

        this.noReportLLSumBillIds = noReportLLSumBillIds;
    }

    public String getReportPlanBillIds() {

        return reportPlanBillIds;
    }

    public void setReportPlanBillIds(String reportPlanBillIds) {

        this.reportPlanBillIds = reportPlanBillIds;
    }

    public String getReportLLSumBillIds() {

        return reportLLSumBillIds;
    }

    public void setReportLLSumBillIds(String reportLLSumBillIds) {

        this.reportLLSumBillIds = reportLLSumBillIds;
    }

    public Integer getSubPlanNum() {

        return subPlanNum;
    }

    public void setSubPlanNum(Integer subPlanNum) {

        this.subPlanNum = subPlanNum;
    }

    public Integer getSubSumPlanNum() {

        return subSumPlanNum;
    }

    public void setSubSumPlanNum(Integer subSumPlanNum) {

        this.subSumPlanNum = subSumPlanNum;
    }

    public Integer getReportedPlanNum() {

        return reportedPlanNum;
    }

    public void setReportedPlanNum(Integer reportedPlanNum) {

        this.reportedPlanNum = reportedPlanNum;
    }

    public Integer getUnReportedPlanNum() {

        return unReportedPlanNum;
    }

    public void setUnReportedPlanNum(Integer unReportedPlanNum) {

        this.unReportedPlanNum = unReportedPlanNum;
    }

    /**
     * Each call yields a fresh builder with every value null, so builders are never shared between
     * callers.
     */
    public static SumPlanRecordCountBuilder builder() {

        return new SumPlanRecordCountBuilder();
    }

    /**
     * Mirrors the outer class field for field. Setter calls may come in any order and any subset;
     * a value set twice keeps the last call, and anything never set reaches the built object as
     * null.
     */
    public static class SumPlanRecordCountBuilder {

        private Integer noSumPlanOrgCnt;

        private Integer noReportPlanBillCnt;

        private Integer noReportLLSumBillCnt;

        private Integer reportPlanBillCnt;

        private Integer reportLLSumBillCnt;

        private String noReportPlanBillIds;

        private String noReportLLSumBillIds;

        private String reportPlanBillIds;

        private String reportLLSumBillIds;

        private Integer subPlanNum;

        private Integer subSumPlanNum;

        private Integer reportedPlanNum;

        private Integer unReportedPlanNum;

        /**
         * Each setter stores its argument and returns this same builder, so calls chain, e.g.
         * builder().reportPlanBillCnt(3).reportPlanBillIds(ids).build().
         */
        public SumPlanRecordCountBuilder noSumPlanOrgCnt(Integer noSumPlanOrgCnt) {
            this.noSumPlanOrgCnt = noSumPlanOrgCnt;
            return this;
        }

        public SumPlanRecordCountBuilder noReportPlanBillCnt(Integer noReportPlanBillCnt) {
            this.noReportPlanBillCnt = noReportPlanBillCnt;
            return this;
        }

        public SumPlanRecordCountBuilder noReportLLSumBillCnt(Integer noReportLLSumBillCnt) {
            this.noReportLLSumBillCnt = noReportLLSumBillCnt;
            return this;
        }

        public SumPlanRecordCountBuilder reportPlanBillCnt(Integer reportPlanBillCnt) {
            this.reportPlanBillCnt = reportPlanBillCnt;
            return this;
        }

        public SumPlanRecordCountBuilder reportLLSumBillCnt(Integer reportLLSumBillCnt) {
            this.reportLLSumBillCnt = reportLLSumBillCnt;
            return this;
        }

        public SumPlanRecordCountBuilder noReportPlanBillIds(String noReportPlanBillIds) {
            this.noReportPlanBillIds = noReportPlanBillIds;
            return this;
        }

        public SumPlanRecordCountBuilder noReportLLSumBillIds(String noReportLLSumBillIds) {
            this.noReportLLSumBillIds = noReportLLSumBillIds;
            return this;
        }

        public SumPlanRecordCountBuilder reportPlanBillIds(String reportPlanBillIds) {
            this.reportPlanBillIds = reportPlanBillIds;
            return this;
        }

        public SumPlanRecordCountBuilder reportLLSumBillIds(String reportLLSumBillIds) {
            this.reportLLSumBillIds = reportLLSumBillIds;
            return this;
        }

        public SumPlanRecordCountBuilder subPlanNum(Integer subPlanNum) {
            this.subPlanNum = subPlanNum;
            return this;
        }

        public SumPlanRecordCountBuilder subSumPlanNum(Integer subSumPlanNum) {
            this.subSumPlanNum = subSumPlanNum;
            return this;
        }

        public SumPlanRecordCountBuilder reportedPlanNum(Integer reportedPlanNum) {
            this.reportedPlanNum = reportedPlanNum;
            return this;
        }

        public SumPlanRecordCountBuilder unReportedPlanNum(Integer unReportedPlanNum) {
            this.unReportedPlanNum = unReportedPlanNum;
            return this;
        }

        /**
         * Creates a new object on every call without resetting the builder, so calling build()
         * twice gives two separate objects holding the same values. Later setter calls affect only
         * objects built after them.
         */
        public SumPlanRecordCount build() {

            return new SumPlanRecordCount(noSumPlanOrgCnt, noReportPlanBillCnt, noReportLLSumBillCnt, reportPlanBillCnt, reportLLSumBillCnt, noReportPlanBillIds, noReportLLSumBillIds, reportPlanBillIds, reportLLSumBillIds, subPlanNum, subSumPlanNum, reportedPlanNum, unReportedPlanNum);
        }
    }
}

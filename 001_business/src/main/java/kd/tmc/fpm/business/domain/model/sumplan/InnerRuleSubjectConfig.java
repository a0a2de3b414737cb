/*
 * Bean for one entry of an internal offset rule: the ordered inflow and outflow subjects, whether
 * matching is exact, the matching scheme and its name, and how differences are handled. The nested
 * SubjectOrder pairs a subject id with its order number and parent id. Both lists and the scheme
 * are stored by reference, and every field is set through a plain setter with no checks.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;

/**
 * 内部抵消规则的科目配置（规则分录的一行）：流入、流出科目及其顺序，匹配方式与差异处理方式
 */
public class InnerRuleSubjectConfig implements Serializable {

    private Long id;

    /**
     * 分录序号
     */
    private int seq;

    /**
     * 规则名称
     */
    private String name;

    /**
     * 流入科目顺序
     */
    private List<SubjectOrder> inSubjectOrderList;

    /**
     * 流出科目顺序
     */
    private List<SubjectOrder> outSubjectOrderList;

    /**
     * 是否精准匹配
     */
    private boolean accurateMatchMode;

    /**
     * 差异处理方式
     */
    private DiffProcessModeType diffProcessMode;

    /**
     * 匹配方案
     */
    private AccurateMatchScheme scheme;

    /**
     * 匹配方案名称
     */
    private String schemeName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SubjectOrder> getInSubjectOrderList() {
        return inSubjectOrderList;
    }

    /**
     * SubjectOrder is itself Serializable, so the entry serializes with its lists provided the
     * list implementation is serializable too.
     */
    public void setInSubjectOrderList(List<SubjectOrder> inSubjectOrderList) {
        this.inSubjectOrderList = inSubjectOrderList;
    }

    public List<SubjectOrder> getOutSubjectOrderList() {
        return outSubjectOrderList;
    }

    public void setOutSubjectOrderList(List<SubjectOrder> outSubjectOrderList) {
        this.outSubjectOrderList = outSubjectOrderList;
    }

    /**
     * A primitive flag, so it returns false until setAccurateMatchMode(true) is called.
     */
    public boolean isAccurateMatchMode() {
        return accurateMatchMode;
    }

    public void setAccurateMatchMode(boolean accurateMatchMode) {
        this.accurateMatchMode = accurateMatchMode;
    }

    public DiffProcessModeType getDiffProcessMode() {
        return diffProcessMode;
    }

    public void setDiffProcessMode(DiffProcessModeType diffProcessMode) {
        this.diffProcessMode = diffProcessMode;
    }

    /**
     * Null until set; setSchemeName stores the name separately and nothing here keeps the two in
     * step.
     */
    public AccurateMatchScheme getScheme() {
        return scheme;
    }

    public void setScheme(AccurateMatchScheme scheme) {
        this.scheme = scheme;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    /**
     * 科目及其在配置中的顺序
     */
    public static class SubjectOrder implements Serializable {

        private Long subjectId;

        /**
         * Boxed, unlike the entry's int seq, so it can stay null when no order is given.
         */
        private Integer seq;

        private Long parentId;

        public Long getSubjectId() {
            return subjectId;
        }

        public void setSubjectId(Long subjectId) {
            this.subjectId = subjectId;
        }

        public void setSeq(Integer seq) {
            this.seq = seq;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }
    }
}

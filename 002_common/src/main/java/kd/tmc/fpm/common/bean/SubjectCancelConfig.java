/*
 * Holds the subjects of an offset order, each with its own id, its parent's id and a sequence
 * number. A plain serializable bean with accessors only.
 */
package kd.tmc.fpm.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * @description: 科目核销顺序配置（json 保存在内部核销规则上）
 */
public class SubjectCancelConfig implements Serializable {

    /**
     * No default is set, so the list is null until setSubjectList is called.
     */
    private List<Subject> subjectList;

    public List<Subject> getSubjectList() {
        return subjectList;
    }

    public void setSubjectList(List<Subject> subjectList) {
        this.subjectList = subjectList;
    }

    /**
     * 科目及其核销顺序
     */
    public static class Subject implements Serializable {
        /**
         * Boxed Long and Integer fields, so each stays null when unset.
         */
        private Long id;
        private Long parentId;
        private Integer seq;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getParentId() {
            return parentId;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }

        public Integer getSeq() {
            return seq;
        }

        public void setSeq(Integer seq) {
            this.seq = seq;
        }
    }
}

/*
 * Carries two display switches for a template, both false until set.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

public class TemplateShowConfig implements Serializable {

    private boolean combineShowLast;
    private boolean summaryShow; // 展示汇总数据

    public boolean isCombineShowLast() {
        return combineShowLast;
    }

    public void setCombineShowLast(boolean combineShowLast) {
        this.combineShowLast = combineShowLast;
    }

    public boolean isSummaryShow() {
        return summaryShow;
    }

    public void setSummaryShow(boolean summaryShow) {
        this.summaryShow = summaryShow;
    }
}

/*
 * Serializable display settings for a plan change view: the refer indexes to show, the detail
 * period ids to include, and whether adjustment subjects appear.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;

public class PlanChangeHeader implements Serializable {

    private List<PlanChangeReferIndex> referIndexS;

    private List<Long> detailPeriods;

    /**
     * Starts false, so adjustment subjects stay hidden until the setter turns them on. Both list
     * fields start null.
     */
    private boolean showAdjustSubjects = false;

    public List<PlanChangeReferIndex> getReferIndexS() {
        return referIndexS;
    }

    public void setReferIndexS(List<PlanChangeReferIndex> referIndexS) {
        this.referIndexS = referIndexS;
    }

    public List<Long> getDetailPeriods() {
        return detailPeriods;
    }

    public void setDetailPeriods(List<Long> detailPeriods) {
        this.detailPeriods = detailPeriods;
    }

    public boolean getShowAdjustSubjects() {
        return showAdjustSubjects;
    }

    public void setShowAdjustSubjects(boolean showAdjustSubjects) {
        this.showAdjustSubjects = showAdjustSubjects;
    }
}

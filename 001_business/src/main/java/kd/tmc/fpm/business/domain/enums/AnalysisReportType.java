/*
 * Names the analysis report kinds, each coded by its own constant name, with lookup by code and
 * predicates that callers use to branch on the kind.
 */
package kd.tmc.fpm.business.domain.enums;

public enum AnalysisReportType {
    MULTI("MULTI"),
    POSITION("POSITION"),
    PLANEXECANALYS("PLANEXECANALYS"),
    SYNTHESIS("SYNTHESIS");


    private String number;

    AnalysisReportType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return this.number;
    }

    /**
     * Case-insensitive match, so "multi" finds MULTI; null when no kind matches, and a null code
     * throws NullPointerException.
     */
    public static AnalysisReportType getByNumber(String number) {
        for (AnalysisReportType mt : AnalysisReportType.values()) {
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
    }

    public boolean isMulti() {
        return this == AnalysisReportType.MULTI;
    }

    public boolean isPosition() {
        return this == AnalysisReportType.POSITION;
    }

    public boolean isExecuteAnalysis() {
        return this == AnalysisReportType.PLANEXECANALYS;
    }

    public boolean isSynthesisAnalysis() { return this == AnalysisReportType.SYNTHESIS; }

    /**
     * 是否是预置组合
     */
    public boolean isFixedAnalysis() {
        // SYNTHESIS is the only kind for which this is false.
        return this == AnalysisReportType.MULTI || this == AnalysisReportType.POSITION || this == AnalysisReportType.PLANEXECANALYS;
    }
}

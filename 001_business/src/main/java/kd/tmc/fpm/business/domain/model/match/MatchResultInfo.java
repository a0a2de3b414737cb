/*
 * Wraps the grouped report data from a match together with an optional MatchException;
 * hasException tells callers which of the two to read.
 */
package kd.tmc.fpm.business.domain.model.match;

import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.mvc.exception.match.MatchException;

/**
 * 匹配结果信息
 */
public class MatchResultInfo {

    /**
     * 分组报表数据
     */
    private List<GroupReportData> groupReportDataList;

    /**
     * 匹配异常项
     */
    private MatchException matchException;

    public MatchResultInfo(List<GroupReportData> groupReportDataList) {
        this(groupReportDataList, null);
    }

    /**
     * Error form: the group list is left null, so callers check hasException before reading it.
     */
    public MatchResultInfo(MatchException matchException) {
        this(null, matchException);
    }


    public MatchResultInfo(List<GroupReportData> groupReportDataList, MatchException matchException) {
        this.groupReportDataList = groupReportDataList;
        this.matchException = matchException;
    }

    public List<GroupReportData> getGroupReportDataList() {
        return groupReportDataList;
    }

    public void setGroupReportDataList(List<GroupReportData> groupReportDataList) {
        this.groupReportDataList = groupReportDataList;
    }

    public MatchException getMatchException() {
        return matchException;
    }

    public void setMatchException(MatchException matchException) {
        this.matchException = matchException;
    }

    /**
     * True whenever an exception was given, even if a group list was passed to the two-argument
     * constructor as well.
     */
    public boolean hasException(){
        return Objects.nonNull(this.matchException);
    }

    /**
     * Factory for the error form, the same as the exception-only constructor.
     */
    public static MatchResultInfo error(MatchException matchException){
        return new MatchResultInfo(matchException);
    }
}

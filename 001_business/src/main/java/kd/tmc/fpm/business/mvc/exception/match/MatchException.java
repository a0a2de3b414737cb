/*
 * Reports a failure of business-rule data fetching to match plan dimensions. There are two ways to
 * build one. The message-based constructors take ready text, mark the failure as aborting and can
 * set an error type. The MatchInfo-based constructors instead build a localized message from the
 * bill, system, rule and dimensions, and do not abort by default. In both cases the text is kept
 * in errorMsg, and getKDBizException rethrows it as a plain business exception.
 */
package kd.tmc.fpm.business.mvc.exception.match;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;

/**
 * 业务规则取数匹配异常。
 */
public class MatchException extends KDBizException {

    private MatchInfo matchInfo;
    private List<Dimension> matchedDimension;
    private Dimension notMatchedDimension;
    /**
     * For the MatchInfo-based constructors the parent message is empty, so this field, not
     * getMessage(), holds the readable text.
     */
    private String errorMsg;
    private MatchErrorType matchErrorType;
    /**
     * 是否终止执行
     */
    private boolean abort;

    /**
     * Defaults to MATCH_ERROR, and abort is true.
     */
    public MatchException(String message) {
        this(message, MatchErrorType.MATCH_ERROR);
    }

    public MatchException(String message, MatchErrorType matchErrorType) {
        super(message);
        this.errorMsg = message;
        this.abort = true;
        this.matchErrorType = matchErrorType;
    }

    /**
     * Starts with an empty matched list (capacity 4) and does not abort.
     */
    public MatchException(MatchInfo matchInfo, Dimension notMatchedDimension) {
        // 默认参数抛出不中断
        this(matchInfo, new ArrayList<>(4), notMatchedDimension, false);
    }

    public MatchException(MatchInfo matchInfo, Dimension notMatchedDimension, boolean abort) {
        this(matchInfo, new ArrayList<>(4), notMatchedDimension, abort);
    }

    public MatchException(MatchInfo matchInfo, List<Dimension> matchedDimension, Dimension notMatchedDimension, boolean abort) {
        // The parent gets an empty message. The real text is built below, after the three fields
        // it reads have been assigned.
        super("");
        this.matchInfo = matchInfo;
        this.matchedDimension = matchedDimension;
        this.notMatchedDimension = notMatchedDimension;
        this.errorMsg = assembleErrorMsg();
        this.abort = abort;
        this.matchErrorType = MatchErrorType.MATCH_ERROR;
    }

    public MatchInfo getMatchInfo() {
        return matchInfo;
    }

    /**
     * errorMsg is built only at construction, so changing matchInfo or the dimensions later leaves
     * getErrorMsg unchanged.
     */
    public void setMatchInfo(MatchInfo matchInfo) {
        this.matchInfo = matchInfo;
    }

    public List<Dimension> getMatchedDimension() {
        return matchedDimension;
    }

    public void setMatchedDimension(List<Dimension> matchedDimension) {
        this.matchedDimension = matchedDimension;
    }

    public Dimension getNotMatchedDimension() {
        return notMatchedDimension;
    }

    public void setNotMatchedDimension(Dimension notMatchedDimension) {
        this.notMatchedDimension = notMatchedDimension;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * The new exception carries only errorMsg, not this exception as its cause.
     */
    public KDBizException getKDBizException() {
        return new KDBizException(this.errorMsg);
    }

    public boolean isAbort() {
        return abort;
    }

    public void setAbort(boolean abort) {
        this.abort = abort;
    }

    public MatchErrorType getMatchErrorType() {
        return matchErrorType;
    }

    public void setMatchErrorType(MatchErrorType matchErrorType) {
        this.matchErrorType = matchErrorType;
    }

    private String assembleErrorMsg() {
        // If either input is missing, the message is empty rather than partial.
        if (Objects.isNull(this.matchInfo)) {
            return "";
        }
        if (Objects.isNull(this.notMatchedDimension)) {
            return "";
        }
        FundPlanSystem fundPlanSystem = this.matchInfo.getFundPlanSystem();
        StringBuilder stringBuilder = new StringBuilder();
        // 组装报错信息
        BillBizInfo billBizInfo = this.matchInfo.getBillBizInfo();
        // 业务单据【单据编号】使用体系【体系名称】业务取数规则【规则编码】匹配不到维度【维度名称】已匹配到维度：【维度名称】/【维度名称】
        stringBuilder.append(
                String.format(ResManager.loadKDString("业务单据【%1$s】使用体系【%2$s】业务取数规则【%3$s】匹配不到维度【%4$s】",
                                "MatchException_0", "tmc-fpm-business"),
                        billBizInfo.getBillNo(),
                        fundPlanSystem.getName(),
                        this.matchInfo.getMatchRule().getNumber(),
                        this.notMatchedDimension.getName()));
        if (EmptyUtil.isNoEmpty(this.matchedDimension)) {
            // Matched names are joined with "/", e.g. [Account, Period] gives "【Account/Period】".
            stringBuilder.append(
                    String.format(ResManager.loadKDString("已匹配到维度：【%1$s】", "MatchException_1", "tmc-fpm-business"),
                            this.matchedDimension.stream().map(Dimension::getName).collect(Collectors.joining("/"))
                    ));
        }
        return stringBuilder.toString();
    }

    /**
     * The constructors set only MATCH_ERROR; other kinds must be set with setMatchErrorType.
     */
    public enum MatchErrorType {
        MATCH_ERROR,
        MATCH_NO_DATA,
        MATCH_MATCH_RULE,
        MATCH_OTIONAL_CONTROL,
        MATCH_DETAIL_CONTROL;

        public boolean isMatchError() {
            return this == MATCH_ERROR;
        }

        public boolean isMathNoData() {
            return this == MATCH_NO_DATA;
        }
    }
}

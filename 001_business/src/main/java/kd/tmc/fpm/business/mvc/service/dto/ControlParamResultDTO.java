/*
 * Collects the outcome of a fund plan quota check. Callers add ErrorMessage entries for blocking
 * failures and WarnMessage entries for low-balance alerts, and the success and warn flags follow
 * from what was added. Both message kinds extend the shared Message base, which holds the bill
 * number, plan system, dimension path, plan amount and unit. The base also supplies the joined
 * dimension name and the amount formatting that each subclass's getMessage uses to build its
 * localized text. That text is built only when one of the list getters is called.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

public class ControlParamResultDTO {

    /**
     * Starts true and is set false by the first addErrorMessage call or by the boolean
     * constructor; nothing sets it back to true.
     */
    private boolean success = true;

    /**
     * Becomes true once any warning is added; errors don't touch it, so a result can be failed and
     * warned at the same time.
     */
    private boolean warn = false;

    private List<ErrorMessage> errorMessageList = new ArrayList<>(16);

    private List<WarnMessage> warnMessageList = new ArrayList<>(16);


    public ControlParamResultDTO() {
    }

    public ControlParamResultDTO(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isWarn() {
        return warn;
    }

    /**
     * Renders each stored error through its getMessage into a new list on every call, so the text
     * reflects the messages' current field values and edits to the returned list don't reach the
     * stored messages.
     */
    public List<String> getErrorMessageList() {
        return errorMessageList.stream().map(ErrorMessage::getMessage).collect(Collectors.toList());
    }

    /**
     * Same as the no-argument form, but the caller picks the text; for example
     * ErrorMessage::getBillNo gives one bill number per error, in the order the errors were added.
     */
    public List<String> getErrorMessageList(Function<ErrorMessage, String> function) {
        return errorMessageList.stream().map(function).collect(Collectors.toList());
    }

    public List<String> getWarnMessageList() {
        return warnMessageList.stream().map(WarnMessage::getMessage).collect(Collectors.toList());
    }

    public List<String> getWarnMessageList(Function<WarnMessage, String>  function) {
        return warnMessageList.stream().map(function).collect(Collectors.toList());
    }

    /**
     * Adding any error marks the whole result failed; the list keeps the order of the calls.
     */
    public void addErrorMessage(ErrorMessage errorMessage) {
        errorMessageList.add(errorMessage);
        this.success = false;
    }

    /**
     * Adding any warning sets the warn flag, independently of success.
     */
    public void addWarnMessage(WarnMessage warnMessage) {
        this.warn = true;
        warnMessageList.add(warnMessage);
    }



    /**
     * Shared fields and formatting for both message kinds; subclasses supply getMessage from these
     * values.
     */
    public static abstract class Message{

        private String billNo;

        /**
         * Dimension member names in order; getDimensionName joins them into one path.
         */
        private List<String> dimensionNameList;

        private BigDecimal planAmount;

        /**
         * Unit the amounts are expressed in; getAmountFormat dereferences it, so it must be set
         * before amounts are formatted.
         */
        private AmountUnit amtUnit;

        private FundPlanSystem system;

        public Message(){

        }

        public Message(String billNo, FundPlanSystem system, List<String> dimensionNameList, BigDecimal planAmount, AmountUnit amtUnit) {
            this.billNo = billNo;
            this.dimensionNameList = dimensionNameList;
            this.planAmount = planAmount;
            this.amtUnit = amtUnit;
            this.system = system;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public List<String> getDimensionNameList() {
            return dimensionNameList;
        }

        public void setDimensionNameList(List<String> dimensionNameList) {
            this.dimensionNameList = dimensionNameList;
        }

        /**
         * Joins the names with "/", e.g. ["Org A", "Salary"] gives "Org A/Salary"; when
         * CollectionUtils.isEmpty reports the list empty, an empty string is returned instead.
         */
        public String getDimensionName() {
            if (CollectionUtils.isEmpty(dimensionNameList)) {
                return "";
            }
            return dimensionNameList.stream().collect(Collectors.joining("/"));
        }

        /**
         * Same join with a caller-chosen delimiter, e.g. " - " gives "Org A - Salary".
         */
        public String getDimensionName(String delimiter) {
            if (CollectionUtils.isEmpty(dimensionNameList)) {
                return "";
            }
            return dimensionNameList.stream().collect(Collectors.joining(delimiter));
        }

        public BigDecimal getPlanAmount() {
            return planAmount;
        }

        public void setPlanAmount(BigDecimal planAmount) {
            this.planAmount = planAmount;
        }

        public AmountUnit getAmtUnit() {
            return amtUnit;
        }

        public void setAmtUnit(AmountUnit amtUnit) {
            this.amtUnit = amtUnit;
        }

        public FundPlanSystem getSystem() {
            return system;
        }

        public void setSystem(FundPlanSystem system) {
            this.system = system;
        }

        /**
         * Formats with two decimal places.
         */
        public String getAmountFormat(BigDecimal amount) {
            return getAmountFormat(amount, 2);
        }

        /**
         * Treats a null amount as zero and passes it, with the message's unit and
         * AmountUnitEnum.ONE, to AmountUtil.convert. The result is printed with baseScale
         * decimals, followed by the name of AmountUnit.ONE, so the suffix is the same whatever
         * amtUnit is.
         */
        public String getAmountFormat(BigDecimal amount, int baseScale) {
            int scale = baseScale;
            if (Objects.isNull(amount)) {
                amount = BigDecimal.ZERO;
            }
            // amtUnit must be non-null and its name must match an AmountUnitEnum constant,
            // otherwise name() or valueOf throws before any text is produced.
            return String.format("%." + scale + "f", AmountUtil.convert(AmountUnitEnum.valueOf(AmountUnitEnum.class, amtUnit.name()), AmountUnitEnum.ONE, amount)).concat(AmountUnit.ONE.getName());
        }

        private int getScale(int baseScale) {
            if (baseScale == 0) {
                baseScale = 2;
            }
            switch (amtUnit) {
                case THOUSAND:
                    return baseScale + 3;
                case TEN_THOUSAND:
                    return baseScale + 4;
                case MILLION:
                    return baseScale + 6;
                case HUNDRED_MILLION:
                    return baseScale + 8;
                default:
                    return baseScale;
            }
        }

        /**
         * Each subclass builds its own localized text from the shared fields.
         */
        public abstract String getMessage();
    }

    /**
     * Describes a blocking failure in one of two forms chosen by notMatch: no exact dimension
     * match for a detail-controlled subject, or a balance too low for the bill's amount.
     */
    public static class ErrorMessage extends Message{

        private BigDecimal realAmount;

        private BigDecimal availableAmount;

        /**
         * Only the first constructor sets this; the default and amount constructors leave it
         * false, which selects the shortfall text.
         */
        private boolean notMatch;

        /**
         * Printed only in the no-match text.
         */
        private String subjectName;

        public ErrorMessage() {
        }

        @Override
        public String getMessage() {
            // No-match text: fills the system name, subjectName, bill number and the "/"-joined
            // dimension path into the localized template; getSystem() must be non-null here.
            if (notMatch) {
                return String.format(ResManager.loadKDString("资金计划额度校验不通过，体系【%1$s】计划科目【%2$s】启用了按明细项控制，"
                        + "而单据【%3$s】无法精确匹配到生效的含受控维度组合【%4$s】下计划额度记录，请确认计划编制情况或【执行取数规则】配置信息",
                        "ControlParamResultDTO_0", "tmc-fpm-business"),  getSystem().getName(), subjectName, getBillNo(), getDimensionName());
            }
            // Shortfall text: shows availableAmount as the remaining usable balance and realAmount
            // as the amount this bill would take, both with two decimals, so null amounts print as
            // zero.
            String errorMessage = String.format(ResManager.loadKDString("资金计划额度不足，单据【%1$s】匹配到体系【%2$s】下的【%3$s】的资金计划余额不足"
                    + "，当前剩余可用金额【%4$s】，预计本次占用（实际扣减）【%5$s】",
                    "ControlParamResultDTO_1", "tmc-fpm-business"),  getBillNo(), getSystem().getName(), getDimensionName(),
                    getAmountFormat(availableAmount), getAmountFormat(realAmount));
            return errorMessage;
        }

        /**
         * Builds a no-match error with plan amount zero and unit ONE. If notMatch is passed false,
         * getMessage falls to the shortfall text with both amounts null, which print as zero.
         */
        public ErrorMessage(boolean notMatch, String billNo, FundPlanSystem system, String subjectName, List<String> dimensionNameList) {
            super(billNo, system, dimensionNameList, BigDecimal.ZERO, AmountUnit.ONE);
            this.notMatch = notMatch;
            this.subjectName = subjectName;
        }

        /**
         * Builds a shortfall error; notMatch stays false.
         */
        public ErrorMessage(String billNo, FundPlanSystem system, List<String> dimensionNameList, BigDecimal planAmount, BigDecimal realAmount, BigDecimal availableAmount, AmountUnit amtUnit) {
            super(billNo, system, dimensionNameList, planAmount, amtUnit);
            this.realAmount = realAmount;
            this.availableAmount = availableAmount;
        }

        public BigDecimal getRealAmount() {
            return realAmount;
        }

        public void setRealAmount(BigDecimal realAmount) {
            this.realAmount = realAmount;
        }

        public BigDecimal getAvailableAmount() {
            return availableAmount;
        }

        public void setAvailableAmount(BigDecimal availableAmount) {
            this.availableAmount = availableAmount;
        }
    }

    /**
     * Non-blocking low-balance alert whose text asks the user to adjust the plan quota of the
     * dimension path and shows remainAmount as the balance left.
     */
    public static class WarnMessage extends Message{

        private BigDecimal warnAmount;

        private BigDecimal remainAmount;

        /**
         * Leaves amtUnit null, so setAmtUnit must be called before getMessage.
         */
        public WarnMessage() {
        }

        @Override
        public String getMessage() {
            // remainAmount goes through getAmountFormat, so null prints as zero.
            String warnMessage = String.format(ResManager.loadKDString("资金计划可用余额不足，剩余额度为【%1$s】，请及时调整【%2$s】的计划额度。",
                    "ControlParamResultDTO_2", "tmc-fpm-business"), getAmountFormat(remainAmount), getDimensionName());
            return warnMessage;
        }

        public WarnMessage(String billNo, FundPlanSystem system, List<String> dimensionNameList, BigDecimal planAmount, BigDecimal warnAmount, BigDecimal remainAmount, AmountUnit amtUnit) {
            super(billNo, system, dimensionNameList, planAmount, amtUnit);
            this.warnAmount = warnAmount;
            this.remainAmount = remainAmount;
        }

        public BigDecimal getWarnAmount() {
            return warnAmount;
        }

        public void setWarnAmount(BigDecimal warnAmount) {
            this.warnAmount = warnAmount;
        }

        public BigDecimal getRemainAmount() {
            return remainAmount;
        }

        public void setRemainAmount(BigDecimal remainAmount) {
            this.remainAmount = remainAmount;
        }
    }
}

/*
 * Classifies the indicators that a plan change document can reference. Each constant carries a
 * lookup code, a localized display name, a sort number and a flag marking it as selectable.
 * findRefer maps a code back to its constant. getIsChoiceReferIndex lists the selectable ones. The
 * sort numbers do not follow declaration order; for example, PLANAMT is declared fourth but has
 * sort number 1.
 */
package kd.tmc.fpm.business.mvc.enums;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 *
 * @Desc 预算调整单引用指标的分类
 *
 */
public enum PlanChangeReferIndex {
    /**
     * 当前计划额度
     */
    CURRENTPLANAMT("CURRENTPLANAMT", new MultiLangEnumBridge("当前计划额度",
            "PlanChangeReferIndex_0", "tmc-fpm-business"), 2, false),
    /**
     * 本次调整额度指标
     */
    ADJUSTAMT("ADJUSTAMT", new MultiLangEnumBridge("本次调整额度","PlanChangeReferIndex_1",
            "tmc-fpm-business"), 6, false),
    /**
     * 调整后计划额度指标
     */
    AFTERADJUSTAMT("AFTERADJUSTAMT", new MultiLangEnumBridge("调整后计划额度","PlanChangeReferIndex_2",
            "tmc-fpm-business"),7, false),
    /**
     * 申报计划额度指标
     */
    PLANAMT("PLANAMT", new MultiLangEnumBridge("申报计划额度","PlanChangeReferIndex_4",
            "tmc-fpm-business"), 1, true),
    /**
     * 预占用额度指标
     */
    LOCKAMT("LOCKAMT", new MultiLangEnumBridge("预占用额度","PlanChangeReferIndex_5",
            "tmc-fpm-business"), 3, true),
    /**
     * 执行额度指标
     */
    REALAMT("REALAMT", new MultiLangEnumBridge("已执行额度","PlanChangeReferIndex_6",
            "tmc-fpm-business"), 4, true),
    /**
     * 可用余额
     */
    AVAILABLEAMT("AVAILABLEAMT", new MultiLangEnumBridge("可用余额","PlanChangeReferIndex_7",
            "tmc-fpm-business"), 5, true),
    /**
     * 调整后可用额度
     */
    ADJUSTEDAVAILABLEAMT("ADJUSTEDAVAILABLEAMT", new MultiLangEnumBridge("调整后可用额度","PlanChangeReferIndex_8",
            "tmc-fpm-business"), 8, true);

    /**
     * value is the code that findRefer compares against, while name is turned into text only when
     * getName is called.
     */
    private String value = null;
    private MultiLangEnumBridge name = null;
    /** 排序号 */
    private int sortNo;
    /** 是否可选指标 */
    private boolean isChoice;

    /**
     * 根据value值获取对应枚举
     * @param value 枚举值
     */
    public static PlanChangeReferIndex findRefer(String value) {
        // The scan runs in declaration order and stops at the first exact, case-sensitive match,
        // e.g. "LOCKAMT" returns LOCKAMT.
        PlanChangeReferIndex[] refers = PlanChangeReferIndex.values();
        PlanChangeReferIndex findRefer = null;
        for(PlanChangeReferIndex refer : refers){
            if (refer.getValue().equals(value)) {
                findRefer = refer;
                break;
            }
        }
        // Stays null when no code matches, including for a null argument, because every constant
        // has a non-null value and equals(null) is false.
        return findRefer;
    }

    /**
     * 获取可选引用指标集合
     * @return List
     */
    public static List<PlanChangeReferIndex> getIsChoiceReferIndex() {
        final PlanChangeReferIndex[] values = PlanChangeReferIndex.values();
        // The result keeps declaration order rather than sortNo order: PLANAMT(1), LOCKAMT(3),
        // REALAMT(4), AVAILABLEAMT(5), ADJUSTEDAVAILABLEAMT(8).
        List<PlanChangeReferIndex> isChoiceReferLst = Arrays.stream(values)
                .filter(Objects::nonNull).filter(refer -> refer.isChoice)
                .collect(Collectors.toList());
        return isChoiceReferLst;
    }

    /**
     * 构造
     * @param value 枚举值
     * @param name 枚举名称
     * @param sortNo 排序
     * @param isChoice 是否可选
     */
    PlanChangeReferIndex(String value, MultiLangEnumBridge name, int sortNo, boolean isChoice) {
        this.value = value;
        this.name = name;
        this.sortNo = sortNo;
        this.isChoice = isChoice;
    }

    public String getValue() {
        return value;
    }

    /**
     * The bridge loads the text each time, so the name follows the current language.
     */
    public String getName() {
        return name.loadKDString();
    }

    public int getSortNo() {
        return sortNo;
    }
}

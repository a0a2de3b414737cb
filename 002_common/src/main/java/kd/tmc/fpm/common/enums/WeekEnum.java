/*
 * Maps each weekday code, such as "Mon", to two day numberings, and looks a day up by its code.
 */
package kd.tmc.fpm.common.enums;

/**
 * 星期系统编码枚举
 **/
public enum WeekEnum {
    Monday("Mon",2,1),
    Tuesday("Tue",3,2),
    Wednesday("Wed",4,3),
    Thursday("Thur",5,4),
    Friday("Fri",6,5),
    Saturday("Sat",7,6),
    Sunday("Sun",1,7);

    private String code;
    /**
     * Sunday-first numbering: Sunday is 1, Monday 2, and Saturday 7.
     */
    private Integer weekVal;
    /**
     * Monday-first numbering: Monday is 1 and Sunday 7.
     */
    private Integer preWeekVal;

    WeekEnum(String code, Integer weekVal,Integer preWeekVal) {
        this.code = code;
        this.weekVal = weekVal;
        this.preWeekVal = preWeekVal;
    }
    /**
     * Uses exact matching, so "Thur" matches Thursday but "Thu" returns null; a null code also
     * returns null.
     */
    public static WeekEnum getWeekEnumByCode(String code) {
        WeekEnum[] values = WeekEnum.values();
        for (WeekEnum value : values) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public Integer getWeekVal() {
        return weekVal;
    }

    public Integer getPreWeekVal() {
        return preWeekVal;
    }
}

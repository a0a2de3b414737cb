/*
 * Recurrence frequencies for receipts and payments, each tied to a Calendar field and a step size,
 * plus the InoutCycleDay helper that works out the next due date. getExpectDate reads a shared
 * current-date reference and a caller-supplied Calendar. It moves the start date forward by whole
 * cycles until the date is not before the current date, then corrects the day of month through
 * notMonthEnd. Finally it writes the day after the result back into the reference so the next call
 * moves on.
 */
package kd.tmc.fpm.common.enums;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

public enum InoutCycleEnum {

    /**
     * 无
     */
    NULL("", 0, 0, false, false, new MultiLangEnumBridge("", "InoutCycleEnum_0", "tmc-fpm-common")),

    /**
     * 按月
     */
    MONTH("Month", Calendar.MONTH, 1, false, true, new MultiLangEnumBridge("按月", "InoutCycleEnum_1", "tmc-fpm-common")),
    /**
     * 按周
     */
    WEEK("Week", Calendar.WEEK_OF_YEAR, 1, false, false, new MultiLangEnumBridge("按周", "InoutCycleEnum_2", "tmc-fpm-common")),
    /**
     * 按日
     */
    DAY("Day", Calendar.DAY_OF_YEAR, 1, false, false, new MultiLangEnumBridge("按日", "InoutCycleEnum_3", "tmc-fpm-common")),
    /**
     * 半年
     */
    HALF_YEAR("HalfYear", Calendar.MONTH, 6, false, true, new MultiLangEnumBridge("按半年", "InoutCycleEnum_4", "tmc-fpm-common")),
    /**
     * 一年
     */
    YEAR("Year", Calendar.YEAR, 1, false, true, new MultiLangEnumBridge("按年", "InoutCycleEnum_5", "tmc-fpm-common")),
    ;

    private String code;
    private MultiLangEnumBridge name;

    /**
     * Calendar 字段类型
     */
    private int type;

    /**
     * 周期数
     */
    private int period;

    /**
     * 月末节点标志
     */
    private boolean monthEnd;

    /**
     * True for monthly, half-yearly and yearly cycles; only for these does notMonthEnd pin the
     * date to the configured day or to the month's last day.
     */
    private boolean needReset;


    InoutCycleEnum(String code, int type, int period, boolean monthEnd, boolean needReset, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
        this.type = type;
        this.period = period;
        this.monthEnd = monthEnd;
        this.needReset = needReset;
    }


    public String getCode() {
        return this.code;
    }


    public MultiLangEnumBridge getName() {
        return this.name;
    }

    public int getType() {
        return type;
    }

    public int getPeriod() {
        return period;
    }

    public boolean isMonthEnd() {
        return monthEnd;
    }

    public boolean isNeedReset() {
        return needReset;
    }

    /**
     * Null, empty and unknown codes all return NULL, since StringUtils.equals is null-safe and the
     * empty code belongs to NULL.
     */
    public static InoutCycleEnum getByCode(String code) {
        InoutCycleEnum[] values = InoutCycleEnum.values();
        for (InoutCycleEnum val : values) {
            if (StringUtils.equals(val.getCode(), code)) {
                return val;
            }
        }
        return NULL;
    }


    /**
     * Mutable schedule holder: the frequency, the day of month that notMonthEnd applies, and how
     * many cycles each step spans.
     */
    public static final class InoutCycleDay {
        /**
         * 收支频率
         */
        private InoutCycleEnum inoutCycleEnum;

        /**
         * 执行日
         */
        private int day;

        /**
         * 执行周期
         */
        private int repeatCycle;

        public InoutCycleDay(InoutCycleEnum inoutCycleEnum, int day, int repeatCycle) {
            this.inoutCycleEnum = inoutCycleEnum;
            this.day = day;
            this.repeatCycle = repeatCycle;
        }

        public InoutCycleEnum getInoutCycleEnum() {
            return inoutCycleEnum;
        }

        public void setInoutCycleEnum(InoutCycleEnum inoutCycleEnum) {
            this.inoutCycleEnum = inoutCycleEnum;
        }

        public int getDay() {
            return day;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public int getRepeatCycle() {
            return repeatCycle;
        }

        public void setRepeatCycle(int repeatCycle) {
            this.repeatCycle = repeatCycle;
        }


        /**
         * 获取下一次的权重日期
         *
         * @param firstDate 权重日期
         * @return 下一次的权重日期
         */
        public Date getExpectDate(Date firstDate, AtomicReference<Date> currentDateRef, Calendar calendar) {
            //校验收支周期
            checkInoutCycle();
            // The reference holds the earliest date the next result may take; it is read here and
            // overwritten before returning.
            Date currentDate = currentDateRef.get();
            // The caller's Calendar is reused and left on the day after the returned date.
            calendar.setTime(firstDate);

            //判断当前日期是不是月末
            boolean isMonthEnd = false;
            // Detects a month-end start by stepping forward one day and checking whether the month
            // changes, then steps back so the calendar is at firstDate again.
            if (inoutCycleEnum.isMonthEnd()) {
                int month = calendar.get(Calendar.MONTH);

                calendar.add(Calendar.DAY_OF_MONTH, 1);
                int nextMonth = calendar.get(Calendar.MONTH);
                if (month != nextMonth) {
                    isMonthEnd = true;
                }
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            }

            // A start on or after the current date is due as it is. For example, firstDate 10
            // March with current date 5 March returns 10 March and stores 11 March.
            if (firstDate.compareTo(currentDate) >= 0) {
                calendar.add(Calendar.DATE, 1);
                currentDateRef.set(calendar.getTime());
                return firstDate;
            }

            // Each pass adds period units of the Calendar field, times repeatCycle; for example,
            // HALF_YEAR with repeatCycle 2 adds 12 months. checkInoutCycle keeps NULL, whose
            // period is 0, out of this step.
            int type = inoutCycleEnum.getType();
            int period = inoutCycleEnum.getPeriod();
            //按周期推进,直到不早于当前日期
            int offset = 0;
            // Worked case: MONTH, day 31, repeatCycle 1, firstDate 31 Jan 2023, current date 15
            // Mar 2023. Offset 1 gives 28 Feb, which stays at month end because February has no
            // 31st; offset 2 gives 31 Mar and ends the loop.
            while (currentDate.after(calendar.getTime())) {
                for (int i = 0; i < this.repeatCycle; i++) {
                    // Adding months can clamp the day. For example, Jan 31 plus 1 month gives Feb
                    // 28, so the whole offset is added to firstDate and notMonthEnd restores the
                    // day before comparing.
                    offset += period;
                }
                calendar.setTime(firstDate);
                calendar.add(type, offset);
                notMonthEnd(calendar);
            }

            // Keeps a month-end start on month ends. For example, a start of 30 April that reaches
            // 30 May becomes 31 May.
            if (isMonthEnd) {
                //调整到当月最后一天
                calendar.add(Calendar.MONTH, 1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            }

            notMonthEnd(calendar);

            Date nextTime = calendar.getTime();
            // Storing the day after the result means a later call with the same firstDate moves
            // past this due date.
            calendar.add(Calendar.DAY_OF_YEAR, 1);

            currentDateRef.set(calendar.getTime());

            return nextTime;
        }

        /**
         * 非月末日期矫正
         */
        private void notMonthEnd(Calendar calendar) {
            if (inoutCycleEnum.monthEnd) {
                return;
            }
            // WEEK and DAY cycles have needReset false, so they keep whatever date Calendar.add
            // produced.
            if (!inoutCycleEnum.isNeedReset()) {
                return;
            }

            //移到下个月
            calendar.add(Calendar.MONTH, 1);
            //设置为1号
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            //再回退一天
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            // After moving to the month's last day, the configured day is applied only if that
            // month has it. For example, day 30 in February leaves the 28th or 29th, while day 15
            // sets the 15th.
            int lastDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            if (lastDayOfMonth >= this.day) {
                calendar.set(Calendar.DAY_OF_MONTH, day);
            }
        }

        /**
         * 校验收支周期
         */
        private void checkInoutCycle() {
            // NULL has no Calendar field or period, so it is rejected with a business exception
            // before any date arithmetic.
            if (this.inoutCycleEnum == InoutCycleEnum.NULL) {
                throw new KDBizException(ResManager.loadKDString("无效的收支周期", "InoutCycleEnum_6", "tmc-fpm-common", new Object[0]));
            }
        }

    }
}

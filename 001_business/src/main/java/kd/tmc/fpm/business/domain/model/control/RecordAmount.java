/*
 * Accumulates actual and pre-occupied totals under one id. Construction turns null amounts into
 * zero, so both totals start non-null and the add methods can build on them.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * 执行管控分录单据聚合返回值
 *
 */
public class RecordAmount {

    private Long id;

    /**
     * 实占金额
     */
    private BigDecimal actRealAmount;

    /**
     * 预占金额
     */
    private BigDecimal preRealAmount;

    public RecordAmount(Long id) {
        this(id, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public RecordAmount(Long id, BigDecimal actRealAmount, BigDecimal preRealAmount) {
        this.id = id;
        this.actRealAmount = Objects.isNull(actRealAmount) ? BigDecimal.ZERO : actRealAmount;
        this.preRealAmount = Objects.isNull(preRealAmount) ? BigDecimal.ZERO : preRealAmount;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BigDecimal getActRealAmount() {
        return actRealAmount;
    }

    public BigDecimal getPreRealAmount() {
        return preRealAmount;
    }


    /**
     * Expects a non-null amount, whereas addPreRealAmount leaves its total unchanged when given
     * null.
     */
    public void addActRealAmount(BigDecimal actRealAmount) {
        this.actRealAmount = this.actRealAmount.add(actRealAmount);
    }

    public void addPreRealAmount(BigDecimal preRealAmount) {
        this.preRealAmount = Objects.isNull(preRealAmount) ? this.preRealAmount : this.preRealAmount.add(preRealAmount);
    }
}

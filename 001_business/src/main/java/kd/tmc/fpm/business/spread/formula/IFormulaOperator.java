package kd.tmc.fpm.business.spread.formula;

/**
 * @Description 公式操作符的接口，每个操作符都由该类扩展，便于在Formula类中容纳
 */
public interface IFormulaOperator {

}

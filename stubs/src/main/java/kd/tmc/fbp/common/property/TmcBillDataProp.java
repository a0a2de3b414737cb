package kd.tmc.fbp.common.property;

/**
 * Stand-in for the treasury base library's holder of the field names shared by bill entities.
 * The project's property classes extend it and declare every name they use themselves, so the
 * stand-in declares none.
 */
public class TmcBillDataProp {
}

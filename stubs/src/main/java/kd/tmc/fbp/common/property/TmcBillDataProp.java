package kd.tmc.fbp.common.property;

/**
 * Stand-in for the treasury base library's field names shared by bill entities; the project's
 * property classes extend it.
 */
public class TmcBillDataProp {
}

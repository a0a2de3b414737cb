package kd.tmc.fbp.common.builder.mode;

/**
 * Stand-in for the treasury base library's variable of a formula: the field path it names.
 */
public interface IVariableMode {

    String getVar();
}

package kd.bos.algo;

/**
 * Stand-in for the host platform's data set join kinds.
 */
public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}

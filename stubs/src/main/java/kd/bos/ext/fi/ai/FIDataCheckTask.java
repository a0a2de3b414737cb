package kd.bos.ext.fi.ai;

/**
 * Stand-in for the finance extension's data check task: runs one check and says whether the data
 * passed.
 */
public interface FIDataCheckTask {

    boolean execute();
}

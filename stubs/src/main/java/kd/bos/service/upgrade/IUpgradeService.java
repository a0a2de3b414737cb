package kd.bos.service.upgrade;

/**
 * Stand-in for the host platform's upgrade step: run after an app's upgrade scripts of a version.
 */
public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}

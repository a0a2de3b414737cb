/*
 * Declares locking over string targets, one at a time or as a set, in lock and tryLock forms with
 * optional waitTime and leaseTime, plus unLock for one target or a set.
 */
package kd.tmc.fpm.common;

import java.util.Set;

public interface Lock {

	boolean lock(String lockTarget);

	boolean lock(String lockTarget, Long waitTime);

	boolean tryLock(String lockTarget);

	boolean tryLock(String lockTarget, Long leaseTime);

	boolean tryLock(String lockTarget, Long waitTime, Long leaseTime);

	boolean batchLock(Set<String> lockTargets);

	boolean batchLock(Set<String> lockTargets, Long waitTime);

	boolean batchTryLock(Set<String> lockTargets);

	boolean batchTryLock(Set<String> lockTargets, Long leaseTime);

	boolean batchTryLock(Set<String> lockTargets, Long waitTime, Long leaseTime);

	void unLock(String lockTarget);

	void unLock(Set<String> lockTargets);
}

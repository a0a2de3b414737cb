/*
 * Declares a utility class that has no fields or methods.
 */
package kd.tmc.fpm.business.utils;

public class FpmDataLockUtils {
}

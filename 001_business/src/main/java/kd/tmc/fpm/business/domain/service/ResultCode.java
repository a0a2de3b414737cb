/*
 * Three outcome codes: success, error and rollback.
 */
package kd.tmc.fpm.business.domain.service;

public enum ResultCode {
    SUCCESS,
    ERROR,
    ROLLBACK;
}

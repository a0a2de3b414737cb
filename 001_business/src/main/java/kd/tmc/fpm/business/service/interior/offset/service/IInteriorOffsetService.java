/*
 * Declares an empty, deprecated interface with no methods for implementers to provide.
 */
package kd.tmc.fpm.business.service.interior.offset.service;

@Deprecated
public interface IInteriorOffsetService {
}

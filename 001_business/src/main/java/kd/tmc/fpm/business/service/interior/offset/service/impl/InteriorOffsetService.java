/*
 * Declares a deprecated implementation of IInteriorOffsetService with no members of its own.
 */
package kd.tmc.fpm.business.service.interior.offset.service.impl;

import kd.tmc.fpm.business.service.interior.offset.service.IInteriorOffsetService;

@Deprecated
public class InteriorOffsetService implements IInteriorOffsetService {
}

/*
 * Empty serializable type, marked deprecated, with no state.
 */
package kd.tmc.fpm.business.cache.data;

import java.io.Serializable;

@Deprecated
public class CacheCellStyleMeta implements Serializable {
}

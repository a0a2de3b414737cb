/*
 * Overrides nothing, so every LinkSearchSubParam default applies unchanged.
 */
package kd.tmc.fpm.common.param;

public class DefaultLinkSearchSubParamImpl implements LinkSearchSubParam {

}

/*
 * A runtime-kept marker for fields, which reflection can read; its compare element is true unless
 * a field sets it otherwise.
 */
package kd.tmc.fpm.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DispersionAnalysisAnnotation {

    /**是否对比，默认对比**/
    public boolean compare() default true;
}

/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package kd.tmc.fpm.business.service.interior.offset.service.compare;

public class TestCompareStartUp {

}

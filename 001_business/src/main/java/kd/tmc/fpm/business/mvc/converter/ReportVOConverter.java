/*
 * Declares an empty class with no fields, constructors or methods.
 */
package kd.tmc.fpm.business.mvc.converter;

public class ReportVOConverter {
}

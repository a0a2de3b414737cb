/*
 * Converts a value to a string and back; each implementation defines the format.
 */
package kd.tmc.fpm.business.cache.serialize;

public interface IFpmSerializer<T> {

    String serialize(T object);

    T deserialize(String serializeStr);
}

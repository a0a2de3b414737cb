package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * Stand-in for the host platform's multi-language text: a text with one value per language.
 */
public interface ILocaleString extends Serializable {

    /** The text of the current language (falls back to any stored language). */
    String getLocaleValue();
}

/*
 * Carries one status-bar area's values as five strings: key, text, w, fc and gr. Only the
 * constructor sets them and they are only read back through getters. The class is Serializable so
 * instances can be serialized with the data that holds them.
 */
package kd.tmc.fpm.business.spread.command.vo;

import java.io.Serializable;

public class StatusBarAreaVO implements Serializable {
    private String key;
    private String text;
    private String w;
    private String fc;
    private String gr;

    public StatusBarAreaVO(String key, String text, String w, String fc, String gr) {
        this.key = key;
        this.text = text;
        this.w = w;
        this.fc = fc;
        this.gr = gr;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }

    public String getW() {
        return w;
    }

    public String getFc() {
        return fc;
    }

    public String getGr() {
        return gr;
    }
}

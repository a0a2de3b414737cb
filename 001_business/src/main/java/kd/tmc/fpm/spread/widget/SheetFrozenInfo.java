/*
 * Carries the frozen-pane settings of one sheet as a serializable value: leading and trailing
 * frozen row and column counts, a frozen-line colour and a sheet index. The four counts are fixed
 * at construction, while the colour and the index are set afterwards.
 */
package kd.tmc.fpm.spread.widget;

import java.io.Serializable;

/**
 * 页签冻结信息：冻结的行数、列数（以及尾部冻结的行数、列数）、冻结线颜色和页签序号。
 */
public class SheetFrozenInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 冻结行数
     */
    private int r;
    /**
     * 尾部冻结行数
     */
    private int tr;
    /**
     * 冻结列数
     */
    private int c;
    /**
     * 尾部冻结列数
     */
    private int tc;
    /**
     * 冻结线颜色
     */
    private String flc;
    /**
     * 页签序号
     */
    private int si;

    /**
     * The constructor does not touch the colour or the index, so flc stays null and si stays 0
     * until setFlc and setSi are called.
     */
    public SheetFrozenInfo(int r, int tr, int c, int tc) {
        this.r = r;
        this.tr = tr;
        this.c = c;
        this.tc = tc;
    }

    public int getR() {
        return r;
    }

    public int getTr() {
        return tr;
    }

    public int getC() {
        return c;
    }

    public int getTc() {
        return tc;
    }

    public String getFlc() {
        return flc;
    }

    public void setFlc(String flc) {
        this.flc = flc;
    }

    public int getSi() {
        return si;
    }

    public void setSi(int si) {
        this.si = si;
    }
}

/*
 * Keeps one cell's style as widget-ready primitive values, so the object can be serialized
 * straight for the report widget. The alignment setters take enums but store their numeric values,
 * so the getters return ints rather than enums.
 */
package kd.tmc.fpm.spread.widget.style;

import java.io.Serializable;
import java.util.List;

/**
 * 单元格样式，属性名沿用报表控件的简写：
 * bkc 背景色、frc 字体颜色、fm 数字格式、ha 水平对齐、va 垂直对齐、l 锁定、ti 缩进、bls 边框线型、blc 边框颜色。
 */
public class CellStyleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 背景色，例如 "#F5F5F5"
     */
    private String bkc;
    /**
     * 字体颜色
     */
    private String frc;
    /**
     * 数字格式，例如 "#,##0.00"
     */
    private String fm;
    /**
     * 水平对齐值，见 HorizontalAlignEnum#getValue，默认左对齐
     */
    private int ha;
    /**
     * 垂直对齐值，见 VerticalAlignEnum#getValue
     */
    private int va;
    /**
     * 是否锁定
     */
    private boolean l;
    /**
     * 缩进
     */
    private int ti;
    /**
     * 边框线型，例如 "thin"
     */
    private List<String> bls;
    /**
     * 边框颜色
     */
    private List<String> blc;

    public String getBkc() {
        return bkc;
    }

    public void setBkc(String bkc) {
        this.bkc = bkc;
    }

    public String getFrc() {
        return frc;
    }

    public void setFrc(String frc) {
        this.frc = frc;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    /**
     * Returns the stored widget value. A style whose setHa was never called reads 0, which is
     * LEFT's value.
     */
    public int getHa() {
        return ha;
    }

    /**
     * null 时保持原对齐值
     */
    public void setHa(HorizontalAlignEnum ha) {
        if (ha != null) {
            // getValue is stored rather than the ordinal. For the three constants the two match
            // (LEFT 0, Center 1, RIGHT 2).
            this.ha = ha.getValue();
        }
    }

    public int getVa() {
        return va;
    }

    /**
     * As with setHa, a null argument leaves va unchanged. A never-set va reads 0, which is Top's
     * value.
     */
    public void setVa(VerticalAlignEnum va) {
        if (va != null) {
            this.va = va.getValue();
        }
    }

    public boolean isL() {
        return l;
    }

    public void setL(boolean l) {
        this.l = l;
    }

    public int getTi() {
        return ti;
    }

    public void setTi(int ti) {
        this.ti = ti;
    }

    /**
     * bls and blc are separate lists, and this class does not check that their lengths match.
     */
    public List<String> getBls() {
        return bls;
    }

    public void setBls(List<String> bls) {
        this.bls = bls;
    }

    public List<String> getBlc() {
        return blc;
    }

    public void setBlc(List<String> blc) {
        this.blc = blc;
    }
}

/*
 * Holds a named, numbered currency mapping tied to a bodySysId, made of MapConfig entries. Each
 * entry pairs one summary currency member id with a list of currency ids. Both classes are
 * serializable beans with no logic beyond getters and setters.
 */
package kd.tmc.fpm.common.bean;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class CurrencyMapConfig implements Serializable {

    /**
     * One mapping row: a summary currency member and the currency ids grouped under it.
     */
    public static class MapConfig implements Serializable {

        private Long sumCurrencyMemberId;

        /**
         * Starts as the shared immutable empty list, so the getter gives an empty list rather than
         * null until set, but adding to it throws UnsupportedOperationException; replace it
         * through the setter instead.
         */
        private List<Long> subMainReportCurrencyId = Collections.emptyList();

        public Long getSumCurrencyMemberId() {
            return sumCurrencyMemberId;
        }

        public void setSumCurrencyMemberId(Long sumCurrencyMemberId) {
            this.sumCurrencyMemberId = sumCurrencyMemberId;
        }

        public List<Long> getSubMainReportCurrencyId() {
            return subMainReportCurrencyId;
        }

        public void setSubMainReportCurrencyId(List<Long> subMainReportCurrencyId) {
            this.subMainReportCurrencyId = subMainReportCurrencyId;
        }
    }

    private String name;

    private String number;

    private Long bodySysId;

    /**
     * Unlike the inner list, this stays null until set.
     */
    private List<MapConfig> mapConfigList;

    public CurrencyMapConfig() {
    }

    /**
     * Fills only bodySysId; name, number and mapConfigList stay null.
     */
    public CurrencyMapConfig(Long bodySysId) {
        this.bodySysId = bodySysId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getBodySysId() {
        return bodySysId;
    }

    public void setBodySysId(Long bodySysId) {
        this.bodySysId = bodySysId;
    }

    public List<MapConfig> getMapConfigList() {
        return mapConfigList;
    }

    public void setMapConfigList(List<MapConfig> mapConfigList) {
        this.mapConfigList = mapConfigList;
    }
}

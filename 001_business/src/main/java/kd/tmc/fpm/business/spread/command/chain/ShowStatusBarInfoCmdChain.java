/*
 * Turns a list of status-bar area descriptions into parameter maps and hands them to the spread
 * invoker as status-bar text when the command runs. The command step calls the builder, which
 * walks the stored list once and builds one map per area. The list is captured at construction and
 * read only when the command runs.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.vo.StatusBarAreaVO;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.SpreadProperties;

public class ShowStatusBarInfoCmdChain extends AbsSpreadCommand {
    /**
     * Areas to render, in the order they should appear; null or empty means nothing is sent to the
     * invoker.
     */
    private List<StatusBarAreaVO> statusBarAreaLst;

    public ShowStatusBarInfoCmdChain(SpreadCommandInvoker invoker, List<StatusBarAreaVO> statusBarAreaLst) {
        super(invoker);
        this.statusBarAreaLst = statusBarAreaLst;
    }

    /**
     * The invoker is called only when at least one area map was built, so a null or empty area
     * list leaves the status bar unchanged.
     */
    @Override
    protected void command(SpreadCommandInvoker invoker) {
        List<Map<String, Object>> showStatusBarAreaInfoParams = getShowStatusBarAreaInfoParams();
        if(EmptyUtil.isNoEmpty(showStatusBarAreaInfoParams)) {
            invoker.setStatusBarText(showStatusBarAreaInfoParams);
        }
    }

    private List<Map<String, Object>> getShowStatusBarAreaInfoParams(){
        // Returns null rather than an empty list for a missing or empty input, which the caller
        // treats as "nothing to show".
        if(this.statusBarAreaLst == null || this.statusBarAreaLst.isEmpty()) return null;
        List<Map<String, Object>> areaList = new ArrayList<>(this.statusBarAreaLst.size());
        for (StatusBarAreaVO statusBarAreaVO : this.statusBarAreaLst) {
            areaList.add(this.generateParam(statusBarAreaVO));
        }
        return areaList;
    }

    /**
     * Builds one flat area map holding key and text, plus a nested style map stored under its own
     * property key.
     */
    private Map<String, Object> generateParam(StatusBarAreaVO statusBarAreaVO) {
        // LinkedHashMap keeps the entries in insertion order, so the key is written before the
        // text and the style.
        Map<String, Object> area = new LinkedHashMap<>();
        area.put(SpreadProperties.SetDisplayContentMethod.key.k(), statusBarAreaVO.getKey());
        area.put(SpreadProperties.SetDisplayContentMethod.TEXT.k(), statusBarAreaVO.getText());
        Map<String, Object> areaStyle = new LinkedHashMap<>();
        areaStyle.put(SpreadProperties.SetDisplayContentMethod.w.k(), statusBarAreaVO.getW());
        areaStyle.put(SpreadProperties.SetDisplayContentMethod.fc.k(), statusBarAreaVO.getFc());
        areaStyle.put(SpreadProperties.SetDisplayContentMethod.gr.k(), statusBarAreaVO.getGr());
        area.put(SpreadProperties.SetDisplayContentMethod.s.k(), areaStyle);
        return area;
    }

}

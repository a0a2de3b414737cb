/*
 * Clears two status-bar areas and then shows the bill and plan status text in one of them, as a
 * two-command chain whose head is returned.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCmdChainGenerator;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.ClearStatusBarTextCmdChain;
import kd.tmc.fpm.business.spread.command.chain.ShowStatusBarInfoCmdChain;
import kd.tmc.fpm.business.spread.command.vo.StatusBarAreaVO;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

public class ShowBillStatusAndCellAcctInfoOnStatusBarGenerator implements ISpreadCmdChainGenerator {
    /**
     * Area keys shared by the clear step and the show step; the text is placed only under the
     * status key.
     */
    private static final String KEY_REPORTANDBILLSTATUS = "STATUS_AREA";
    private static final String KEY_ACCTNAME = "ACCTNAME_AREA";
    @Override
    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, String billStatus, String planStatus) {
        AbsSpreadCommand spreadCommand = new ClearStatusBarTextCmdChain(invoker, KEY_REPORTANDBILLSTATUS, KEY_ACCTNAME);
        List<StatusBarAreaVO> statusBarAreaLst = new ArrayList<>(2);
        StatusBarAreaVO billAndReportStatusInfoArea = new StatusBarAreaVO(KEY_REPORTANDBILLSTATUS,
                String.format("%s：%s", billStatus, planStatus), "80pt",
                "#000000", "flex-start");
        statusBarAreaLst.add(billAndReportStatusInfoArea);
        // The clear command runs first so old text is removed before the new area is set.
        spreadCommand.setNextCommand(new ShowStatusBarInfoCmdChain(invoker, statusBarAreaLst)).recordTailCommand(spreadCommand);
        return spreadCommand;
    }
}

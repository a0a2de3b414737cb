/*
 * Builds the default command chain for a spread: first the toolbar is closed with its expand
 * button flag false, then context-menu items are split into a shown set and a hidden set. The
 * shown set is a fixed list of copy, cut, paste variants, clear-contents and filter, plus any
 * extra items given at construction. Every other enum value goes to the hidden set.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCmdChainGenerator;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.SetVisibleOfToolbarItemOrRightKeyMenuItemChain;
import kd.tmc.fpm.business.spread.command.chain.SpreadToolbarOpChain;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;

public class InitialToolbarAndRightKeyItemGenerator implements ISpreadCmdChainGenerator {
    /**
     * Optional additional menu items to show; null or empty adds nothing beyond the fixed list.
     */
    private List<ContextMenuItemsEnum> extraMenuItems = null;

    public InitialToolbarAndRightKeyItemGenerator() {}

    public InitialToolbarAndRightKeyItemGenerator(List<ContextMenuItemsEnum> extraMenuItems) {
        this.extraMenuItems = extraMenuItems;
    }

    @Override
    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker) {
        // 初始化工具栏和右键菜单项
        AbsSpreadCommand absSpreadCommand = new SpreadToolbarOpChain(invoker, false, false);
        // Starts from every ContextMenuItemsEnum value so that any item not explicitly shown ends
        // up hidden.
        List<ContextMenuItemsEnum> hiddenItems = new ArrayList<>(14);
        ContextMenuItemsEnum[] menuItems = ContextMenuItemsEnum.values();
        hiddenItems.addAll(Arrays.asList(menuItems));
        List<ContextMenuItemsEnum> showItems = new ArrayList<>(10);
        showItems.add(ContextMenuItemsEnum.COPY);
        showItems.add(ContextMenuItemsEnum.CUT);
        showItems.add(ContextMenuItemsEnum.PASTEOPTIONS);
        showItems.add(ContextMenuItemsEnum.PASTEALL);
        showItems.add(ContextMenuItemsEnum.PASTEFORMULA);
        showItems.add(ContextMenuItemsEnum.PASTEVALUES);
        showItems.add(ContextMenuItemsEnum.PASTEFORMATTING);
        showItems.add(ContextMenuItemsEnum.PASTEVALUESFORMATTING);
        showItems.add(ContextMenuItemsEnum.PASTEFORMULAFORMATTING);
        showItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
        showItems.add(ContextMenuItemsEnum.FILTER);
        if(EmptyUtil.isNoEmpty(this.extraMenuItems)) {
            showItems.addAll(this.extraMenuItems);
        }
        // removeAll drops every item present in showItems, so an item is never both shown and
        // hidden. With no extras, hidden is all values minus the 11 fixed items.
        hiddenItems.removeAll(showItems);
        // The toolbar command is the head; the visibility command is appended, and
        // recordTailCommand receives the head so the chain can be run from it.
        absSpreadCommand.setNextCommand(new SetVisibleOfToolbarItemOrRightKeyMenuItemChain(invoker, hiddenItems, showItems, null, null))
                .recordTailCommand(absSpreadCommand);
        return absSpreadCommand;
    }
}

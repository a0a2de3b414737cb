/*
 * Changes which context menu items and toolbar items are shown or enabled. Menu enums are turned
 * into one-element string arrays of their numbers. The show items are added to the menu before the
 * hide and show call, and toolbar lock and release lists pass to the invoker as given.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.ToolBarItemsEnum;
import kd.tmc.fpm.spread.widget.style.ContextMenuWorkArea;

/**
 * 设置工具栏项或右键菜单项可见的命令链
 */
public class SetVisibleOfToolbarItemOrRightKeyMenuItemChain extends AbsSpreadCommand {
    /**
     * 待隐藏的右键菜单项集合
     */
    private List<ContextMenuItemsEnum> rightKeyMeanHiddenItems;
    /**
     * 待不可用的工具栏项集合
     */
    private List<ToolBarItemsEnum> toolbarLockItems;
    /**
     * 待设显示的右键菜单项集合
     */
    private List<ContextMenuItemsEnum> rightKeyMeanShowItems;
    /**
     * 待设置可用的工具栏项集合
     */
    private List<ToolBarItemsEnum> toolbarReleaseItems;

    public SetVisibleOfToolbarItemOrRightKeyMenuItemChain(SpreadCommandInvoker invoker,
                                                          List<ContextMenuItemsEnum> rightKeyMeanHiddenItems,
                                                          List<ContextMenuItemsEnum> rightKeyMeanShowItems,
                                                          List<ToolBarItemsEnum> toolbarLockItems,
                                                          List<ToolBarItemsEnum> toolbarReleaseItems) {
        super(invoker);
        this.rightKeyMeanHiddenItems = rightKeyMeanHiddenItems;
        this.toolbarLockItems = toolbarLockItems;
        this.rightKeyMeanShowItems = rightKeyMeanShowItems;
        this.toolbarReleaseItems = toolbarReleaseItems;
    }


    @Override
    protected void command(SpreadCommandInvoker invoker) {
        /*解析动作类型，弹出右键可见的隐藏右键菜单项*/
        List<String[]> hiddinItems = null;

        // Stays null when the list is null or empty. Null entries are dropped.
        if (EmptyUtil.isNoEmpty(rightKeyMeanHiddenItems)) {
            hiddinItems = rightKeyMeanHiddenItems.stream().filter(Objects::nonNull).map(o -> new String[]{o.getNumber()})
                    .collect(Collectors.toList());
        }

        List<String[]> showItems = null;

        if (EmptyUtil.isNoEmpty(rightKeyMeanShowItems)) {
            showItems = rightKeyMeanShowItems.stream().filter(Objects::nonNull).map(o -> new String[]{o.getNumber()})
                    .collect(Collectors.toList());
        }


        // Every show item is added with a work area whose flags are all set. Unlike the arrays
        // above, this loop runs for a non-null list even when it is empty.
        ContextMenuWorkArea contextMenuWorkArea = new ContextMenuWorkArea();
        contextMenuWorkArea.setAllTrue();

        if (rightKeyMeanShowItems != null) {
            for (ContextMenuItemsEnum item : rightKeyMeanShowItems) {
                invoker.addContextMenuItems(item.getNumber(), item.getName(), contextMenuWorkArea);
            }
        }

        // Items added in the loop above exist before they are shown here, so this call must stay
        // after the loop.
        invoker.hideContextSubMenuItems(hiddinItems, showItems);
        // The toolbar lists are passed unfiltered, null included.
        invoker.lockToolbarItems(toolbarLockItems, toolbarReleaseItems);
    }

}

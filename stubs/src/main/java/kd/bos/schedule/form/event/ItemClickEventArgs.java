package kd.bos.schedule.form.event;

/**
 * Stand-in for the host platform's event of a click on a menu item of a background task entry.
 */
public class ItemClickEventArgs {

    private final String itemKey;

    public ItemClickEventArgs(String itemKey) {
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}

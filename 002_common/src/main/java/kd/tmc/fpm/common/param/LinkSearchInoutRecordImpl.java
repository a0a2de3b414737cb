/*
 * Shows the list for any non-empty result and keeps every other default.
 */
package kd.tmc.fpm.common.param;

public class LinkSearchInoutRecordImpl implements LinkSearchSubParam {

    @Override
    public boolean showFormList(int size) {
        return size > 0;
    }
}

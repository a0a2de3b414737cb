/*
 * Runs compare handlers in the order they were added. Each handler calls doHandle back to advance
 * a shared index, and the index is never reset, so one chain instance runs its handlers only once.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import java.util.ArrayList;
import java.util.List;

public class InspectHandlerChain {
    private final List<CompareHandler> handlerList = new ArrayList<>(10);

    private int index;

    public InspectHandlerChain() {
        this.index = 0;
    }

    public InspectHandlerChain addHandler(CompareHandler handler) {
        handlerList.add(handler);
        return this;
    }

    public void doHandle(InspectChainContext context) {
        // Past the last handler the call simply returns, and the nested calls unwind.
        if (index < handlerList.size()) {
            CompareHandler compareHandler = handlerList.get(index);
            index++;
            compareHandler.doHandle(context,this);
        }
    }

}

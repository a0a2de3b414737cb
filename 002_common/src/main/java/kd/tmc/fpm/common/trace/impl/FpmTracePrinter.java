/*
 * Turns a flat list of reported spans into a tree and logs it as a timing table. print wraps each
 * span and links every non-root wrap under its parent's wrap. It requires exactly one root, then
 * walks the tree depth first from the root. The walk appends a header, one summary line per span
 * and one row per tag. Percentages are taken against the summed cost of the spans directly under
 * the root.
 */
package kd.tmc.fpm.common.trace.impl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTraceSpanPrinter;
import kd.tmc.fpm.common.trace.Tick;

public class FpmTracePrinter implements IFpmTraceSpanPrinter {

    private static Log logger = LogFactory.getLog(FpmTracePrinter.class);

    /**
     * Sum in milliseconds of the first-level spans' costs, set on each print call; every
     * percentage in the report is relative to it.
     */
    private long totalTimeMs;

    private StringBuilder contentBuilder;


    @Override
    public void print(List<IFpmTraceSpan> spanList) {
        // 处理成树结构
        try {
            this.contentBuilder = new StringBuilder();
            // FpmTraceSpan keeps Object equality, so spans are matched by identity.
            Map<IFpmTraceSpan, TraceSpanWrap> wrapMap = new HashMap<>(spanList.size());
            List<TraceSpanWrap> firstLevelSpanWrapList = new LinkedList<>();
            TraceSpanWrap rootWrap = null;
            for (final IFpmTraceSpan span : spanList) {
                // This reuses the wrap made earlier if this span already appeared in the list as
                // some other span's parent.
                TraceSpanWrap wrap = wrapMap.computeIfAbsent(span, o -> new TraceSpanWrap(span));
                if (!span.isRoot()) {
                    IFpmTraceSpan parent = span.getParent();
                    TraceSpanWrap pWrap = wrapMap.get(parent);
                    // A parent that is not itself in the list still gets a wrap so its children
                    // can attach. It is only linked into the tree when it is iterated itself, so
                    // otherwise its subtree is not printed.
                    if (pWrap == null) {
                        pWrap = new TraceSpanWrap(parent);
                        wrapMap.put(parent, pWrap);
                    }
                    // 添加到孩子节点
                    pWrap.children.add(wrap);
                    if (parent.isRoot()) {
                        firstLevelSpanWrapList.add(wrap);
                    }
                } else {
                    // A second root in the list is rejected.
                    if (rootWrap != null) {
                        throw new IllegalArgumentException("The spanList contains more than one root.");
                    }
                    rootWrap = wrap;
                }
                wrapMap.put(span, wrap);
            }

            if (rootWrap == null) {
                throw new IllegalArgumentException("The spanList has no root.");
            }

            // Sets the root's children to its direct children in list order.
            rootWrap.children = firstLevelSpanWrapList;


            // getTotalCost is in nanoseconds and the root's own cost is never read, because
            // FpmTraceSpanRoot throws there. Example: first-level spans of 1,500,000,000 ns and
            // 500,000,000 ns give 2000 ms.
            this.totalTimeMs = rootWrap.children.stream().mapToLong(o -> o.span.getTotalCost()).sum() / 1000 / 1000;
            buildPrintContent(null, rootWrap, -1);
            printContent(contentBuilder.toString());
        } catch (Exception ex) {
            // Any failure, including the root checks above, is logged here and does not reach the
            // caller of print.
            logger.error(ex);
        }

    }

    /**
     * Walks the tree depth first: level is -1 for the root, 0 for its direct children, and one
     * more for each nesting step. pSpan is null only for the root, which is why the parent name is
     * read only in the non-root branch.
     */
    private void buildPrintContent(TraceSpanWrap pSpan, TraceSpanWrap span, int level) {
        // A root with no children means nothing was traced, so nothing is appended.
        if (span.span.isRoot() && span.children.size() == 0) {
            return;
        }
        IFpmTraceSpan innerSpan = span.span;

        if (span.span.isRoot()) {
            contentBuilder.append('\n')
                   .append(String.format("----------------总运行时间: %d ms----------------", this.totalTimeMs))
                   .append('\n');
            contentBuilder.append("运行时间(ms)\t\t运行次数\t\t耗时比例\t\t层级\t\t任务名").append('\n');

        } else {
            final long currTotalCostMs = span.span.getTotalCost() / 1000 / 1000;
            // Integer percent of the first-level total, so 300 ms out of 2000 ms gives 15; a total
            // under one millisecond shows 100 instead of dividing by zero.
            int currTotalPercent = totalTimeMs == 0 ? 100 : (int) (currTotalCostMs * 100 / totalTimeMs);
            contentBuilder.append("[")
                    .append("Name: ")
                    .append(span.span.getName())
                    .append(", pName: ")
                    .append(pSpan.span.getName())
                    .append(", total cost: ")
                    .append(currTotalCostMs)
                    .append("ms(")
                    .append(currTotalPercent)
                    .append("%)]")
                    .append('\n');
            // Tag rows come from this span's own ticker, longest first; the root never reaches
            // this line, because its getTickInfo throws.
            Map<String, Tick> costMap = innerSpan.getTickInfo();
            if (!costMap.isEmpty()) {
                costMap.entrySet().stream()
                        .sorted((o1, o2) -> Long.compare(o2.getValue().getCostMs(), o1.getValue().getCostMs()))
                        .forEach(entry -> {
                            String taskName = entry.getKey();
                            Long cost = entry.getValue().getCostMs();
                            Long count = entry.getValue().getCnt();
                            // A tag's share is taken against the overall first-level total, not
                            // against its own span's cost.
                            int timePercent = totalTimeMs == 0 ? 100 : (int) ((float)cost*100/(float)totalTimeMs);
                            contentBuilder.append(String.format("%010d\t\t%06d\t\t%02d%%\t\t\t%d\t\t%s",
                                    cost, count, timePercent, level, taskName)).append('\n');
                        });
            }
        }


        for (TraceSpanWrap child : span.children) {
            buildPrintContent(span, child, level + 1);
        }
    }

    private void printContent(String content) {
        logger.info(content);
    }



    private static class TraceSpanWrap {
        IFpmTraceSpan span;
        List<TraceSpanWrap> children = new LinkedList<>();

        TraceSpanWrap(IFpmTraceSpan span) {
            this.span = span;
        }
    }
}

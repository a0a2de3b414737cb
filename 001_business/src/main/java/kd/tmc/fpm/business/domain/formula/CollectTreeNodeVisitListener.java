/*
 * Records every tree node a graph walk reaches, without changing any of them, giving callers the
 * set of nodes the walk touched.
 */
package kd.tmc.fpm.business.domain.formula;

import java.util.HashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;

public class CollectTreeNodeVisitListener implements DAGNodeVisitListener<TreeNode> {

    private static final Log logger = LogFactory.getLog(CollectTreeNodeVisitListener.class);

    private Set<TreeNode> reCalcValSet = new HashSet<>();

    @Override
    public void visit(DAGNode<TreeNode> node) {
        // Duplicates are dropped by the set when a node is reached more than once.
        reCalcValSet.add(node.getVal());
    }

    public Set<TreeNode> getReCalcValSet() {
        return reCalcValSet;
    }

    public void setReCalcValSet(Set<TreeNode> reCalcValSet) {
        this.reCalcValSet = reCalcValSet;
    }
}

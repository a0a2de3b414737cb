/*
 * Builds small graphs by hand with DAGManager and prints each node as a DAGVisit reaches it. Each
 * method chains get(...).addEdge(...), relying on get to create missing nodes. main runs only
 * testUpdatedMap1.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.util.Objects;

/**
 * DAG测试
 *
 */
public class DAGTest {

    /**
     * F3, F4 and F5 form a group with no edge to the other nodes, so the full walk also has to
     * reach a separate component.
     */
    public static void testInitMap() {
        DAGManager<String> dagImpl = new DAGManager<>();
        dagImpl.get("A1").addEdge(new DAGEdge<>(dagImpl.get("A3")));
        dagImpl.get("A1").addEdge(new DAGEdge<>(dagImpl.get("A4")));
        // B2 is the destination of edges from A2, A4 and B4, so it is reached by several paths.
        dagImpl.get("A2").addEdge(new DAGEdge<>(dagImpl.get("B2")));
        dagImpl.get("A2").addEdge(new DAGEdge<>(dagImpl.get("C1")));
        dagImpl.get("A4").addEdge(new DAGEdge<>(dagImpl.get("B11")));
        dagImpl.get("A4").addEdge(new DAGEdge<>(dagImpl.get("B2")));
        dagImpl.get("B2").addEdge(new DAGEdge<>(dagImpl.get("C1")));
        dagImpl.get("B2").addEdge(new DAGEdge<>(dagImpl.get("C2")));
        dagImpl.get("B3").addEdge(new DAGEdge<>(dagImpl.get("A2")));
        dagImpl.get("B3").addEdge(new DAGEdge<>(dagImpl.get("C2")));
        dagImpl.get("B3").addEdge(new DAGEdge<>(dagImpl.get("C1")));
        dagImpl.get("B4").addEdge(new DAGEdge<>(dagImpl.get("B2")));
        dagImpl.get("B4").addEdge(new DAGEdge<>(dagImpl.get("C2")));
        dagImpl.get("C2").addEdge(new DAGEdge<>(dagImpl.get("C1")));
        dagImpl.get("F3").addEdge(new DAGEdge<>(dagImpl.get("F4")));
        dagImpl.get("F3").addEdge(new DAGEdge<>(dagImpl.get("F5")));
        System.out.println("-----------节点遍历------------");
        DAGVisit<String> dagVisit= new DAGVisit<>(dagImpl);
        dagVisit.addNodeVisitListener(node -> System.out.println(String.format("node(%s) visited!",Objects.toString(node))));
        dagVisit.visitAllNodes(false);
    }

    /**
     * Every edge of testInitMap appears here turned around; for example, A1→A3 becomes A3→A1.
     */
    public static void testUpdatedMap() {
        DAGManager<String> dagImpl = new DAGManager<>();
        dagImpl.get("A3").addEdge(new DAGEdge<>(dagImpl.get("A1")));
        dagImpl.get("A4").addEdge(new DAGEdge<>(dagImpl.get("A1")));
        dagImpl.get("B2").addEdge(new DAGEdge<>(dagImpl.get("A2")));
        dagImpl.get("C1").addEdge(new DAGEdge<>(dagImpl.get("A2")));
        dagImpl.get("B11").addEdge(new DAGEdge<>(dagImpl.get("A4")));
        dagImpl.get("B2").addEdge(new DAGEdge<>(dagImpl.get("A4")));
        dagImpl.get("C1").addEdge(new DAGEdge<>(dagImpl.get("B2")));
        dagImpl.get("C2").addEdge(new DAGEdge<>(dagImpl.get("B2")));
        dagImpl.get("A2").addEdge(new DAGEdge<>(dagImpl.get("B3")));
        dagImpl.get("C2").addEdge(new DAGEdge<>(dagImpl.get("B3")));
        dagImpl.get("C1").addEdge(new DAGEdge<>(dagImpl.get("B3")));
        dagImpl.get("B2").addEdge(new DAGEdge<>(dagImpl.get("B4")));
        dagImpl.get("C2").addEdge(new DAGEdge<>(dagImpl.get("B4")));
        dagImpl.get("C1").addEdge(new DAGEdge<>(dagImpl.get("C2")));
        dagImpl.get("F4").addEdge(new DAGEdge<>(dagImpl.get("F3")));
        dagImpl.get("F5").addEdge(new DAGEdge<>(dagImpl.get("F3")));
        System.out.println("-----------节点遍历------------");
        DAGVisit<String> dagVisit= new DAGVisit<>(dagImpl);
        dagVisit.addNodeVisitListener(node -> System.out.println(String.format("node(%s) visited!",Objects.toString(node))));
        // getRevertMap turns the edges back, so the walk starts from F5 in that separate reversed
        // graph, where F5 has no outgoing edges. That node is not the F5 stored in dagImpl itself.
        dagVisit.orderVisitNode(dagImpl.getRevertMap().get("F5"));
    }

    /**
     * B10 is reached from both B9 and B16, so the walk starts at a node with two predecessors. The
     * weights DAGManager computes here are: B10, B11 and B14 are 0; B16 is 1; B9 is 2; B13 is 3;
     * and B4 is 3 + 4 = 7.
     */
    public static void testUpdatedMap1() {
        DAGManager<String> dagImpl = new DAGManager<>();
        dagImpl.get("B4").addEdge(new DAGEdge<>(dagImpl.get("B9")));
        dagImpl.get("B4").addEdge(new DAGEdge<>(dagImpl.get("B13")));
        dagImpl.get("B9").addEdge(new DAGEdge<>(dagImpl.get("B10")));
        dagImpl.get("B9").addEdge(new DAGEdge<>(dagImpl.get("B11")));
        dagImpl.get("B13").addEdge(new DAGEdge<>(dagImpl.get("B14")));
        dagImpl.get("B13").addEdge(new DAGEdge<>(dagImpl.get("B16")));
        dagImpl.get("B16").addEdge(new DAGEdge<>(dagImpl.get("B10")));
        System.out.println("-----------节点遍历------------");
        DAGVisit<String> dagVisit= new DAGVisit<>(dagImpl);
        dagVisit.addNodeVisitListener(node -> System.out.println(String.format("node(%s) visited!",Objects.toString(node))));
        dagVisit.orderVisitNode(dagImpl.get("B10"));
    }

    public static void main(String[] args) {
        testUpdatedMap1();
    }
}

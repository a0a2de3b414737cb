/*
 * Converts a DAGManager's head nodes, their outgoing edges and their formulas into nested JSON
 * arrays, and rebuilds a manager from that text. Serialize walks only the head set; destination
 * nodes are written by value alone. Deserialize resets nodeMap on each call and shares one DAGNode
 * per value through it, so a value that appears both as a head and as a destination becomes a
 * single node. It then hands the head set to a new manager's rebuild. A formula is stored as [left
 * name, operand names, operand type ordinals, symbol groups].
 */
package kd.tmc.fpm.business.cache.serialize;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;

import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.business.spread.formula.impl.DAGEdge;
import kd.tmc.fpm.business.spread.formula.impl.DAGManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;

/**
 * Each head node becomes [value, destination values?, formula?]; a node with a formula but no
 * edges is written as [value, [], formula], so the formula keeps its own position.
 */
public class DagManagerSerializer<T> implements IFpmSerializer<DAGManager<T>> {

    /**
     * Value-to-node lookup for the current deserialize call only; it depends on T's equals and
     * hashCode.
     */
    private Map<T, DAGNode<T>> nodeMap;

    @Override
    public String serialize(DAGManager<T> object) {
        Set<DAGNode<T>> headSet = object.getHeadSet();
        JSONArray headArr = new JSONArray();
        // A destination node's own edges and formula are written only if that node is also in the
        // head set.
        for (DAGNode<T> head : headSet) {
            JSONArray nodeArr = new JSONArray();
            //1. 自由节点
            T val = head.getVal();
            nodeArr.add(val);

            //2. 依赖边
            Set<DAGEdge<T>> edges = head.getEdges();
            if (edges != null && edges.size() > 0) {
                JSONArray edge = buildEdge(edges);
                nodeArr.add(edge);
            } else if (head.getFormula() != null) {
                nodeArr.add(new JSONArray());
            }

            //3. 公式
            Formula formula = head.getFormula();
            if (formula != null) {
                nodeArr.add(buildFormula(formula));
            }

            headArr.add(nodeArr);
        }
        return headArr.toJSONString();
    }

    @Override
    public DAGManager<T> deserialize(String serializeStr) {
        nodeMap = new HashMap<>(8);

        Set<DAGNode<T>> headSet = new HashSet<>(8);
        JSONArray headSetArr = JSON.parseArray(serializeStr);
        for (int i = 0; i < headSetArr.size(); i++) {
            JSONArray nodeArr = headSetArr.getJSONArray(i);
            //1. 自由节点
            T val = nodeArr.getObject(0, new TypeReference<T>(){}.getType());
            DAGNode<T> node = getOrCreateNode(val);

            //2. 依赖边
            if (nodeArr.size() > 1) {
                JSONArray edgeArr = nodeArr.getJSONArray(1);
                Set<DAGEdge<T>> edges = parseEdge(edgeArr);
                node.setEdges(edges);
            }

            //3. 公式
            if (nodeArr.size() > 2) {
                JSONArray formulaArr = nodeArr.getJSONArray(2);
                Formula formula = parseFormula(formulaArr);
                node.setFormula(formula);
            }

            headSet.add(node);
        }

        DAGManager<T> manager = new DAGManager<>();
        manager.rebuild(headSet);
        return manager;
    }

    private DAGNode<T> getOrCreateNode(T val) {
        // If a value repeats, the existing node is returned. For example, B as a destination of
        // both A and D yields one node B with two incoming edges.
        return nodeMap.computeIfAbsent(val, o -> new DAGNode<>(val));
    }

    private JSONArray buildEdge(Set<DAGEdge<T>> edges) {
        JSONArray edgeArr = new JSONArray();
        for (DAGEdge<T> edge : edges) {
            // Only the destination's value is kept for each edge.
            T val = edge.getDestNode().getVal();
            edgeArr.add(val);
        }
        return edgeArr;
    }

    private Set<DAGEdge<T>> parseEdge(JSONArray edgeArr) {
        Set<DAGEdge<T>> edgeSet = new HashSet<>(8);
        for (int i = 0; i < edgeArr.size(); i++) {
            DAGEdge<T> edge = new DAGEdge<>();
            edgeSet.add(edge);

            T val = edgeArr.getObject(i, new TypeReference<T>(){}.getType());
            DAGNode<T> destNode = getOrCreateNode(val);
            edge.setDestNode(destNode);
        }
        return edgeSet;
    }

    private JSONArray buildFormula(Formula formula) {
        JSONArray formulaArr = new JSONArray();
        FormulaOperationVal leftVal = formula.getLeftVal();
        formulaArr.add(leftVal.getName());

        Deque<IFormulaOperator> operatorList = formula.getOperator();

        JSONArray valArr = new JSONArray();
        JSONArray valTypeArr = new JSONArray(); //记录 value 的类型
        JSONArray symbolListArr = new JSONArray();
        formulaArr.add(valArr);
        formulaArr.add(valTypeArr);
        formulaArr.add(symbolListArr);

        // Symbols are grouped around operands. Group 0 holds the symbols before the first operand,
        // and group k holds those after operand k, so with any operand there is one more group
        // than operands. For B PLUS C: B opens an empty group 0 and then group 1, PLUS goes into
        // group 1, and C opens group 2. The result is ["A",["B","C"],[tB,tC],[[],[PLUS],[]]], with
        // each symbol stored as its ordinal.
        JSONArray symbolArr = null;
        for (IFormulaOperator operator : operatorList) {
            if (operator instanceof FormulaOperationVal) {
                if(symbolArr == null) {
                    symbolListArr.add(new JSONArray());
                }
                symbolArr = new JSONArray();
                symbolListArr.add(symbolArr);

                valArr.add(((FormulaOperationVal) operator).getName());
                // Types and symbols are stored by enum ordinal, so reordering either enum's
                // constants changes how stored strings decode.
                valTypeArr.add(((FormulaOperationVal) operator).getValType().ordinal());
            } else if (operator instanceof FormulaOperatorSymbol) {
                // A symbol before any operand opens group 0, so the next operand does not add
                // another empty group.
                if (symbolArr == null) {
                    symbolArr = new JSONArray();
                    symbolListArr.add(symbolArr);
                }
                symbolArr.add(((FormulaOperatorSymbol) operator).getOpSymbol().ordinal());
            }
        }
        return formulaArr;
    }

    private Formula parseFormula(JSONArray formulaArr) {
        Formula formula = new Formula();
        LinkedList<IFormulaOperator> operatorQueue = new LinkedList<>();

        String leftVar = formulaArr.getString(0);
        // Only the left value's name is stored, and it is reused for both constructor arguments;
        // its value type is not restored.
        formula.setLeftVal(new FormulaOperationVal(leftVar, leftVar));

        JSONArray valueArr = formulaArr.getJSONArray(1);
        JSONArray valueTypeArr = formulaArr.getJSONArray(2);
        JSONArray symbolListArr = formulaArr.getJSONArray(3);
        // Interleaves the groups back into infix order: for i > 0 it first pushes operand i-1,
        // then group i's symbols. For [[],[PLUS],[]] this gives B, PLUS, C.
        for (int i = 0; i < symbolListArr.size(); i++) {
            if (i > 0) {
                String value = valueArr.getString(i - 1);
                Integer ordinate = valueTypeArr.getInteger(i - 1);
                FormulaOperationValType valTypeByOrdinate = getValTypeByOrdinate(ordinate);

                FormulaOperationVal val = new FormulaOperationVal(value, value);
                val.setValType(valTypeByOrdinate);
                operatorQueue.add(val);
            }
            JSONArray symbolArray = symbolListArr.getJSONArray(i);


            for (int j = 0; j < symbolArray.size(); j++) {
                Integer ordinate = symbolArray.getInteger(j);
                FormulaSymbolEnum symbolEnum = getByOrdinate(ordinate);
                FormulaOperatorSymbol symbol = new FormulaOperatorSymbol(symbolEnum);
                operatorQueue.add(symbol);
            }
        }
        formula.setOperator(operatorQueue);
        return formula;
    }

    /**
     * Linear scan of values(); an ordinal with no matching constant returns null.
     */
    private FormulaSymbolEnum getByOrdinate(int ordinate) {
        for (FormulaSymbolEnum value : FormulaSymbolEnum.values()) {
            if (value.ordinal() == ordinate) {
                return value;
            }
        }
        return null;
    }

    /**
     * Same scan for operand types; an unknown ordinal leaves the operand's type null.
     */
    private FormulaOperationValType getValTypeByOrdinate(int ordinate) {
        for (FormulaOperationValType value : FormulaOperationValType.values()) {
            if (value.ordinal() == ordinate) {
                return value;
            }
        }
        return null;
    }

    /**
     * Round-trip demo: head A with edges to B and C and formula A = B + C is printed serialized,
     * then deserialized. Edge order follows HashSet iteration.
     */
    public static void main(String[] args) {
        DAGManager<String> manager = new DAGManager<>();
        HashSet<DAGNode<String>> headSet = new HashSet<>();
        DAGNode<String> nodeA = new DAGNode("A");
        DAGNode<String> nodeB = new DAGNode("B");
        DAGNode<String> nodeC = new DAGNode("C");
        nodeA.addEdge(new DAGEdge(nodeB));
        nodeA.addEdge(new DAGEdge(nodeC));

        Formula formula = new Formula();
        formula.setLeftVal(new FormulaOperationVal("A", "A"));
        LinkedList<IFormulaOperator> operatorQueue = new LinkedList<>();
        operatorQueue.add(new FormulaOperationVal("B", "B"));
        operatorQueue.add(new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS));
        operatorQueue.add(new FormulaOperationVal("C", "C"));
        formula.setOperator(operatorQueue);
        nodeA.setFormula(formula);

        headSet.add(nodeA);
        manager.setHeadSet(headSet);

        DagManagerSerializer<String> serializer = new DagManagerSerializer<>();
        String serialize = serializer.serialize(manager);
        System.out.println(serialize);
        DAGManager<String> deserialize = serializer.deserialize(serialize);
        System.out.println(deserialize);
    }
}

/*
 * Stand-in written for this project: replaces the outside library's VariableTable, with only the
 * members the project calls. A UEC calculator resolves a variable name with getIndexValue and
 * reads its value with getValueForIndex.
 */
package com.pb.common.calculator;

public interface VariableTable {

    int getIndexValue(String variableName);

    int getAssignmentIndexValue(String variableName);

    double getValueForIndex(int variableIndex);

    double getValueForIndex(int variableIndex, int arrayIndex);

    void setValue(String variableName, double variableValue);

    void setValue(int variableIndex, double variableValue);
}

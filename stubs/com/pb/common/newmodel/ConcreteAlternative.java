/*
 * Stand-in written for this project: replaces the outside library's ConcreteAlternative, with only
 * the members the project calls. One alternative of a ChoiceModelApplication, holding its
 * probability from the last computeUtilities.
 */
package com.pb.common.newmodel;

public class ConcreteAlternative {

    private double probability;

    ConcreteAlternative() {
    }

    public double getProbability() {
        return probability;
    }

    void setProbability(double probability) {
        this.probability = probability;
    }
}

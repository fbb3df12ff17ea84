/*
 * Stand-in written for this project: replaces the outside library's ChoiceModelApplication, with
 * only the members the project calls. A multinomial logit model over one UEC model sheet: an
 * alternative is available when its utility is above -500, probabilities and the logsum are taken
 * over the available alternatives.
 */
package com.pb.common.newmodel;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;

import com.pb.common.calculator.IndexValues;
import com.pb.common.calculator.VariableTable;

public class ChoiceModelApplication {

    /** Utilities at or below this mark an alternative unavailable. */
    private static final double AVAILABILITY_THRESHOLD = -500;

    /** The logsum when no alternative is available. */
    private static final double NO_LOGSUM = -999;

    private Logger logger = Logger.getLogger("universityModel");
    private Logger debugLogger = logger;

    private UtilityExpressionCalculator uec;
    private String[] alternativeNames;
    private ConcreteAlternative[] alternatives;

    private double[] utilities;
    private double[] probabilities;
    private double[] cumulativeProbabilities;
    private boolean[] availabilities;
    private int availabilityCount;
    private double logsum;

    /**
     * fileName is relative to the working directory unless absolute.
     */
    public ChoiceModelApplication(String fileName, int modelSheet, int dataSheet,
            HashMap<String, String> props, VariableTable dmu) {
        uec = new UtilityExpressionCalculator(new File(fileName), modelSheet, dataSheet, props, dmu);
        alternativeNames = uec.getAlternativeNames();
        alternatives = new ConcreteAlternative[alternativeNames.length];
        for (int i = 0; i < alternatives.length; i++)
            alternatives[i] = new ConcreteAlternative();
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setDebugLogger(Logger debugLogger) {
        this.debugLogger = debugLogger;
    }

    public UtilityExpressionCalculator getUEC() {
        return uec;
    }

    public String[] getAlternativeNames() {
        return alternativeNames;
    }

    public int getNumberOfAlternatives() {
        return alternativeNames.length;
    }

    /**
     * Solves the UEC and computes availabilities, probabilities and the logsum from the
     * utilities.
     */
    public void computeUtilities(VariableTable dmu, IndexValues indexValues) {
        int n = alternativeNames.length;
        utilities = uec.solve(indexValues, dmu, null);
        availabilities = new boolean[n + 1];
        probabilities = new double[n];
        cumulativeProbabilities = new double[n];
        availabilityCount = 0;

        // exponentiate relative to the largest available utility, so large utilities cannot overflow
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            if (utilities[i] > AVAILABILITY_THRESHOLD) {
                availabilities[i + 1] = true;
                availabilityCount++;
                max = Math.max(max, utilities[i]);
            }
        }
        double sum = 0;
        for (int i = 0; i < n; i++) {
            if (availabilities[i + 1]) {
                probabilities[i] = Math.exp(utilities[i] - max);
                sum += probabilities[i];
            }
        }
        logsum = availabilityCount > 0 ? max + Math.log(sum) : NO_LOGSUM;

        double cumulative = 0;
        for (int i = 0; i < n; i++) {
            if (availabilityCount > 0)
                probabilities[i] /= sum;
            cumulative += probabilities[i];
            cumulativeProbabilities[i] = cumulative;
            alternatives[i].setProbability(probabilities[i]);
        }
    }

    /**
     * ln of the sum of exp(utility) over the available alternatives; -999 when none is available.
     */
    public double getLogsum() {
        return logsum;
    }

    public int getAvailabilityCount() {
        return availabilityCount;
    }

    /**
     * Returns the 1-based number of the first alternative whose cumulative probability exceeds
     * rn, or the last available one where rounding leaves none.
     */
    public int getChoiceResult(double rn) {
        if (availabilityCount == 0) {
            logger.error("No available alternatives to choose from");
            throw new RuntimeException("No available alternatives to choose from");
        }
        int lastAvailable = 0;
        for (int i = 0; i < cumulativeProbabilities.length; i++) {
            if (availabilities[i + 1]) {
                if (cumulativeProbabilities[i] > rn)
                    return i + 1;
                lastAvailable = i + 1;
            }
        }
        return lastAvailable;
    }

    /** Utilities by alternative, 0-based. */
    public double[] getUtilities() {
        return utilities;
    }

    /** Probabilities by alternative, 0-based. */
    public double[] getProbabilities() {
        return probabilities;
    }

    /** Cumulative probabilities by alternative, 0-based. */
    public double[] getCumulativeProbabilities() {
        return cumulativeProbabilities;
    }

    /** Availabilities by alternative number, 1-based (slot 0 unused). */
    public boolean[] getAvailabilities() {
        return availabilities;
    }

    /** The alternatives, 0-based, with their probabilities from the last computeUtilities. */
    public ConcreteAlternative[] getAlternatives() {
        return alternatives;
    }

    public void choiceModelUtilityTraceLoggerHeading(String choiceModelDescription, String decisionMakerLabel) {
        debugLogger.info("****************************************************************************************************");
        debugLogger.info(choiceModelDescription + " utility calculations for " + decisionMakerLabel);
        debugLogger.info("****************************************************************************************************");
    }

    public void logUECResults(Logger logger, String header) {
        uec.logAnswersArray(logger, header);
    }

    public void logUECResults(Logger logger) {
        uec.logAnswersArray(logger, "UEC results");
    }

    public void logLogitCalculations(String choiceModelDescription, String decisionMakerLabel) {
        debugLogger.info("Logit calculations for " + choiceModelDescription + " " + decisionMakerLabel);
        debugLogger.info(String.format("  %-25s %9s %15s %15s %15s", "Alternative", "Available", "Utility",
            "exp(Utility)", "Probability"));
        for (int i = 0; i < alternativeNames.length; i++) {
            boolean available = availabilities[i + 1];
            debugLogger.info(String.format("  %-25s %9s %15.6f %15.6e %15.6f", (i + 1) + " " + alternativeNames[i],
                available, utilities[i], available ? Math.exp(utilities[i]) : 0.0, probabilities[i]));
        }
        debugLogger.info(String.format("  sum of exp(utility) %.6e, logsum %.6f",
            availabilityCount > 0 ? Math.exp(logsum) : 0.0, logsum));
    }

    public void logAlternativesInfo(String choiceModelDescription, String decisionMakerLabel) {
        debugLogger.info("Alternatives for " + choiceModelDescription + " " + decisionMakerLabel);
        debugLogger.info(String.format("  %-25s %9s %15s %15s", "Alternative", "Available", "Probability",
            "CumProb"));
        for (int i = 0; i < alternativeNames.length; i++)
            debugLogger.info(String.format("  %-25s %9s %15.6f %15.6f", (i + 1) + " " + alternativeNames[i],
                availabilities[i + 1], probabilities[i], cumulativeProbabilities[i]));
    }

    public void logSelectionInfo(String choiceModelDescription, String decisionMakerLabel, double rn, int chosen) {
        String name = chosen >= 1 && chosen <= alternativeNames.length ? alternativeNames[chosen - 1] : "";
        debugLogger.info(String.format("Selection for %s %s: random number %.8f, chosen alternative %d %s",
            choiceModelDescription, decisionMakerLabel, rn, chosen, name));
    }
}

/*
 * Stand-in written for this project: replaces the outside library's UtilityExpressionCalculator,
 * with only the members the project calls. Reads one model sheet and one data sheet of a
 * plain-text UEC file and computes one utility per alternative: the sum over the expression lines
 * of coefficient x value. Each expression is parsed once, here, into a small tree.
 *
 * File format (see the design): fields split at commas outside parentheses and trimmed; blank
 * lines and lines starting with # ignored; "sheet,N" starts sheet N. Data sheet: "matrix,TOKEN,
 * FILE,NAME[,do]" and "zonedata,FILE". Model sheet: "alternatives,NAME1,..." or
 * "alternativesfile,FILE,COLUMN", then lines "TOKEN,FILTER,FORMULA,COEFFICIENT...".
 */
package com.pb.common.newmodel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.pb.common.calculator.IndexValues;
import com.pb.common.calculator.VariableTable;
import com.pb.common.datafile.TableDataSet;
import com.pb.common.matrix.Matrix;
import com.pb.common.matrix.MatrixReader;

/**
 * Reads its model and data sheets from a plain-text file of comma-split lines, unlike the
 * library's calculator, which reads them from sheets of an Excel workbook.
 */
public class UtilityExpressionCalculator {

    /** The utility of an alternative marked unavailable. */
    private static final double UNAVAILABLE = -999;

    // Matrices by "file|name" and zone data columns by file, read once and shared by every
    // calculator in every thread.
    private static final Map<String, Matrix> matrixCache = new ConcurrentHashMap<String, Matrix>();
    private static final Map<String, Map<String, float[]>> zoneDataCache =
        new ConcurrentHashMap<String, Map<String, float[]>>();

    private transient Logger logger = Logger.getLogger("universityModel");

    /** A parsed expression, evaluated against the calculator's current state. */
    private interface Expr {
        double eval();
    }

    private File uecFile;
    private int modelSheet;

    // data sheet: matrix lines by token, zone data files
    private HashMap<String, String[]> matrixLines = new HashMap<String, String[]>();
    private ArrayList<File> zoneDataFiles = new ArrayList<File>();

    // model sheet
    private String[] alternativeNames;
    private TableDataSet alternativeData;
    private int[] alternativeZones;
    private HashMap<String, Integer> lineTokens = new HashMap<String, Integer>();
    private ArrayList<String> tokenNames = new ArrayList<String>();
    private ArrayList<Expr> filters = new ArrayList<Expr>();
    private ArrayList<Expr> formulas = new ArrayList<Expr>();
    private ArrayList<double[]> coefficients = new ArrayList<double[]>();
    private ArrayList<String> dmuNames = new ArrayList<String>();

    // state while solving
    private VariableTable dmu;
    private int[] dmuIndices;
    private int alt;
    private int origin;
    private int dest;
    private int zone;
    private double[] lineValues;
    private double[] lastResults;

    public UtilityExpressionCalculator(File uec, int modelSheet, int dataSheet,
            HashMap<String, String> props, VariableTable dmu) {
        this.uecFile = uec;
        this.modelSheet = modelSheet;
        HashMap<Integer, List<String[]>> sheets = readSheets(uec);

        for (String[] f : getSheet(sheets, dataSheet)) {
            if (f[0].equals("matrix") && f.length >= 4)
                matrixLines.put(f[1], f);
            else if (f[0].equals("zonedata") && f.length >= 2)
                zoneDataFiles.add(resolve(f[1]));
            else
                throw error("data sheet " + dataSheet + ": unknown line " + String.join(",", f));
        }

        List<String[]> lines = getSheet(sheets, modelSheet);
        String[] first = lines.isEmpty() ? new String[] { "" } : lines.get(0);
        if (first[0].equals("alternatives")) {
            alternativeNames = new String[first.length - 1];
            System.arraycopy(first, 1, alternativeNames, 0, alternativeNames.length);
        } else if (first[0].equals("alternativesfile") && first.length >= 3) {
            alternativeData = TableDataSet.readFile(resolve(first[1]).getPath());
            alternativeNames = new String[alternativeData.getRowCount()];
            alternativeZones = new int[alternativeNames.length];
            for (int r = 1; r <= alternativeNames.length; r++) {
                alternativeNames[r - 1] = alternativeData.getStringValueAt(r, first[2]);
                alternativeZones[r - 1] = (int) alternativeData.getValueAt(r, first[2]);
            }
        } else {
            throw error("model sheet " + modelSheet + " must start with alternatives or alternativesfile");
        }

        for (int i = 1; i < lines.size(); i++) {
            String[] f = lines.get(i);
            if (f.length < 3 || f[2].isEmpty())
                throw error("sheet " + modelSheet + ": expression line needs TOKEN,FILTER,FORMULA,COEFFICIENT: "
                    + String.join(",", f));
            filters.add(f[1].isEmpty() ? null : new Parser(f[1]).parse());
            formulas.add(new Parser(f[2]).parse());
            double[] c = new double[alternativeNames.length];
            for (int a = 0; a < c.length; a++) {
                int field = alternativeData == null ? 3 + a : 3;
                try {
                    if (field < f.length && !f[field].isEmpty())
                        c[a] = Double.parseDouble(f[field]);
                } catch (NumberFormatException e) {
                    throw error("sheet " + modelSheet + ": coefficient " + f[field] + " is not a number");
                }
            }
            coefficients.add(c);
            tokenNames.add(f[0]);
            if (!f[0].isEmpty())
                lineTokens.put(f[0], formulas.size() - 1);
        }
        dmuIndices = new int[dmuNames.size()];
        lineValues = new double[formulas.size()];
    }

    public String[] getAlternativeNames() {
        return alternativeNames;
    }

    /**
     * The alternatives file table of an alternativesfile sheet; null for named alternatives.
     */
    public TableDataSet getAlternativeData() {
        return alternativeData;
    }

    /**
     * Returns one utility per alternative (0-based). availability is 1-based (0 marks an
     * alternative unavailable, which gets -999) or null for all available.
     */
    public double[] solve(IndexValues indexValues, VariableTable dmu, int[] availability) {
        this.dmu = dmu;
        for (int i = 0; i < dmuIndices.length; i++)
            dmuIndices[i] = dmu.getIndexValue(dmuNames.get(i));
        origin = indexValues.getOriginZone();
        boolean debug = indexValues.getDebug();
        int n = alternativeNames.length;
        double[][] debugValues = debug ? new double[formulas.size()][n] : null;
        double[] results = new double[n];

        for (alt = 0; alt < n; alt++) {
            if (availability != null && availability[alt + 1] == 0) {
                results[alt] = UNAVAILABLE;
                continue;
            }
            if (alternativeZones != null) {
                zone = alternativeZones[alt];
                dest = zone;
            } else {
                zone = indexValues.getZoneIndex();
                dest = indexValues.getDestZone();
            }
            double sum = 0;
            for (int k = 0; k < lineValues.length; k++) {
                double c = coefficients.get(k)[alt];
                double value = 0;
                // a line with no coefficient here and no token adds nothing and need not be evaluated
                if (c != 0 || !tokenNames.get(k).isEmpty()) {
                    Expr filter = filters.get(k);
                    if (filter == null || filter.eval() != 0)
                        value = formulas.get(k).eval();
                    if (c != 0)
                        sum += c * value;
                }
                lineValues[k] = value;
                if (debug)
                    debugValues[k][alt] = value;
            }
            results[alt] = sum;
        }
        lastResults = results;

        if (debug) {
            logger.info("UEC " + uecFile.getName() + " sheet " + modelSheet + " " + indexValues.getDebugLabel()
                + ": zone " + indexValues.getZoneIndex() + ", origin " + origin + ", destination "
                + indexValues.getDestZone());
            for (int k = 0; k < lineValues.length; k++)
                logger.info(String.format("  line %3d %-20s %s", k + 1, tokenNames.get(k), format(debugValues[k])));
            logger.info(String.format("  %-29s %s", "utilities", format(results)));
        }
        return results;
    }

    /**
     * Logs the results of the last solve, one line per alternative.
     */
    public void logAnswersArray(Logger logger, String title) {
        logger.info(title);
        for (int a = 0; a < alternativeNames.length; a++)
            logger.info(String.format("  %5d  %-20s %15.6f", a + 1, alternativeNames[a],
                lastResults == null ? 0 : lastResults[a]));
    }

    private static String format(double[] values) {
        StringBuilder s = new StringBuilder();
        for (double v : values)
            s.append(String.format(" %12.4f", v));
        return s.toString();
    }

    private RuntimeException error(String message) {
        return new RuntimeException("UEC file " + uecFile + ": " + message);
    }

    /** A file name in the UEC file, relative to the UEC file's folder unless absolute. */
    private File resolve(String name) {
        File f = new File(name);
        if (f.isAbsolute() || uecFile.getParentFile() == null)
            return f;
        return new File(uecFile.getParentFile(), name);
    }

    private List<String[]> getSheet(HashMap<Integer, List<String[]>> sheets, int sheet) {
        List<String[]> lines = sheets.get(sheet);
        if (lines == null)
            throw error("no sheet " + sheet);
        return lines;
    }

    /** Reads the file into sheets of split lines. */
    private HashMap<Integer, List<String[]>> readSheets(File uec) {
        List<String> text;
        try {
            text = Files.readAllLines(uec.toPath());
        } catch (IOException e) {
            throw new RuntimeException("Could not read UEC file " + uec, e);
        }
        HashMap<Integer, List<String[]>> sheets = new HashMap<Integer, List<String[]>>();
        List<String[]> current = null;
        for (String line : text) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = splitFields(line);
            if (f[0].equals("sheet")) {
                current = new ArrayList<String[]>();
                sheets.put(Integer.valueOf(f[1]), current);
            } else if (current == null) {
                throw error("line before the first sheet line: " + line);
            } else {
                current.add(f);
            }
        }
        return sheets;
    }

    /** Splits a line at commas outside parentheses; fields are trimmed. */
    private static String[] splitFields(String line) {
        ArrayList<String> fields = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '(')
                depth++;
            else if (ch == ')')
                depth--;
            else if (ch == ',' && depth == 0) {
                fields.add(line.substring(start, i).trim());
                start = i + 1;
            }
        }
        fields.add(line.substring(start).trim());
        return fields.toArray(new String[fields.size()]);
    }

    /**
     * Resolves a name: a token of an earlier line, an alternative-data column, a matrix token,
     * then a zone data column.
     */
    private Expr resolveName(String name) {
        Integer line = lineTokens.get(name);
        if (line != null) {
            final int k = line;
            return () -> lineValues[k];
        }
        if (alternativeData != null && alternativeData.getColumnPosition(name) > 0) {
            final float[] column = new float[alternativeNames.length];
            for (int r = 1; r <= column.length; r++)
                column[r - 1] = alternativeData.getValueAt(r, name);
            return () -> column[alt];
        }
        String[] m = matrixLines.get(name);
        if (m != null) {
            File file = resolve(m[2]);
            String key = file.getAbsoluteFile().toPath().normalize() + "|" + m[3];
            final Matrix matrix = matrixCache.computeIfAbsent(key, x -> MatrixReader.readMatrix(file, m[3]));
            if (m.length > 4 && m[4].equals("do"))
                return () -> matrix.getValueAt(dest, origin);
            return () -> matrix.getValueAt(origin, dest);
        }
        for (File file : zoneDataFiles) {
            final float[] column = zoneData(file).get(name);
            if (column != null)
                return () -> column[zone];
        }
        throw error("unknown token " + name);
    }

    /** The columns of a zone data file but TAZ, each indexed by TAZ number; read once. */
    private static Map<String, float[]> zoneData(File file) {
        String key = file.getAbsoluteFile().toPath().normalize().toString();
        return zoneDataCache.computeIfAbsent(key, x -> {
            TableDataSet table = TableDataSet.readFile(file.getPath());
            if (table.getColumnPosition("TAZ") < 0)
                throw new RuntimeException("Zone data file " + file + " has no TAZ column");
            int maxTaz = 0;
            for (int r = 1; r <= table.getRowCount(); r++)
                maxTaz = Math.max(maxTaz, (int) table.getValueAt(r, "TAZ"));
            HashMap<String, float[]> columns = new HashMap<String, float[]>();
            for (String label : table.getColumnLabels()) {
                if (label.equals("TAZ"))
                    continue;
                float[] values = new float[maxTaz + 1];
                for (int r = 1; r <= table.getRowCount(); r++)
                    values[(int) table.getValueAt(r, "TAZ")] = table.getValueAt(r, label);
                columns.put(label, values);
            }
            return columns;
        });
    }

    /**
     * Recursive-descent parser of one expression. Loosest to tightest: ||, &&, comparisons,
     * + -, * /, unary - and !, ^ (right-associative), then numbers, names, @NAME, functions and
     * parentheses.
     */
    private class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        Expr parse() {
            Expr e = or();
            skip();
            if (pos < s.length())
                throw fail("unexpected '" + s.charAt(pos) + "'");
            return e;
        }

        private RuntimeException fail(String message) {
            return error("expression '" + s + "' at " + (pos + 1) + ": " + message);
        }

        private void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
                pos++;
        }

        private boolean eat(String op) {
            skip();
            if (s.startsWith(op, pos)) {
                pos += op.length();
                return true;
            }
            return false;
        }

        private Expr or() {
            Expr e = and();
            while (eat("||")) {
                Expr a = e, b = and();
                e = () -> a.eval() != 0 || b.eval() != 0 ? 1 : 0;
            }
            return e;
        }

        private Expr and() {
            Expr e = comparison();
            while (eat("&&")) {
                Expr a = e, b = comparison();
                e = () -> a.eval() != 0 && b.eval() != 0 ? 1 : 0;
            }
            return e;
        }

        private Expr comparison() {
            Expr e = sum();
            while (true) {
                Expr a = e;
                if (eat("<=")) {
                    Expr b = sum();
                    e = () -> a.eval() <= b.eval() ? 1 : 0;
                } else if (eat(">=")) {
                    Expr b = sum();
                    e = () -> a.eval() >= b.eval() ? 1 : 0;
                } else if (eat("==")) {
                    Expr b = sum();
                    e = () -> a.eval() == b.eval() ? 1 : 0;
                } else if (eat("!=")) {
                    Expr b = sum();
                    e = () -> a.eval() != b.eval() ? 1 : 0;
                } else if (eat("<")) {
                    Expr b = sum();
                    e = () -> a.eval() < b.eval() ? 1 : 0;
                } else if (eat(">")) {
                    Expr b = sum();
                    e = () -> a.eval() > b.eval() ? 1 : 0;
                } else {
                    return e;
                }
            }
        }

        private Expr sum() {
            Expr e = product();
            while (true) {
                Expr a = e;
                if (eat("+")) {
                    Expr b = product();
                    e = () -> a.eval() + b.eval();
                } else if (eat("-")) {
                    Expr b = product();
                    e = () -> a.eval() - b.eval();
                } else {
                    return e;
                }
            }
        }

        private Expr product() {
            Expr e = unary();
            while (true) {
                Expr a = e;
                if (eat("*")) {
                    Expr b = unary();
                    e = () -> a.eval() * b.eval();
                } else if (eat("/")) {
                    Expr b = unary();
                    e = () -> a.eval() / b.eval();
                } else {
                    return e;
                }
            }
        }

        private Expr unary() {
            if (eat("-")) {
                Expr a = unary();
                return () -> -a.eval();
            }
            if (eat("!")) {
                Expr a = unary();
                return () -> a.eval() == 0 ? 1 : 0;
            }
            Expr base = primary();
            if (eat("^")) {
                Expr exponent = unary();
                return () -> Math.pow(base.eval(), exponent.eval());
            }
            return base;
        }

        private Expr primary() {
            skip();
            if (pos >= s.length())
                throw fail("unexpected end");
            char ch = s.charAt(pos);
            if (ch == '(') {
                pos++;
                Expr e = or();
                if (!eat(")"))
                    throw fail("')' expected");
                return e;
            }
            if (Character.isDigit(ch) || ch == '.') {
                int start = pos;
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.'))
                    pos++;
                if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                    pos++;
                    if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-'))
                        pos++;
                    while (pos < s.length() && Character.isDigit(s.charAt(pos)))
                        pos++;
                }
                final double v = Double.parseDouble(s.substring(start, pos));
                return () -> v;
            }
            if (ch == '@') {
                pos++;
                String name = name();
                if (!dmuNames.contains(name))
                    dmuNames.add(name);
                final int slot = dmuNames.indexOf(name);
                return () -> dmu.getValueForIndex(dmuIndices[slot], alt + 1);
            }
            String name = name();
            skip();
            if (pos < s.length() && s.charAt(pos) == '(')
                return function(name);
            return resolveName(name);
        }

        private String name() {
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')
                && (pos > start || !Character.isDigit(s.charAt(pos))))
                pos++;
            if (pos == start)
                throw fail("name expected");
            return s.substring(start, pos);
        }

        private Expr function(String name) {
            pos++;
            ArrayList<Expr> args = new ArrayList<Expr>();
            do {
                args.add(or());
            } while (eat(","));
            if (!eat(")"))
                throw fail("')' expected");
            final Expr[] a = args.toArray(new Expr[args.size()]);
            int count = name.equals("if") ? 3 : name.equals("min") || name.equals("max") ? -1 : 1;
            if (count > 0 && a.length != count)
                throw fail(name + " takes " + count + " argument(s)");
            switch (name) {
            case "exp":
                return () -> Math.exp(a[0].eval());
            case "log":
                return () -> Math.log(a[0].eval());
            case "abs":
                return () -> Math.abs(a[0].eval());
            case "if":
                return () -> a[0].eval() != 0 ? a[1].eval() : a[2].eval();
            case "min":
                return () -> {
                    double v = a[0].eval();
                    for (int i = 1; i < a.length; i++)
                        v = Math.min(v, a[i].eval());
                    return v;
                };
            case "max":
                return () -> {
                    double v = a[0].eval();
                    for (int i = 1; i < a.length; i++)
                        v = Math.max(v, a[i].eval());
                    return v;
                };
            default:
                throw fail("unknown function " + name);
            }
        }
    }
}

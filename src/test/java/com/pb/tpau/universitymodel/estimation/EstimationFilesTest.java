/*
 * Runs each of the four estimation file creators on an example survey input, writing
 * estimation.csv in a temporary folder. The output is compared with the input through records,
 * which picks the chosen columns by header name so that differing labels line up. Equal lists mean
 * one output record per input record, in the same order. The tour, residential and stop tests also
 * rerun on an edited input to check which continuous income each income category becomes.
 */
package com.pb.tpau.universitymodel.estimation;

import static org.junit.Assert.assertEquals;

import com.pb.tpau.universitymodel.ExampleSetup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The four estimation programs on the example survey inputs, as their mains run them.
 */
public class EstimationFilesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HashMap<String, String> propertyMap() throws IOException {
        return ExampleSetup.properties(temp.getRoot());
    }

    private String output() {
        // Every run in a test writes this same path, so checks after a second run read that run's
        // records.
        return new File(temp.getRoot(), "estimation.csv").getPath();
    }

    /**
     * Each record of a CSV file as the given columns joined by commas; every record must have a
     * field for each column label.
     */
    private static List<String> records(String file, String... columns) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(file));
        List<String> header = Arrays.asList(lines.get(0).split(","));
        List<String> records = new ArrayList<String>();
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split(",");
            // split drops trailing empty strings, so a record ending in empty fields also fails
            // this count, with the line as the message.
            assertEquals(line, header.size(), fields.length);
            StringBuilder record = new StringBuilder();
            // Each field ends with a comma, so one column gives records such as "25000,"; a label
            // absent from the header gives index -1 and throws.
            for (String column : columns)
                record.append(fields[header.indexOf(column)].trim()).append(',');
            records.add(record.toString());
        }
        return records;
    }

    /** A copy of a survey input whose every household has the given income category (fourth column). */
    private String withIncomeCategory(String input, String category) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(input));
        // Group 1 keeps the first three fields with their commas and the fourth field's text is
        // replaced, so "1,2,3,x,5" becomes "1,2,3,4,5" for category 4; the header is skipped.
        for (int i = 1; i < lines.size(); i++)
            lines.set(i, lines.get(i).replaceFirst("^(([^,]*,){3})[^,]*", "$1" + category));
        File copy = temp.newFile();
        Files.write(copy.toPath(), lines);
        return copy.getPath();
    }

    @Test
    public void mandatoryLogsumFileHasARecordPerSurveyPerson() throws IOException {
        String input = "example/survey/mandatoryLogsumInput.csv";
        new CreateMandatoryLogsumFile(propertyMap(), input, output()).createEstimationFile();
        // The survey's wtaz and staz come out as workTaz and schoolTaz, keyed by sampn and perno.
        assertEquals(records(input, "sampn", "perno", "wtaz", "staz"),
                records(output(), "sampn", "perno", "workTaz", "schoolTaz"));
    }

    @Test
    public void tourDestinationFileHasARecordPerSurveyTour() throws IOException {
        String input = "example/survey/tourDestChoiceInput.csv";
        HashMap<String, String> propertyMap = propertyMap();
        new CreateTourDestChoiceEstFile(propertyMap, input, output()).createEstimationFile();
        assertEquals(records(input, "hh_id", "tour_id", "otaz", "dtaz"),
                records(output(), "hh_id", "tour_id", "originTaz", "destinationTaz"));

        new CreateTourDestChoiceEstFile(propertyMap, withIncomeCategory(input, "4"), output()).createEstimationFile();
        // The edited input holds four tours, and category 4 becomes an income of 25000 on each.
        assertEquals(Collections.nCopies(4, "25000,"), records(output(), "income"));
    }

    @Test
    public void residentialLocationFileHasARecordPerSurveyWorker() throws IOException {
        String input = "example/survey/residentialLocationChoiceInput.csv";
        HashMap<String, String> propertyMap = propertyMap();
        new CreateResidentialLocationChoiceEstFile(propertyMap, input, output()).createEstimationFile();
        // SAMPN and HomeTAZ come out as hhid and originTaz.
        assertEquals(records(input, "SAMPN", "HomeTAZ"), records(output(), "hhid", "originTaz"));

        // each income category has its own continuous income, rising with the category
        File categories = temp.newFile("categories.csv");
        Files.write(categories.toPath(), Arrays.asList("SAMPN,HomeTAZ,income,hhsize,AGE18,hhveh,hhdesc,AGE",
                "1,1,1,0,0,1,1,30", "2,1,2,0,0,1,1,30", "3,1,3,0,0,1,1,30", "4,1,4,0,0,1,1,30", "5,1,5,0,0,1,1,30"));
        new CreateResidentialLocationChoiceEstFile(propertyMap, categories.getPath(), output()).createEstimationFile();
        // Categories 1 to 5 give 7500, 12500, 20000, 25000 and 30000; category 4 matches the 25000
        // of the other two programs.
        assertEquals(Arrays.asList("7500,", "12500,", "20000,", "25000,", "30000,"), records(output(), "income"));
    }

    @Test
    public void stopDestinationFileHasARecordPerGeocodedStop() throws IOException {
        String input = "example/survey/stopDestChoiceInput.csv";
        HashMap<String, String> propertyMap = propertyMap();
        // Fields are household, tour number, inbound flag, stop number within its direction and
        // stop zone.
        new CreateStopDestChoiceEstFile(propertyMap, input, output()).createEstimationFile();
        // household 402's second outbound stop has zone 0 (not geocoded): no record
        assertEquals(Arrays.asList("1012612,1,0,0,4,", "401,1,1,0,2,", "401,1,1,1,6,", "402,1,0,0,5,", "402,1,1,0,4,"),
                records(output(), "sampn", "tourno", "inbound", "stopNumber", "stopTaz"));

        new CreateStopDestChoiceEstFile(propertyMap, withIncomeCategory(input, "4"), output()).createEstimationFile();
        // Five records remain, as the stop in zone 0 is still left out.
        assertEquals(Collections.nCopies(5, "25000,"), records(output(), "income"));
    }
}

package com.pb.tpau.universitymodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.pb.common.datafile.TableDataSet;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The work and university shadow price update of ModelRunner: tours tallied by TAZ against the
 * size-term targets (example: Work = EMP, University = UNIV of zones.csv), new price = old price +
 * ln(target / model), zones without modelled tours keep their price.
 */
public class ShadowPriceTest {

    /**
     * Size terms by TAZ, with index 0 unused. The expected prices hold only while these equal EMP
     * and UNIV of the example zones.csv.
     */
    private static final float[] EMP = { 0, 20, 25, 40, 90, 15, 35 };
    private static final float[] UNIV = { 0, 0, 0, 250, 60, 0, 0 };

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static Person person(boolean student, int workTaz, int schoolTaz) {
        Person person = new Person((byte) 1);
        person.setMajorUniversityStudent(student);
        person.setMajorUniversityWorker(!student);
        person.setStudentStatus((byte) (student ? 3 : 0));
        person.setWorkTaz(workTaz);
        person.setSchoolTaz(schoolTaz);
        return person;
    }

    private static Household household(int id, int expansionFactor, Person... persons) {
        Household household = new Household(id);
        household.setExpansionFactor(expansionFactor);
        household.setPersons(persons);
        return household;
    }

    @Test
    public void pricesMoveByTheLogOfTargetOverModelledTours() throws IOException {
        HashMap<String, String> propertyMap = ExampleSetup.properties(temp.getRoot());
        ModelRunner modelRunner = new ModelRunner(propertyMap, 1, 1f);
        modelRunner.runModels();
        // the prices the run ended with, which the update starts from
        TableDataSet old = TableDataSet.readFile(new File(temp.getRoot(), "shadowPrices.csv").getPath());

        // students: one studying and working in TAZ 3, three (expansion factor 3) in TAZ 4; a
        // university worker who is no student works in TAZ 2
        Household[] households = { household(1, 1, person(true, 3, 3), person(false, 2, 0)),
            household(2, 3, person(true, 4, 4)) };
        // The 7 names the output file read below as shadowPrices7.csv.
        modelRunner.calculateShadowPrices(households, 7);

        TableDataSet prices = TableDataSet.readFile(new File(temp.getRoot(), "shadowPrices7.csv").getPath());
        // Modelled tours are scaled to the total target. UNIV sums to 310 over 4 student tours, so
        // TAZ 4 gets 3 * 310 / 4 = 232.5. EMP sums to 225 over 5 workers, and students count there
        // too, so TAZ 4 gets 3 * 225 / 5 = 135 and its price moves by ln(90 / 135).
        double[] universityModel = { 0, 0, 0, 1 * 310 / 4.0, 3 * 310 / 4.0, 0, 0 };
        double[] workModel = { 0, 0, 1 * 225 / 5.0, 1 * 225 / 5.0, 3 * 225 / 5.0, 0, 0 };
        for (int taz = 1; taz <= 6; taz++) {
            double university = old.getValueAt(taz, "University");
            // A zone with no modelled tours keeps its old price, which also keeps a zero from the
            // log's denominator.
            if (universityModel[taz] > 0)
                university += Math.log(UNIV[taz] / universityModel[taz]);
            double work = old.getValueAt(taz, "Work");
            if (workModel[taz] > 0)
                work += Math.log(EMP[taz] / workModel[taz]);
            assertEquals("University " + taz, university, prices.getValueAt(taz, "University"), 1e-5);
            assertEquals("Work " + taz, work, prices.getValueAt(taz, "Work"), 1e-5);
            // Discretionary prices must come through exactly unchanged.
            assertEquals(old.getValueAt(taz, "Discretionary"), prices.getValueAt(taz, "Discretionary"), 0);
        }
        // the run left prices other than 0 in the tallied zones, so the step is seen added to them
        assertNotEquals(0, old.getValueAt(3, "University"), 1e-6);
    }
}

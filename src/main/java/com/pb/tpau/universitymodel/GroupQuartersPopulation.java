/*
 * Builds a synthetic group-quarters population of one-person households. It reads PUMS household
 * and person tables and turns each type-3 household and its matching person into a Household.
 * Then, for each zone, it samples as many households as the zone's GQ count from one of three
 * expansion-weighted pools chosen by GQType. The pools split households by the person's occupation
 * and student status into military, non-military college students, and everyone else. One
 * MersenneTwister seeded from the properties drives every seed and draw, so the order of calls to
 * it fixes the result. getSynthesizedHouseholds returns null until createPopulation has processed
 * a zone row.
 */
package com.pb.tpau.universitymodel;

import com.pb.common.datafile.TableDataSet;
import com.pb.common.math.MersenneTwister;
import com.pb.common.util.PropertyMap;
import com.pb.tpau.common.TazDataManager;

import java.util.HashMap;
import java.util.LinkedHashSet;

import org.apache.log4j.Logger;

public class GroupQuartersPopulation {

    // properties for group quarters population
    private static final String PROPERTIES_GQ_HOUSEHOLD_FILE = "GroupQuartersPopulation.PUMS.HouseholdFile";
    private static final String PROPERTIES_GQ_PERSON_FILE = "GroupQuartersPopulation.PUMS.PersonFile";
    private static final String PROPERTIES_FIRST_HH_ID = "GroupQuartersPopulation.firstHHId";
    private static final String PROPERTIES_RNG_SEED = "GroupQuartersPopulation.randomSeed";
    private static final String PROPERTIES_UNIVERSITY_REFERENCE_TAZ = "University.referenceTaz";

    private static Logger logger = Logger.getLogger("universityModel");
    private HashMap<String, String> propertyMap;
    private TazDataManager tazManager;
    /**
     * Result of createPopulation; null until it runs.
     */
    private Household[] synthesizedHouseholds;
    /**
     * Id given to the first sampled household; later ones count up by one.
     */
    private int firstHouseholdId;
    /**
     * Shared generator for household seeds, person seeds and sampling draws.
     */
    private MersenneTwister random;
    private long randomSeed = 198761;
    /**
     * GQType codes read from the zone table's GQType column; any other value yields no households
     * for that zone.
     */
    private static int MAJORUNIVERSITYGQ = 1;
    private static int OTHERUNIVERSITYGQ = 2;
    private static int MILITARYGQ = 3;
    private static int OTHERGQ = 4;
    /**
     * School TAZ given to every major-university resident.
     */
    private int universityReferenceTaz;
    
    /**
     * Reads the seed, first household id and reference TAZ from the properties; the seed property
     * replaces the field's default seed.
     */
    public GroupQuartersPopulation(HashMap<String, String> propertyMap) {

        this.propertyMap = propertyMap;
        tazManager = TazDataManager.getInstance(propertyMap);
        randomSeed = PropertyMap.getLongValueFromPropertyMap(propertyMap, PROPERTIES_RNG_SEED);
        random = new MersenneTwister(randomSeed);
        firstHouseholdId = PropertyMap.getIntegerValueFromPropertyMap(propertyMap, PROPERTIES_FIRST_HH_ID);
        universityReferenceTaz = PropertyMap.getIntegerValueFromPropertyMap(propertyMap, PROPERTIES_UNIVERSITY_REFERENCE_TAZ);
    }

    /**
     * Create the group quarters population by sampling from the persons that appear in the PUMS in
     * group quarters households, according to the group quarters population and type of each TAZ
     * (major university, other university, military and other group quarters).
     * <p/>
     * Each household consists of only one person.
     */
    public void createPopulation() {
        logger.info("Creating group quarters synthetic population");

        LinkedHashSet<Household> householdSet = new LinkedHashSet<Household>();

        // The three cumulative arrays run parallel to allGQHouseholds: entry i is the running
        // share of that pool's expansion weight up to household i.
        Household[] allGQHouseholds = readHouseholds();
        double[] militaryProbability = calculateMilitaryCumulativeProbabilities(allGQHouseholds);
        double[] universityProbability = calculateUniversityCumulativeProbabilities(allGQHouseholds);
        double[] otherProbability = calculateOtherCumulativeProbabilities(allGQHouseholds);

        TableDataSet tazData = tazManager.getTazData();
        // Ids count up from firstHouseholdId across all zones, and only for households actually
        // created.
        int gqId = firstHouseholdId;
        // Each row is one zone; GQ gives how many one-person households to draw there and GQType
        // which pool to draw from.
        for (int row = 1; row <= tazData.getRowCount(); row++) {
            int taz = (int) tazData.getValueAt(row, "TAZ");
            int gqPopulation = (int) tazData.getValueAt(row, "GQ");
            int gqType = (int) tazData.getValueAt(row, "GQType");
            for (int i = 0; i < gqPopulation; i++) {
                Household household = null;

                // This branch is not joined to the chain below; no branch of that chain matches
                // the major-university type, so its sampled household is kept. An unknown GQType
                // produces nothing.
                if (gqType == MAJORUNIVERSITYGQ) {
                    household = sampleHousehold(allGQHouseholds, universityProbability);
                    for (Person person : household.getPersons()) {
                        // Major-university residents come from the same pool as other university
                        // residents and differ only by this flag and the reference school TAZ.
                        person.setMajorUniversityStudent(true);
                        person.setSchoolTaz(universityReferenceTaz);

                    }
                }
                if (gqType == OTHERUNIVERSITYGQ) {
                    household = sampleHousehold(allGQHouseholds, universityProbability);
                } else if (gqType == MILITARYGQ) {
                    household = sampleHousehold(allGQHouseholds, militaryProbability);
                } else if (gqType == OTHERGQ) {
                    household = sampleHousehold(allGQHouseholds, otherProbability);
                }

                // Each sampled household is a fresh copy, so setting id and TAZ here leaves the
                // pool untouched.
                if (household != null) {
                    household.setId(gqId);
                    household.setTaz(taz);
                    householdSet.add(household);
                    gqId++;
                }
            }
            // change the set of households generated to an array of households
            synthesizedHouseholds = new Household[householdSet.size()];
            // The array is rebuilt from the whole set after every zone row, so after the last row
            // it holds every household in creation order.
            int hhNumber = 0;
            for (Household household : householdSet) {

                synthesizedHouseholds[hhNumber] = household;
                hhNumber++;
            }

        } // row

        logger.info("Group quarters synthetic population complete!");

    }

    /**
     * Returns one Household per type-3 row of the household table, each with its single person
     * attached by findPerson, in file order; a household with no matching person makes findPerson
     * throw, ending the whole read.
     */
    private Household[] readHouseholds() {
        // read the PUMS file households in group quarters

        LinkedHashSet<Household> householdSet = new LinkedHashSet<Household>();

        String householdFileName = PropertyMap.getStringValueFromPropertyMap(propertyMap, PROPERTIES_GQ_HOUSEHOLD_FILE);
        String personFileName = PropertyMap.getStringValueFromPropertyMap(propertyMap, PROPERTIES_GQ_PERSON_FILE);

        TableDataSet householdTable = TableDataSet.readFile(householdFileName);
        TableDataSet personTable = TableDataSet.readFile(personFileName);

        for (int rowNumber = 1; rowNumber <= householdTable.getRowCount(); rowNumber++) {
            int type = (int) householdTable.getValueAt(rowNumber, "TYPE");
            if (type == 3) {
                // Create a household object and add the attributes
                Household household = new Household(0);
                // Seeds are whole numbers in [0, 100000000), drawn in file order and interleaved
                // with the person seed findPerson draws for each household.
                int seed = (int) (random.nextDouble() * 100000000);
                // Adults and workers start at 0; findPerson raises each to 1 when the person
                // qualifies.
                byte adults = 0;
                byte workers = 0;
                // The vehicle count is capped at 127 before the byte cast so larger values do not
                // wrap.
                byte autos = (byte) Math.min(householdTable.getValueAt(rowNumber, "VEH"), 127);
                byte buildingType = Household.BUILDINGTYPE_GQ;
                int expansionFactor = 1;
                // SERIALNO is read as text and parsed as a long; a non-numeric value throws
                // NumberFormatException.
                long serialNumber = Long.valueOf(householdTable.getStringValueAt(rowNumber, "SERIALNO"));

                household.setAdults(adults);
                household.setAutos(autos);
                household.setBuildingType(buildingType);
                household.setDebugChoiceModels(false);
                household.setExpansionFactor(expansionFactor);
                household.setSeed(seed);
                household.setWorkers(workers);

                // find the person associated with this household and add the attributes
                Household householdWithPerson = findPerson(household, serialNumber, personTable);

                householdSet.add(householdWithPerson);
            }
        } // end for

        // change the set of households generated to an array of households
        Household[] allGQHouseholds = new Household[householdSet.size()];
        int householdNumber = 0;
        for (Household household : householdSet) {
            allGQHouseholds[householdNumber] = household;
            householdNumber++;
        }

        // clean up for garbage collection
        householdTable = null;
        personTable = null;
        return allGQHouseholds;
    }

    /**
     * Scans the whole person table for rows with RELP 14 and the household's SERIALNO, builds one
     * Person from the match, and sets the household's income, expansion factor, adults and workers
     * from it. If several rows match, each replaces the person array, so the last match wins,
     * though each still draws a person seed; if none match it logs and throws RuntimeException.
     */
    private Household findPerson(Household household, long serialNumber, TableDataSet personTable) {

        for (int rowNumber = 1; rowNumber <= personTable.getRowCount(); rowNumber++) {

            int rel = (int) personTable.getValueAt(rowNumber, "RELP");

            if (rel==14) {
                long personNo = Long.valueOf(personTable.getStringValueAt(rowNumber, "SERIALNO"));
                // match found using the serial number
                if (personNo == serialNumber) {
                    // create and add the person to the household object
                    Person[] persons = new Person[1];
                    Person person = new Person((byte) 0);
                    persons[0] = person;
                    household.setPersons(persons);
                    // set some HH attributes
                    int income = (int) Math.max(personTable.getValueAt(rowNumber, "PINCP"), 0);
                    // Negative incomes are floored at 0, and the person weight PWGTP replaces the
                    // expansion factor of 1 set in readHouseholds.
                    int expansionFactor = (int) personTable.getValueAt(rowNumber, "PWGTP");
                    byte age = (byte) personTable.getValueAt(rowNumber, "AGEP");
                    int employmentStatus = (int) personTable.getValueAt(rowNumber,
                            "ESR");
                    int gender = (int) personTable.getValueAt(rowNumber, "SEX");
                    int schoolEnrollment = (int) personTable.getValueAt(rowNumber, "SCHG");
                    int workHours = (int) personTable.getValueAt(rowNumber, "WKHP");
                    // set some person attributes
                    int personSeed = (int) (random.nextDouble() * 100000000);
                    person.setSeed(personSeed);
                    person.setFemale(gender == 2);
                    person.setAge((byte) Math.min(age, 127));
                    // ESR 0, 3 or 6 marks a non-worker; other persons are full-time above 30
                    // hours, so ESR 1 with WKHP 40 is full-time and with WKHP 30 part-time.
                    if (employmentStatus == 0 || employmentStatus == 3 || employmentStatus == 6)
                        person.setWorkStatus(Person.WORKSTATUS_NONWORKER);
                    else if (workHours > 30)
                        person.setWorkStatus(Person.WORKSTATUS_FULLTIMEWORKER);
                    else
                        person.setWorkStatus(Person.WORKSTATUS_PARTTIMEWORKER);
                    // SCHG 1 maps to pre-K, 2 to 5 to K-12, 6 or 7 to college, anything else to
                    // non-student; the person-type chain below tests age 5 or under first, so a
                    // 5-year-old K-12 student becomes a preschool child.
                    if (schoolEnrollment == 1)
                        person.setStudentStatus(Person.STUDENTSTATUS_PREKSTUDENT);
                    else if (schoolEnrollment >= 2
                            && schoolEnrollment <= 5)
                        person.setStudentStatus(Person.STUDENTSTATUS_K12STUDENT);
                    else if (schoolEnrollment == 6
                            || schoolEnrollment == 7)
                        person.setStudentStatus(Person.STUDENTSTATUS_COLLEGESTUDENT);
                    else
                        person.setStudentStatus(Person.STUDENTSTATUS_NONSTUDENT);
                    // set person type attributes full time worker, part time worker
                    // university student, driving age student, non-driving age student, non-worker
                    if (person.getAge() <= 5)
	                    person.setPersonType(Person.PERSONTYPE_PRESCHOOLCHILD);
	                else if (person.getStudentStatus() == Person.STUDENTSTATUS_K12STUDENT
	                        && person.getAge() < 16)
	                    person.setPersonType(Person.PERSONTYPE_PREDRIVINGAGESTUDENT);
	                else if (person.getStudentStatus() == Person.STUDENTSTATUS_K12STUDENT
	                        && person.getAge() >= 16)
	                    person.setPersonType(Person.PERSONTYPE_DRIVINGAGESTUDENT);
	                else if (person.getStudentStatus() == Person.STUDENTSTATUS_COLLEGESTUDENT)
	                    person.setPersonType(Person.PERSONTYPE_UNIVERSITYSTUDENT);
	                else if (person.getWorkStatus() == Person.WORKSTATUS_FULLTIMEWORKER)
	                    person.setPersonType(Person.PERSONTYPE_FULLTIMEWORKER);
	                else if (person.getWorkStatus() == Person.WORKSTATUS_PARTTIMEWORKER)
	                    person.setPersonType(Person.PERSONTYPE_PARTTIMEWORKER);
                    else if (person.getAge() < 65)
	                    person.setPersonType(Person.PERSONTYPE_NONWORKINGADULT);
	                else
	                    person.setPersonType(Person.PERSONTYPE_RETIREDADULT);
		
		            // Workers in the armed forces (ESR 4 and 5) get occupation 6, the military one
		            // that the probability methods test for; other workers get occupation 3.
		            if (person.getWorkStatus() != Person.WORKSTATUS_NONWORKER)
		                person.setOccupation(employmentStatus == 4 || employmentStatus == 5 ? Person.OCCUPATION_MILITARY : Person.OCCUPATION_SALESANDOFFICE);

                    // This weight is what the probability methods use as the household's sampling
                    // weight.
                    household.setIncome(income);
                    household.setExpansionFactor(expansionFactor);
                    // age is the raw AGEP value, and one adult or one worker is recorded only when
                    // the person qualifies.
                    if (age >= 18) household.setAdults((byte)1);
                    if (person.getWorkStatus() != Person.WORKSTATUS_NONWORKER) household.setWorkers((byte)1);
                } // endif
            } // end if
        } // end for

        // persons is still null only when no row matched.
        if (household.persons == null) {
            logger.error("Error: Cannot find person for household serial number " + serialNumber);
            throw new RuntimeException();
        }

        return household;
    }

    /**
     * Returns cumulative probabilities over all households where only military-occupation persons
     * add weight. With military weights 2, 3 and 5 and one non-military household after the first,
     * the entries are 0.2, 0.2, 0.5, 1.0. Non-military entries repeat the previous value, so
     * sampleHousehold never picks them. Every entry is also logged.
     */
    private double[] calculateMilitaryCumulativeProbabilities(Household[] households) {
        double[] militaryCumulativeProbabilities = new double[households.length];

        // determine the sum of expansion factors for military households,
        // so that we can use it to calculate probabilities
        double totalExpansionFactor = 0;
        for (int i = 0; i < households.length; i++) {
            double expansionFactor = households[i].getExpansionFactor();
            Person person = households[i].persons[0];
            if (person.getOccupation() == Person.OCCUPATION_MILITARY)
                totalExpansionFactor += expansionFactor;
        }

        // now calculate the cumulative probabilities
        for (int i = 0; i < households.length; i++) {
            double expansionFactor = households[i].getExpansionFactor();
            Person person = households[i].persons[0];

            if (person.getOccupation() == Person.OCCUPATION_MILITARY) // military
                militaryCumulativeProbabilities[i] = expansionFactor / totalExpansionFactor;

            // Adding the previous entry turns the per-household shares into a running total that
            // ends near 1.
            if (i > 0)
                militaryCumulativeProbabilities[i] += militaryCumulativeProbabilities[i - 1];

        }
        for (int i = 0; i < militaryCumulativeProbabilities.length; i++) {
            logger.info("military cum prob " + i + " is " + militaryCumulativeProbabilities[i]);
        }

        return militaryCumulativeProbabilities;

    }

    /**
     * Same cumulative scheme, weighting only non-military college students; it serves both
     * university GQ types.
     */
    private double[] calculateUniversityCumulativeProbabilities(Household[] households) {
        double[] universityCumulativeProbabilities = new double[households.length];

        // determine the sum of expansion factors for university households,
        // so that we can use it to calculate probabilities
        double totalExpansionFactor = 0;
        for (int i = 0; i < households.length; i++) {
            double expansionFactor = households[i].getExpansionFactor();
            Person person = households[i].persons[0];
            if (person.getOccupation() != Person.OCCUPATION_MILITARY && person.getStudentStatus() == Person.STUDENTSTATUS_COLLEGESTUDENT) // other university
                totalExpansionFactor += expansionFactor;
        }

        // now calculate the cumulative probabilities
        for (int i = 0; i < households.length; i++) {
            double expansionFactor = households[i].getExpansionFactor();
            Person person = households[i].persons[0];

            if (person.getOccupation() != Person.OCCUPATION_MILITARY && person.getStudentStatus() == Person.STUDENTSTATUS_COLLEGESTUDENT) // other university
                universityCumulativeProbabilities[i] = expansionFactor / totalExpansionFactor;

            if (i > 0)
                universityCumulativeProbabilities[i] += universityCumulativeProbabilities[i - 1];

        }
        for (int i = 0; i < universityCumulativeProbabilities.length; i++) {
            logger.info("other univ cum prob " + i + " is " + universityCumulativeProbabilities[i]);
        }

        return universityCumulativeProbabilities;

    }

    /**
     * Same scheme over persons who are neither military nor college students, so the three pools
     * together cover every household exactly once.
     */
    private double[] calculateOtherCumulativeProbabilities(Household[] households) {
        double[] otherCumulativeProbabilities = new double[households.length];

        // determine the sum of expansion factors for households that are neither military nor university,
        // so that we can use it to calculate probabilities
        double totalExpansionFactor = 0;
        for (int i = 0; i < households.length; i++) {
            double expansionFactor = households[i].getExpansionFactor();
            Person person = households[i].persons[0];
            if (person.getOccupation() != Person.OCCUPATION_MILITARY && person.getStudentStatus() != Person.STUDENTSTATUS_COLLEGESTUDENT) // other than military nor university
                totalExpansionFactor += expansionFactor;
        }

        // now calculate the cumulative probabilities
        for (int i = 0; i < households.length; i++) {
            double expansionFactor = households[i].getExpansionFactor();
            Person person = households[i].persons[0];

            if (person.getOccupation() != Person.OCCUPATION_MILITARY && person.getStudentStatus() != Person.STUDENTSTATUS_COLLEGESTUDENT)
                otherCumulativeProbabilities[i] = expansionFactor / totalExpansionFactor;

            if (i > 0)
                otherCumulativeProbabilities[i] += otherCumulativeProbabilities[i - 1];

        }
        for (int i = 0; i < otherCumulativeProbabilities.length; i++) {
            logger.info("other cum prob " + i + " is " + otherCumulativeProbabilities[i]);
        }

        return otherCumulativeProbabilities;

    }

    /**
     * Draws u in [0, 1) and picks the first household whose cumulative probability exceeds u; with
     * entries 0.2, 0.2, 0.5, 1.0 a draw of 0.37 picks index 2. An entry equal to its predecessor
     * is never picked, and if rounding leaves the last entry at or below u no household is found
     * and RuntimeException is thrown.
     */
    private Household sampleHousehold(Household[] households, double[] cumulativeProbabilities) {

        // get a random number between 0 and 1.
        double randomNumber = random.nextDouble();

        // choose a household using the probabilities
        Household household = null;
        for (int i = 0; i < cumulativeProbabilities.length; i++) {
            if (randomNumber < cumulativeProbabilities[i]) {
                household = households[i];
                break; // from for loop
            }
        }
        if (household == null) {
            logger.error("Cannot choose group-quarters household from household array using random number "
                    + randomNumber);
            throw new RuntimeException();
        }

        // Create and return a new household, so as not to perturb the
        // choice household.
        Household newHousehold = new Household(0);
        // The copy gets fresh seeds from the shared generator and an expansion factor of 1, but no
        // id or TAZ; the caller sets those.
        Person newPerson = new Person((byte) 0);
        Person oldPerson = household.getPersons()[0];
	    newPerson.setAge(oldPerson.getAge());
	    newPerson.setFemale(oldPerson.isFemale());
	    newPerson.setOccupation(oldPerson.getOccupation());
	    newPerson.setPersonType(oldPerson.getPersonType());
	    newPerson.setStudentStatus(oldPerson.getStudentStatus());
	    newPerson.setWorkStatus(oldPerson.getWorkStatus());
	    // nextInt can be negative, unlike the household seed below, which lies in [0, 100000000).
	    newPerson.setSeed(random.nextInt());
        Person[] persons = new Person[1];
        persons[0] = newPerson;

	    newHousehold.setAdults(household.getAdults());
	    newHousehold.setAutos(household.getAutos());
	    newHousehold.setBuildingType(household.getBuildingType());
	    newHousehold.setIncome(household.getIncome());
	    newHousehold.setPersons(persons);
        newHousehold.setWorkers(household.getWorkers());
        newHousehold.setExpansionFactor(1);

        int newSeed = (int) (random.nextDouble() * 100000000);
        newHousehold.setSeed(newSeed);

        return newHousehold;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public Household[] getSynthesizedHouseholds() {
        return synthesizedHouseholds;
    }

}

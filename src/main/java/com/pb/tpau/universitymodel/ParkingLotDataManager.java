package com.pb.tpau.universitymodel;

import com.pb.common.datafile.TableDataSet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Holds the parking lots read from the lots file (TAZ,spaceType,spaces) and their shadow prices
 * (TAZ,spaceType,Price_1..Price_P). One instance is shared by every model and thread; it is built
 * once, by the first setup that asks for it.
 */
public class ParkingLotDataManager {

    private static Logger logger = Logger.getLogger("universityModel");

    private static ParkingLotDataManager instance;

    private ArrayList<ParkingLot> lots = new ArrayList<ParkingLot>();
    private HashMap<Long, ParkingLot> lotIndex = new HashMap<Long, ParkingLot>();

    private ParkingLotDataManager(String lotFile, String priceFile, int periods) {

        logger.info("Reading parking lots from file " + lotFile);
        TableDataSet lotData = TableDataSet.readFile(lotFile);
        for (int row=1; row <= lotData.getRowCount(); row++) {
            int taz = (int) lotData.getValueAt(row, "TAZ");
            byte spaceType = (byte) lotData.getValueAt(row, "spaceType");
            float spaces = lotData.getValueAt(row, "spaces");
            ParkingLot lot = new ParkingLot(taz, spaceType, spaces, periods);
            lots.add(lot);
            // A second row with the same TAZ and space type replaces the first in lotIndex, while
            // both lots stay in lots.
            lotIndex.put(getKey(taz, spaceType), lot);
        }

        // prices are read only when a price file is given and exists; otherwise they stay 0
        if (priceFile != null && new File(priceFile).exists()) {
            logger.info("Reading parking prices from file " + priceFile);
            TableDataSet priceData = TableDataSet.readFile(priceFile);
            for (int row=1; row <= priceData.getRowCount(); row++) {
                ParkingLot lot = getParkingLot((int) priceData.getValueAt(row, "TAZ"),
                        (byte) priceData.getValueAt(row, "spaceType"));
                // Price rows whose TAZ and space type have no lot in the lots file are skipped.
                if (lot == null)
                    continue;
                // Each price row must have the columns Price_1 up to Price_<periods>, with periods
                // counted from 1.
                for (int period=1; period <= periods; period++)
                    lot.setShadowPrice(period, priceData.getValueAt(row, "Price_" + period));
            }
        }
    }

    /**
     * Returns the one instance, reading the files the first time it is asked for.
     */
    static synchronized ParkingLotDataManager getInstance(String lotFile, String priceFile, int periods) {
        // Only the first call's file names and period count are used; later calls get the same
        // instance whatever they pass.
        if (instance == null)
            instance = new ParkingLotDataManager(lotFile, priceFile, periods);
        return instance;
    }

    /**
     * The instance, or null when no setup has read the lots.
     */
    static synchronized ParkingLotDataManager getInstance() {
        return instance;
    }

    /**
     * Makes the free spaces of every lot its total spaces again, in every period.
     */
    public static void resetAvailableSpaces() {
        ParkingLotDataManager manager = getInstance();
        // Before any setup has built the instance there is nothing to reset, so this returns
        // quietly.
        if (manager == null)
            return;
        for (ParkingLot lot : manager.lots)
            lot.resetAvailableSpaces();
    }

    /**
     * Returns the lot of the given space type in the TAZ, or null when there is none.
     */
    public ParkingLot getParkingLot(int taz, byte spaceType) {
        return lotIndex.get(getKey(taz, spaceType));
    }

    ArrayList<ParkingLot> getParkingLots() {
        return lots;
    }

    private static long getKey(int taz, byte spaceType) {
        // The key packs TAZ and space type into one number: TAZ 12 with space type 3 gives 12003.
        // A byte spans -128..127, fewer than 1000 values, so two different pairs never share a
        // key. The long keeps taz * 1000 from overflowing an int for large TAZ numbers.
        return (long) taz * 1000 + spaceType;
    }
}

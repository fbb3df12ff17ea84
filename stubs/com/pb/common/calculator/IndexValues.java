/*
 * Stand-in written for this project: replaces the outside library's IndexValues, with only the
 * members the project calls. Holds the indices a UEC calculator evaluates its expressions at.
 */
package com.pb.common.calculator;

import java.io.Serializable;

public class IndexValues implements Serializable {

    private int hhIndex;
    private int zoneIndex;
    private int originZone;
    private int destZone;
    private int stopZone;
    private boolean debug;
    private String debugLabel = "";

    public int getHHIndex() {
        return hhIndex;
    }

    public void setHHIndex(int hhIndex) {
        this.hhIndex = hhIndex;
    }

    public int getZoneIndex() {
        return zoneIndex;
    }

    public void setZoneIndex(int zoneIndex) {
        this.zoneIndex = zoneIndex;
    }

    public int getOriginZone() {
        return originZone;
    }

    public void setOriginZone(int originZone) {
        this.originZone = originZone;
    }

    public int getDestZone() {
        return destZone;
    }

    public void setDestZone(int destZone) {
        this.destZone = destZone;
    }

    public int getStopZone() {
        return stopZone;
    }

    public void setStopZone(int stopZone) {
        this.stopZone = stopZone;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getDebugLabel() {
        return debugLabel;
    }

    public void setDebugLabel(String debugLabel) {
        this.debugLabel = debugLabel;
    }
}

/*
 * Mutable holder of a tilt angle, tilt rate and capture number; each reads zero until set, and
 * setters store values unchecked.
 */
package com.ixvetro.dropometer.model;

public class TiltData {
    private double tiltAngle = 0.0;
    private double tiltRate = 0.0;
    private int captureNumber = 0;

    public double getTiltAngle() {
        return tiltAngle;
    }

    public void setTiltAngle(double tiltAngle) {
        this.tiltAngle = tiltAngle;
    }

    public double getTiltRate() {
        return tiltRate;
    }

    public void setTiltRate(double tiltRate) {
        this.tiltRate = tiltRate;
    }

    public int getCaptureNumber() {
        return captureNumber;
    }

    public void setCaptureNumber(int captureNumber) {
        this.captureNumber = captureNumber;
    }


}

/*
 * Plain holder of one injection step's settings. The action, liquid and syringe volumes, flow rate
 * and cycle number are kept as strings, alongside a capture flag, image count and duration. Values
 * are not parsed or checked, and setData replaces all eight at once.
 */
package com.ixvetro.dropometer.model;

public class InjectionData {
    private String action;
    private String liquidVolume;
    private String syringeVolume;
    private String flowRate;
    private boolean shouldCapture;
    private int imagesToCapture;
    private double duration;
    private String cycleNumber;

    /**
     * A new object reports action "1", capture off, and zero for every other value.
     */
    public InjectionData (){
        action = "1";
        liquidVolume = "0";
        syringeVolume = "0";
        flowRate = "0";
        shouldCapture = false;
        imagesToCapture = 0;
        duration = 0;
        cycleNumber = "0";
    }

    public void setData(String action, String liquidVolume, String syringeVolume, String flowRate, boolean shouldCapture, int imagesToCapture, double duration, String cycleNumber){

        this.action = action;
        this.liquidVolume = liquidVolume;
        this.syringeVolume = syringeVolume;
        this.flowRate = flowRate;
        this.shouldCapture = shouldCapture;
        this.imagesToCapture = imagesToCapture;
        this.duration = duration;
        this.cycleNumber = cycleNumber;
    }

    public String getAction() {
        return action;
    }

    public String getLiquidVolume() {
        return liquidVolume;
    }

    public String getSyringeVolume() {
        return syringeVolume;
    }

    public String getFlowRate() {
        return flowRate;
    }

    public boolean isShouldCapture() {
        return shouldCapture;
    }

    public int getImagesToCapture() {
        return imagesToCapture;
    }

    public double getDuration() {
        return duration;
    }

    public String getCycleNumber() {
        return cycleNumber;
    }


}

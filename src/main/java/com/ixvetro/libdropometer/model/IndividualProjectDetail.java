/*
 * Holds one trial's record: trial number, date, image path, surface tension and device pitch and
 * roll, plus measured results. The measured results (angles, volume, area, energy, surface angle,
 * contact points) start at -1 until callers set them. Both constructors set the basic fields and
 * then call build(), which resets the results and copies the image path into the thumbnail.
 * equals, hashCode and IPDComparator all use only the trial number. So two records with the same
 * number count as one in sets and maps and sort as equal.
 */
package com.ixvetro.libdropometer.model;

import java.io.Serializable;
import java.util.Comparator;

//Object used to stored the projects details
public class IndividualProjectDetail implements Serializable {
    /**
     * The only field that equals, hashCode and IPDComparator look at.
     */
    private int mTrialNumber;
    private String mImagePath;
    /**
     * Starts as a copy of the image path in build(); it changes only through its setter.
     */
    private String mImageThumbnail;
    /**
     * Kept as the given text with no parsing or format check.
     */
    private String mTrialDate;
    private double mSurfaceTension;
    private double angleR;
    private double angleL;
    private double volume;
    private double area;
    private double mDevicePitch;
    private float mDeviceRoll;
    private int serie; //The serie to which the actual individual trial belongs
    private double energy;
    private double surfaceAngle;
    /**
     * -1 means the point has not been set yet.
     */
    private int leftContactPointX, leftContactPointY,
            rightContactPointX, rightContactPointY;
    /**
     * Starts false; only callers change it through setCalculating.
     */
    private boolean calculating;


    /**
     * build() runs last because it copies the image path that the setter above has just stored.
     */
    public IndividualProjectDetail(int trial_n, String date, String img_path, double surface_tension, double device_pitch, float device_roll) {
        setmTrialNumber(trial_n);
        setmTrialDate(date);
        setmImagePath(img_path);
        setmSurfaceTension(surface_tension);
        setmDevicePitch(device_pitch);
        setmDeviceRoll(device_roll);
        build();
    }

    /**
     * Placeholder record with trial 0, date "00/00/0000" and an empty path, so the thumbnail is
     * empty as well.
     */
    public IndividualProjectDetail() {
        setmTrialNumber(0);
        setmTrialDate("00/00/0000");
        setmImagePath("");
        setmSurfaceTension(0);
        setmDevicePitch(0.0);
        setmDeviceRoll(0);
        build();
    }

    /**
     * Sets every measured value to the -1 sentinel, serie to 0 and calculating to false, whatever
     * was there before.
     */
    private void build(){
        mImageThumbnail = getmImagePath();
        angleL = -1;
        angleR = -1;
        volume = -1;
        area = -1;
        serie = 0;
        energy = -1;
        surfaceAngle = -1;
        calculating = false;
        leftContactPointX = -1;
        leftContactPointY = -1;
        rightContactPointX = -1;
        rightContactPointY = -1;
    }

    /**
     * Example: two records with trial number 3 but different angles are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IndividualProjectDetail)) return false;
        IndividualProjectDetail that = (IndividualProjectDetail) o;
        return mTrialNumber == that.mTrialNumber;
    }

    @Override
    public int hashCode() {

        return mTrialNumber;
    }

    //setters
    public void setmTrialNumber(int number) {
        mTrialNumber = number;
    }

    public void setmSurfaceTension(double tension) {
        mSurfaceTension = tension;
    }

    public void setmImagePath(String img_path) {
        mImagePath = img_path;
    }

    public void setmTrialDate(String date) {
        mTrialDate = date;
    }

    public void setmDevicePitch(double pitch){ this.mDevicePitch = pitch;}

    public void setmDeviceRoll(float roll){ this.mDeviceRoll = roll;}

    //getters
    public double getmSurfaceTension() {
        return mSurfaceTension;
    }

    public int getmTrialNumber() {
        return mTrialNumber;
    }

    public String getmImagePath() {
        return mImagePath;
    }

    public String getmTrialDate() {
        return mTrialDate;
    }

    public double getmDevicePitch(){ return mDevicePitch; }

    public float getmDeviceRoll(){ return mDeviceRoll; }

    public double getAngleR() {
        return angleR;
    }

    public void setAngleR(double angleR) {
        this.angleR = angleR;
    }

    public double getAngleL() {
        return angleL;
    }

    public void setAngleL(double angleL) {
        this.angleL = angleL;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public double getArea() {
        return area;
    }

    public void setArea(double area) {
        this.area = area;
    }

    public String getmImageThumbnail() {
        return mImageThumbnail;
    }

    public void setmImageThumbnail(String mImageThumbnail) {
        this.mImageThumbnail = mImageThumbnail;
    }

    public int getSerie() {
        return serie;
    }

    public void setSerie(int serie) {
        this.serie = serie;
    }

    public double getEnergy() {
        return energy;
    }

    public void setEnergy(double energy) {
        this.energy = energy;
    }

    public boolean isCalculating() {
        return calculating;
    }

    public void setCalculating(boolean calculating) {
        this.calculating = calculating;
    }

    public double getSurfaceAngle() {
        return surfaceAngle;
    }

    public void setSurfaceAngle(double surfaceAngle) {
        this.surfaceAngle = surfaceAngle;
    }

    public int getLeftContactPointX() {
        return leftContactPointX;
    }

    public void setLeftContactPointX(int leftContactPointX) {
        this.leftContactPointX = leftContactPointX;
    }

    public int getLeftContactPointY() {
        return leftContactPointY;
    }

    public void setLeftContactPointY(int leftContactPointY) {
        this.leftContactPointY = leftContactPointY;
    }

    public int getRightContactPointX() {
        return rightContactPointX;
    }

    public void setRightContactPointX(int rightContactPointX) {
        this.rightContactPointX = rightContactPointX;
    }

    public int getRightContactPointY() {
        return rightContactPointY;
    }

    public void setRightContactPointY(int rightContactPointY) {
        this.rightContactPointY = rightContactPointY;
    }

    /**
     * Sorts ascending by trial number; for example 2 against 5 gives a negative result.
     * Integer.compare avoids the overflow that subtraction could cause.
     */
    public static class IPDComparator implements Comparator<IndividualProjectDetail> {
        @Override
        public int compare(IndividualProjectDetail first, IndividualProjectDetail second) {
            return Integer.compare(first.getmTrialNumber(), second.getmTrialNumber());
        }
    }
}

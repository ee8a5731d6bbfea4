/*
 * Holds the physical results computed for one droplet: surface tension, left and right contact
 * angles, volume, area, a curvature parameter and a list of theoretical shape points. The
 * constructors differ. The no-argument one zeroes four fields and leaves the shape list null. The
 * four-argument one stores its values and starts the list with a single (0,0) point. contactAngleR
 * and curvatureParameter are never set by either constructor, so they stay 0.0 until their setters
 * run.
 */
package com.ixvetro.libdropometer.model;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * class for store physic results of a given droplet.
 */

public class PhysicData {
    double area;
    double volume;
    /**
     * The left contact angle; toString labels it contact_angle_left.
     */
    double contactAngle;
    double contactAngleR;
    double surfaceTension;
    /**
     * Read and written only through getB and setB.
     */
    double curvatureParameter;

    private List<Point> theoreticalShape;

    /**
     * getTheoreticalShape returns null until setTheoreticalShape is called.
     */
    public PhysicData() {
        area = 0.0;
        volume = 0.0;
        contactAngle = 0.0;
        surfaceTension = 0.0;
    }

    /**
     * The argument order (tension, angle, volume, area) differs from the order the fields are
     * declared in.
     */
    public PhysicData(double surfaceTension, double contactAngle, double volume, double area){
        this.surfaceTension = surfaceTension;
        this.contactAngle = contactAngle;
        this.volume = volume;
        this.area = area;

        this.theoreticalShape = new ArrayList<>();
        this.theoreticalShape.add( new Point(0,0 ));
    }

    //surfaceTension
    public double getSurfaceTension() {
        return surfaceTension;
    }
    public void setSurfaceTension(double surfaceTension) {
        this.surfaceTension = surfaceTension;
    }

    //contactAngle
    public double getContactAngle() {
        return contactAngle;
    }
    public void setContactAngle(double contactAngle) {
        this.contactAngle = contactAngle;
    }

    //contactAngleR
    public double getContactAngleR() {
        return contactAngleR;
    }
    public void setContactAngleR(double contactAngleR) {
        this.contactAngleR = contactAngleR;
    }

    //volume
    public double getVolume() {
        return volume;
    }
    public void setVolume(double volume) {
        this.volume = volume;
    }


    //area
    public double getArea() {
        return area;
    }
    public void setArea(double area) {
        this.area = area;
    }

    //theoreticalShape points
    public List<Point> getTheoreticalShape() {
        // Returns the stored list itself, so changes made by the caller show up in this object.
        return theoreticalShape;
    }
    public void setTheoreticalShape(List<Point> points) {
        this.theoreticalShape = points;
    }

    //curvature parameter
    public double getB() { return curvatureParameter; }
    public void setB(double curvatureParameter) {
        this.curvatureParameter = curvatureParameter;
    }

    @Override
    public String toString(){
        // Writes one field per line, each ending with a newline; the curvature parameter and shape
        // points are left out.
        return "surface_tension: " + surfaceTension + "\n"
                + "contact_angle_left: " + contactAngle + "\n"
                + "contact_angle_right" + contactAngleR + "\n"
                + "volume" + volume + "\n"
                + "area" + area +"\n";
    }
}

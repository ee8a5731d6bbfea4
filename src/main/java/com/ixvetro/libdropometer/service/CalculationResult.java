/*
 * Immutable holder that one calculation returns, read back through its three getters.
 */
package com.ixvetro.libdropometer.service;

import android.graphics.Point;

import com.ixvetro.libdropometer.model.PhysicData;

import java.util.List;

/**
 * What one calculation gives back: the physic data, the result code (OnResultCallback's OK,
 * OK_CAPILLARY or an error) and the border the data was fitted on.
 */
public class CalculationResult {
    private final PhysicData mPhysicData;
    private final int res;
    private final List<Point> finalBorder;

    /**
     * Keeps the arguments as given: the list is not copied, so later changes to it show through
     * getFinalBorder.
     */
    public CalculationResult(PhysicData mPhysicData, int res, List<Point> finalBorder) {
        this.mPhysicData = mPhysicData;
        this.res = res;
        this.finalBorder = finalBorder;
    }

    public PhysicData getmPhysicData() {
        return mPhysicData;
    }

    public int getRes() {
        return res;
    }

    public List<Point> getFinalBorder() {
        return finalBorder;
    }
}

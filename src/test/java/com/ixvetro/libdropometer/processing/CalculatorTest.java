/*
 * Checks that calculateEnergyNeumann, given a liquid energy of 72.8 and angles 60 and 80, returns
 * a solid energy near 41.71. That energy must zero the Neumann equation at the 70-degree mean of
 * the two angles, and an angle of -1 must return -1.
 */
package com.ixvetro.libdropometer.processing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalculatorTest {

    @Test
    public void neumannEnergySolvesItsEquation() {
        double liquid = 72.8;
        double theta = Math.toRadians((60 + 80) / 2.0);
        double solid = Calculator.calculateEnergyNeumann(liquid, 60, 80);
        double equation = 2 * Math.sqrt(solid / liquid) * Math.exp(-0.0001247 * Math.pow(liquid - solid, 2)) - 1 - Math.cos(theta);
        assertEquals(0, equation, 1e-9);
        assertEquals(41.71, solid, 0.01);

        assertEquals(-1, Calculator.calculateEnergyNeumann(liquid, -1, 80), 0);
    }
}

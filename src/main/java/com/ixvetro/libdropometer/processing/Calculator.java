/*
 * Turns a detected drop outline into physical results such as contact angles, surface tension,
 * volume and a fitted theoretical outline, and also computes surface energies from measured
 * angles. The constructors store settings. In the polynomial modes the constructor also fits a
 * parabola to each contact region of the pixel border at once. Otherwise it converts the border to
 * millimetres, flattens it to an x,y array and shifts it so the apex is the origin. Then calculate
 * sends that array to the native JNIWrapper solver. The BuildConfig.DROP mode, fixed at build
 * time, picks the path. The static methods combine per-series averaged angles with the project's
 * liquid values.
 */
package com.ixvetro.libdropometer.processing;

import android.graphics.Point;
import android.util.Log;
import android.util.Pair;

import com.ixvetro.libdropometer.BuildConfig;
import com.ixvetro.libdropometer.util.Config;
import com.ixvetro.libdropometer.edgeDetection.EdgeDetection;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.PhysicData;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.solvers.AbstractUnivariateSolver;
import org.apache.commons.math3.analysis.solvers.IllinoisSolver;
import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;
import org.apache.commons.math3.util.FastMath;

public class Calculator {
	/**
	 * Flat arrays x0,y0,x1,y1,... in millimetres, shifted so the apex is at (0,0). mBorderR stays
	 * null when only one border list was given.
	 */
	private double[] mBorderL = null;
	private double[] mBorderR = null;
	/**
	 * Chooses the polynomial path when positive in the sessile and energy modes. The pendant mode
	 * always sets it to 5.
	 */
	private int pol;
	/**
	 * Holds the results. calculatePolynomial fills it at construction time, and calculateYL writes
	 * into whichever object this field points to and returns that same object.
	 */
	private PhysicData res;
	private double gravity;
	private double deltaP;
	/**
	 * volume, st, diameter and b90 are read only by the ADSAD branch of calculate, which passes
	 * them to the native call.
	 */
	public double volume;
	public double st;
	public double diameter;
	public int b90;
	public double angle;
	private List<Point> border;
	private List<Point> borderYLR;
	private int line;
	private boolean extendPoints;
	public boolean auto;
	/**
	 * Compared against the raw native surface tension, before the *1000 scaling, so it equals 0.05
	 * on the reported scale.
	 */
	private static final double TOL = 5e-05;
	public final static String TAG = "Calculator";

	private Converter mConverter;
	/**
	 * Apex of the left border in millimetres. calculateYL maps it back to pixels to place the
	 * theoretical outline.
	 */
	private Pair<Double, Double> apexL;

	/**
	 * Same as the next constructor with auto set to true, so each contact fit may take the whole
	 * border as its window.
	 */
	public Calculator(List<List<Point>> borders, Converter converter,
			double gravity, double deltaP, boolean pendant, int polynomial,
			double angle, int line) {
		builder(borders, converter, gravity, deltaP, pendant, polynomial,
				angle, true, line);
	}

	public Calculator(List<List<Point>> borders, Converter converter,
			double gravity, double deltaP, boolean pendant, int polynomial,
			double angle, boolean auto, int line) {
		builder(borders, converter, gravity, deltaP, pendant, polynomial,
				angle, auto, line);
	}

	/**
	 * Fills only the fields the ADSAD branch of calculate uses. The border arrays, the converter
	 * and apexL stay unset.
	 */
	public Calculator(Project p) {
		gravity = p.getGravity();
		deltaP = p.getDifferential();
		volume = p.getSt3rd();
		st = p.getSt1st();
		diameter = p.getSt2nd();
		b90 = p.isSmartContactPoint() ? 5 : -5;
	}

	/**
	 * A positive line also turns on extendPoints, so the fitted curves are carried down to that
	 * pixel row.
	 */
	public void setLine(int line) {
		this.line = line;
		extendPoints = line > 0;
	}

	private void builder(List<List<Point>> borders, Converter converter,
			double gravity, double deltaP, boolean pendant, int polynomial,
			double angle, boolean auto, int line) {
		pol = polynomial;
		this.gravity = gravity;
		this.deltaP = deltaP;
		mConverter = converter;
		this.angle = angle;
		this.auto = auto;
		this.line = line;
		this.extendPoints = line > 0;
		// Fraction of the border used for each contact fit. For example, with 200 points and auto
		// false, extendPoints gives 200*0.11 = 22 and no extension gives 18.
		double fitFraction = auto ? 1 : this.extendPoints ? 0.11 : 0.09;
		// In non-pendant modes gravity is passed to the native solver with its sign flipped.
		if (BuildConfig.DROP == Config.PENDANT) {
			this.pol = 5;
		} else {
			this.gravity *= -1;
		}
		// borders must not be empty. A second list, if present, is handled as the right border.
		border = borders.get(0);
		// The sort below works on this copy, so border keeps the order that calculatePolynomial
		// indexes into.
		List<Point> borderYL = new ArrayList<Point>(border);
		if (borders.size() > 1) {
			borderYLR = new ArrayList<Point>(borders.get(1));
		}
		res = new PhysicData();

		// The parabola fit runs here, on the raw pixel border, before any millimetre conversion.
		if ((BuildConfig.DROP == Config.TILTED)
				|| (((BuildConfig.DROP == Config.SESSILE) || (BuildConfig.DROP == Config.ENERGY)) && (polynomial > 0))) {
			calculatePolynomial(fitFraction);
		}
		Collections.sort(borderYL, EdgeDetection.comparator);
		mBorderL = serializeBorder(converter.getPointsInMM(borderYL));
		// Order matters: the apex must come from the unshifted millimetre values, and then the
		// array is shifted in place.
		apexL = giveApex(mBorderL);
		changeCoordinates(mBorderL, apexL);
		if (borders.size() > 1) {
			Collections.sort(borderYLR, EdgeDetection.comparator);
			mBorderR = serializeBorder(converter.getPointsInMM(borderYLR));
			Pair<Double, Double> apexR = giveApex(mBorderR);
			changeCoordinates(mBorderR, apexR);
		}
	}

	/**
	 * Returns the midpoint of the x extent and the extreme y, which is the largest y for pendant
	 * and the smallest otherwise. For example, x from 1.0 to 3.0 gives 2.0. The first pair seeds
	 * all three values, so the array must hold at least one pair.
	 */
	private Pair<Double, Double> giveApex(double[] mBorder) {
		double x1 = mBorder[0];
		double x2 = mBorder[0];
		double apex = mBorder[1];
		for (int i = 3; i < mBorder.length; i += 2) {
			if (BuildConfig.DROP == Config.PENDANT) {
				if (mBorder[i] > apex) {
					apex = mBorder[i];
				}
			} else if (mBorder[i] < apex) {
				apex = mBorder[i];
			}
			if (mBorder[(i - 1)] < x1) {
				x1 = mBorder[(i - 1)];
			} else if (mBorder[(i - 1)] > x2) {
				x2 = mBorder[(i - 1)];
			}
		}
		return new Pair<Double, Double>((x2 + x1) / 2.0D, apex);
	}

	public PhysicData getRes() {
		return res;
	}

	/**
	 * Works in place. After the shift every y is zero or positive, because pendant measures down
	 * from the maximum and the other modes measure up from the minimum.
	 */
	private double[] changeCoordinates(double[] mBorder, Pair<Double, Double> apex) {
		for (int i = 0; i < mBorder.length; i += 2) {
			mBorder[i] -= apex.first;
			if (BuildConfig.DROP == Config.PENDANT) {
				mBorder[(i + 1)] = (apex.second - mBorder[(i + 1)]);
			} else {
				mBorder[(i + 1)] -= apex.second;
			}
		}
		return mBorder;
	}

	/**
	 * Interleaves the pairs, so n points become an array of 2n doubles.
	 */
	private double[] serializeBorder(List<Pair<Double, Double>> border) {
		double[] res = new double[border.size() * 2];
		int i = 0;
		for (Pair<Double, Double> p : border) {
			res[i] = p.first;
			res[(i + 1)] = p.second;
			i += 2;
		}
		return res;
	}

	/**
	 * The right-border call fills a PhysicData of its own. Only its contactAngleR is taken into the
	 * left result, which stays in res.
	 */
	public PhysicData calculate(double prevAngle) throws Exception {
		PhysicData pd;
		if ((BuildConfig.DROP == Config.TILTED) || (((BuildConfig.DROP == Config.SESSILE) || (BuildConfig.DROP == Config.ENERGY)) && (pol > 0)))
			return res;
		else if (BuildConfig.DROP == Config.ADSAD) { //ADSA_D
			pd = new PhysicData();
			final double[] tmp = JNIWrapper.getAdsaDPhysicalData(gravity, deltaP, volume, diameter, st, b90);
			pd.setContactAngle(tmp[2]);
			pd.setContactAngleR(tmp[2]);
			pd.setVolume(volume);
		} else {
			pol = -1;
			pd = calculateYL(mBorderL, prevAngle);

			if (mBorderR != null) {
				res = new PhysicData();
				pd.setContactAngleR(calculateYL(mBorderR, prevAngle).getContactAngleR());
				res = pd;
			}
		}
		return pd;
	}

	/**
	 * Works in pixel coordinates, where y grows downward. It takes the smallest-y point as the
	 * top, then takes the largest-y point on each side of its x as the left and right contact
	 * points. It fits x as a quadratic in y near each one and turns the slope dx/dy = c1 + 2*c2*y
	 * into an angle in degrees.
	 */
	private void calculatePolynomial(double fitFraction) {
		int GRADE = 2;
		int yMin = border.get(0).y;
		int i = 0;
		int basIndex = 0;
		int yLeft = 0;
		int yRight = 0;
		int x = border.get((border.size()) / 2).x;
		int iLeft = 0;
		int iRight = 0;
		List<Point> points2evaluate = new ArrayList<Point>();
		List<Point> theo = new ArrayList<Point>();
		for (i = 1; i < border.size(); i++) {
			if (border.get(i).y < yMin) {
				yMin = border.get(i).y;
				basIndex = i;
			}
		}
		x = border.get(basIndex).x;
		// The scan starts at index 1 and the running maxima start at 0, so a contact point needs y
		// > 0.
		for (i = 1; i < border.size(); i++) {
			if ((border.get(i).x < x) && (border.get(i).y > yLeft)) {
				iLeft = i;
				yLeft = border.get(i).y;
			}
			if ((border.get(i).x > x) && (border.get(i).y > yRight)) {
				iRight = i;
				yRight = border.get(i).y;
			}
		}
		// Window size. For example, 150 points at 0.09 give 13, so the left loop takes up to 12
		// points (i from 1) and the right loop up to 13 (i from 0).
		int offset = (int) (border.size() * fitFraction);
		WeightedObservedPoints obs = new WeightedObservedPoints();

		// Picks whether the window runs after or before the contact index in border order.
		if (Math.abs(iLeft - border.size() - 1) > 2) {
			for (i = 1; ((iLeft + i < border.size()) && (i < offset)); i++) {
				obs.add(border.get(iLeft + i).y, border.get(iLeft + i).x);
				points2evaluate.add(new Point(border.get(iLeft + i).y, border
						.get(iLeft + i).x));
			}
		} else {
			for (i = 1; (iLeft - i > 0) && (i < offset); i++) {
				obs.add(border.get(iLeft - i).y, border.get(iLeft - i).x);
				points2evaluate.add(new Point(border.get(iLeft - i).y, border
						.get(iLeft - i).x));
			}
		}
		PolynomialCurveFitter fitter = PolynomialCurveFitter.create(GRADE);
		double[] coeff = fitter.fit(obs.toList());
		double resAngle = Math.atan(coeff[1] + coeff[2] * 2
				* border.get(iLeft).y);
		// Points store (y, x) swapped. The reverse orders them by falling y before any extension
		// rows are added.
		if (points2evaluate.get(0).x < points2evaluate.get(
				points2evaluate.size() - 1).x) {
			Collections.reverse(points2evaluate);
		}
		resAngle = 57.29577951308232D * resAngle;
		resAngle += angle + 90;
		int newY;
		int nline = 0;
		// Extension rows from line down to just below the contact row carry a placeholder x of 0,
		// because only their y (p.x) is put into the fit.
		if (extendPoints) {
			newY = line;
			for (nline = newY; nline > border.get(iLeft).y; nline--) {
				points2evaluate.add(new Point(nline, 0));
			}
		} else
			newY = border.get(iLeft).y;
		// the fit gives x as a function of y, stored in p.x
		for (Point p : points2evaluate) {
			theo.add(new Point((int) (coeff[0] + coeff[1] * p.x + coeff[2]
					* (p.x * p.x)), p.x));
		}
		points2evaluate.clear();
		// The reported angle is the slope at newY, which is the extension row if one is set and
		// otherwise the contact row. For example, c1 = 0.5 and c2 = 0 give atan(0.5) = 26.57°, and
		// with angle 0 the result is 116.57.
		resAngle = Math.atan(coeff[1] + coeff[2] * 2 * newY);
		resAngle = 57.29577951308232D * resAngle;
		resAngle += angle + 90;
		double resAngle2 = 0.0D;
		obs.clear();
		if (Math.abs(iRight - border.size() - 1) > 2) {
			for (i = 0; iRight + i < border.size(); i++) {
				if (i >= offset)
					break;
				obs.add(border.get(iRight + i).y, border.get(iRight + i).x);
				points2evaluate.add(new Point(border.get(iRight + i).y, border
						.get(iRight + i).x));
			}
		} else {
			for (i = 0; (iRight - i > 0) && (i < offset); i++) {
				obs.add(border.get(iRight - i).y, border.get(iRight - i).x);
				points2evaluate.add(new Point(border.get(iRight - i).y, border
						.get(iRight - i).x));
			}
		}
		fitter = PolynomialCurveFitter.create(GRADE);
		coeff = fitter.fit(obs.toList());
		resAngle2 = Math
				.atan(coeff[1] + coeff[2] * 2 * border.get(iRight).y);
		resAngle2 = 57.29577951308232D * resAngle2;
		resAngle2 += (angle + 90.0D);
		// The right side is mirrored. A slope of -0.5 gives -26.57 + 90 = 63.43, and 180 - 63.43 =
		// 116.57, the same as the left side of a symmetric drop.
		resAngle2 = 180.0D - resAngle2;

		if (extendPoints)
			newY = line;
		else
			newY = border.get(iRight).y;
		resAngle2 = Math.atan(coeff[1] + coeff[2] * 2 * newY);

		resAngle2 = 57.29577951308232D * resAngle2;
		resAngle2 += (angle + 90.0D);
		resAngle2 = 180.0D - resAngle2;
		if (points2evaluate.get(0).x > points2evaluate.get(
				points2evaluate.size() - 1).x) {
			Collections.reverse(points2evaluate);
		}
		if (extendPoints) {
			for (nline = line; nline > border.get(iLeft).y; nline--) {
				points2evaluate.add(new Point(nline, 0));
			}
		}
		for (Point p : points2evaluate) {
			theo.add(new Point((int) (coeff[0] + coeff[1] * p.x + coeff[2]
					* (p.x * p.x)), p.x));
		}
		points2evaluate.clear();
		// Wraps large values, so 200 becomes 20. Java % keeps the sign, so a negative angle stays
		// negative.
		if ((resAngle < 180.0D) || (resAngle > 180.0D))
			resAngle %= 180.0D;
		if ((resAngle2 < 0.0D) || (resAngle2 > 180.0D))
			resAngle2 %= 180.0D;
		res.setContactAngle(resAngle);
		res.setContactAngleR(resAngle2);
		res.setTheoreticalShape(theo);
	}

	/**
	 * Fits the shifted millimetre profile natively. It reads the scalars tmp[0..3] as surface
	 * tension (scaled by 1000), volume, area and contact angle, and tmp[center] as B. Paired
	 * values from the two halves of tmp form the theoretical outline.
	 */
	private PhysicData calculateYL(double[] mBorder, double prevAngle)
			throws Exception {

		int cut = 0, full = -5;
		IxvetroLogger.writeLine("***********", "***********");
		IxvetroLogger.writeLine("***********gravity", "" + gravity);
		IxvetroLogger.writeLine("***********deltaP", "" + deltaP / 1000);
		IxvetroLogger.writeLine("***********cut", "" + cut);
		IxvetroLogger.writeLine("***********pol", "-5");
		IxvetroLogger.writeLine("***********full", "" + full);
		IxvetroLogger.writeLine("***********angle", "" + angle);
		IxvetroLogger.writeLine("***********mBorder", "" + mBorder.length);
		// A length of 20 or less means 10 points or fewer, and the method stops with an exception
		// before the native call.
		if (mBorder.length <= 20) {
			IxvetroLogger.writeLine("***********mBorder",
					"*********** mBorder length is less than 20");
			throw new Exception("mBorder length is less than 20");
		} else if (mBorder.length % 2 != 0) {
			double[] tmp = Arrays.copyOf(mBorder, mBorder.length);
			tmp[mBorder.length] = 0;
			IxvetroLogger.writeLine("***********mBorder",
					"*********** mBorder length is odd");
		}

		double[] tmp;
		try {
			tmp = JNIWrapper.getPhysicalData(gravity, deltaP / 1000, mBorder,
					cut, -5, full, angle);
		} catch (Exception e) {
			IxvetroLogger.writeLine("***********Calculator",
					"*********** JNIWrapper.getPhysicalData exception");
			throw new Exception("JNIWrapper.getPhysicalData exception");
		}
		IxvetroLogger.writeLine("***********Calculator",
				"*********** result recieved");
		int center = tmp.length / 2;
		int newc = 0;

		// For example, tmp.length 20 gives center 10. The first pair is tmp[4] and tmp[14], then i
		// = 4..9 adds 12 values, which fills all 14 slots.
		double[] theo = new double[tmp.length - 6];
		theo[newc] = tmp[(center / 2 - 1)];
		newc++;
		theo[newc] = tmp[(center / 2 + center - 1)];
		newc++;

		for (int i = 4; i < center; i++) {
			theo[newc] = tmp[i];
			newc++;
			theo[newc] = tmp[(center + i)];
			newc++;
		}

		List<Point> lp = mConverter.getPointsInPixel(theo);

		// Apex in pixels, used to move the outline from apex-relative coordinates back onto the
		// image.
		Point apex = mConverter.inverseChangeCoordinates(apexL.first,
				apexL.second);
		double angletmp;
		if (BuildConfig.DROP != Config.PENDANT) {
			angletmp = tmp[3];
			res.setSurfaceTension(tmp[0] * 1000);
			res.setVolume(tmp[1]);
			res.setArea(tmp[2]);
			// For example, an area of 200 is stored as 10.
			if (res.getArea() > 150) {
				res.setArea(res.getArea() / 20);
			}

			// The previous angle changes the result only when prevAngle > 5 and the difference is
			// strictly between 2 and 10. Example: prev 30 and new 34 give (34 + 30 + 30) / 3 = 31.33.
			if ((prevAngle > 5) && (Math.abs(angletmp - prevAngle) > 2)
					&& (Math.abs(angletmp - prevAngle) < 10))
				angletmp = (angletmp + prevAngle + prevAngle) / 3;
			res.setContactAngle(angletmp);
			res.setContactAngleR(angletmp);

			IxvetroLogger.writeLine("Calculator",
					"DropSize is: " + tmp[center + 1]);
			IxvetroLogger
					.writeLine("Calculator", "abs(X) is: " + tmp[center + 2]);
			IxvetroLogger.writeLine("Calculator", "H is: " + tmp[center + 3]);

			for (int i = 0; i < lp.size(); i++) {
				Point p = lp.get(i);
				// Sessile outlines add the offset, while pendant ones subtract it, because
				// changeCoordinates flipped y for pendant.
				lp.set(i, new Point(p.x + apex.x, apex.y + p.y));
			}
		} else {

			for (int i = 0; i < lp.size(); i++) {
				Point p = lp.get(i);
				lp.set(i, new Point(p.x + apex.x, apex.y - p.y));
			}

			// A second pendant fit drops the first 5 points (10 entries) and uses 5 instead of -5
			// for the sixth argument. Its result is compared with the first to settle the surface
			// tension.
			double[] border2 = new double[mBorder.length - 10];
			System.arraycopy(mBorder, 10, border2, 0, mBorder.length - 10);
			res.setSurfaceTension(tmp[0] * 1000);
			res.setContactAngle(tmp[3]);
			res.setVolume(tmp[1]);
			res.setArea(tmp[2]);
			res.setContactAngleR(tmp[3]);
			res.setB(tmp[center]);
			final double[] tmp2 = JNIWrapper.getPhysicalData(gravity, deltaP
					/ 1000, border2, cut, -5, 5, angle);
			// Absolute values are taken first, so the threshold tests below see positive tensions.
			if (tmp[0] < 0)
				tmp[0] = Math.abs(tmp[0]);
			if (tmp2[0] < 0)
				tmp2[0] = Math.abs(tmp2[0]);
			// The first fit is kept when both fits agree within TOL and it is under 74, or when
			// the second is over 74. For example, 0.0720 and 0.0725 differ by 5e-4, and 72.5 is
			// not over 74, so the code goes on. 72.0 is not over 73.5, so it averages and runs a
			// third fit.
			if (!((Math.abs(tmp2[0] - tmp[0]) < TOL && tmp[0] * 1000 < 74) || tmp2[0] * 1000 > 74)) {
				if ((tmp[0] * 1000 > 73.5) && (tmp2[0] * 1000 < 73.5)) {
					res.setSurfaceTension(tmp2[0] * 1000);
					res.setContactAngle(tmp2[3]);
					res.setVolume(tmp2[1]);
					res.setArea(tmp2[2]);
					res.setContactAngleR(tmp2[3]);
					res.setB(tmp2[center]);
				} else {
					res.setSurfaceTension((tmp[0] + tmp2[0]) / 2 * 1000);
					res.setContactAngle((tmp[3] + tmp2[3]) / 2);
					res.setVolume((tmp[1] + tmp2[1]) / 2);
					res.setArea((tmp[2] + tmp2[2]) / 2);
					res.setB((tmp[center] + tmp2[center]) / 2);
					res.setContactAngleR((tmp[3] + tmp2[3]) / 2);

					// The third fit drops 13 points. Whichever earlier fit agrees with it wins,
					// and if neither does, all three are averaged.
					double[] border3 = new double[mBorder.length - 26];
					System.arraycopy(mBorder, 26, border3, 0, mBorder.length - 26);
					final double[] tmp3 = JNIWrapper.getPhysicalData(gravity, deltaP
							/ 1000, border3, cut, -5, 5, angle);

					if (Math.abs(tmp3[0] - tmp[0]) < TOL) {
						res.setSurfaceTension(tmp[0] * 1000);
						res.setContactAngle(tmp[3]);
						res.setVolume(tmp[1]);
						res.setArea(tmp[2]);
						res.setContactAngleR(tmp[3]);
						res.setB(tmp[center]);
					} else if (Math.abs(tmp2[0] - tmp3[0]) < TOL) {
						res.setSurfaceTension(tmp2[0] * 1000);
						res.setContactAngle(tmp2[3]);
						res.setVolume(tmp2[1]);
						res.setArea(tmp2[2]);
						res.setContactAngleR(tmp2[3]);
						res.setB(tmp2[center]);
					} else {
						res.setSurfaceTension((tmp[0] + tmp2[0] + tmp3[0]) / 3 * 1000);
						res.setContactAngle((tmp[3] + tmp2[3] + tmp3[3]) / 3);
						res.setVolume((tmp[1] + tmp2[1] + tmp3[1]) / 3);
						res.setArea((tmp[2] + tmp2[2] + tmp3[2]) / 3);
						res.setB((tmp[center] + tmp2[center] + tmp3[center]) / 3);
						res.setContactAngleR((tmp[3] + tmp2[3] + tmp3[3]) / 3);
					}
				}
			} else {
				res.setSurfaceTension(tmp[0] * 1000);
				res.setContactAngle(tmp[3]);
				res.setVolume(tmp[1]);
				res.setArea(tmp[2]);
				res.setContactAngleR(tmp[3]);
				res.setB(tmp[center]);
			}
		}
		res.setTheoreticalShape(lp);
		return res;
	}

	/**
	 * Finds s in [0,100], starting at 10, with at most 50000 evaluations and 1e-10 accuracy, where
	 * 2*sqrt(s/energyST)*exp(-0.0001247*(energyST-s)^2) - 1 - cos θ = 0. Here θ is the mean of the
	 * two angles in radians; 60 and 80 give 1.2217. It returns -1 if either angle is -1, and 0 if
	 * the solver throws.
	 */
	public static double calculateEnergyNeumann(double energyST,
			double contactAngleL, double contactAngleR) {
		AbstractUnivariateSolver solver = new IllinoisSolver(1E-10);
		double res = 0;
		if (contactAngleL != -1 && contactAngleR != -1) {
			double theta = (contactAngleL + contactAngleR) / 2 * Math.PI / 180.0;
			UnivariateFunction f = s -> FastMath.sqrt(s / energyST) * 2 * FastMath
					.exp(-0.0001247 * FastMath.pow(energyST - s, 2)) + -1 - FastMath
					.cos(theta);
			try {
				res = solver.solve(50000, f, 0, 100, 10);
			} catch (Exception e) {
				IxvetroLogger.writeLine("Calculator",
						"Error calculating: " + e.getMessage());
			}
			return res;
		}
		return -1;
	}

	/**
	 * Uses the project's first surface tension as energyST.
	 */
	public static double calculateEnergyNeumann(IndividualProjectDetail trial,
			Project p) {
		return calculateEnergyNeumann(p.getSt1st(), trial.getAngleL(),
				trial.getAngleR());
	}

	/**
	 * Returns 0 unless series 0, 1 and 2 each have a trial with both angles above 0. od is
	 * st0*(cos θ0 + 1)^2/4, so st0 = 72.8 at θ0 = 0 gives od = 72.8. op and om are then solved
	 * from series 1 and 2, and the result is od + 2*sqrt(|op*om|).
	 */
	public static double calculateOssNGood(ArrayList<IndividualProjectDetail> trialArray,
			Project mProject) {
		if (!areAllSeries(trialArray, false)[0])
			return 0;
		double od, op, om, res;
		double[] avgA = getAvg(trialArray);
		double[] avgST = new double[] { mProject.getSt1st(),
				mProject.getSt2nd(), mProject.getSt3rd() };
		double o2p = mProject.getL2m();
		double o2m = mProject.getL2p();
		double o3p = mProject.getL3m();
		double o3m = mProject.getL3p();
		Log.v(TAG, String.format("Values: %f %f %f %f %f %f %f", avgST[0],
				avgST[1], o2p, o2m, avgST[2], o3p, o3m));
		od = avgST[0] * FastMath.pow(FastMath.cos(avgA[0]) + 1, 2) / 4;
		double o2d = avgST[1] + 2 * FastMath.sqrt(o2m * o2p);
		double o3d = avgST[2] + 2 * FastMath.sqrt(o3m * o3p);
		Log.v(TAG, String.format("Calculated data: o2d=%f 03d=%f", o2d, o3d));
		double a = FastMath.sqrt(o2d * od);
		double b = avgST[1] * (FastMath.cos(avgA[1]) + 1);
		double c = FastMath.sqrt(o3d * od);
		double d = avgST[2] * (FastMath.cos(avgA[2]) + 1);
		double e = FastMath.sqrt(o2p);
		double f = FastMath.sqrt(o3m);
		double g = FastMath.sqrt(o3p);
		double h = e * c / 2 - e * d - b * g / 2 - a * g;
		op = FastMath.pow(h / (e * f + FastMath.sqrt(o2m) * g), 2);
		om = (b / 2 - a - FastMath.sqrt(o2m * op)) / e;
		res = od + 2 * FastMath.sqrt(Math.abs(op * om));
		Log.v(TAG, String.format(
				"a=%f, b=%f, c=%f, d=%f, e=%f, f=%f, g=%f, h=%f", a, b, c, d,
				e, f, g, h));
		Log.v(TAG, String.format("od=%f, op=%f, om=%f, res %f", od, op, om, res));
		return res;
	}

	/**
	 * Needs valid trials in series 0 and 1 only. Tensions are divided by 1000 and the sum is
	 * multiplied back. At θ0 = 0, ods equals st0/1000, and ops is (B - sqrt((st1 -
	 * st2)*ods))^2/st2.
	 */
	public static double calculateFowkes(ArrayList<IndividualProjectDetail> trialArray,
			Project mProject) {
		if (!areAllSeries(trialArray, true)[0])
			return 0;
		double[] avgA = getAvg(trialArray);
		double[] avgST = new double[] { mProject.getSt1st() / 1000,
				mProject.getSt2nd() / 1000, mProject.getSt3rd() / 1000 };
		double ods = avgST[0] * FastMath.pow(FastMath.cos(avgA[0]) + 1, 2) / 4;
		double B = avgST[1] * (FastMath.cos(avgA[1]) + 1) / 2;
		double ops = FastMath
				.pow(B
						- FastMath.sqrt((avgST[1] - avgST[2])
								* ods), 2)
				/ (avgST[2]);
		Log.v(TAG, "Solved Fowkes with: " + (ods + ops) * 1000);
		return (ods + ops) * 1000;
	}

	/**
	 * Each trial adds the mean of its two angles unless one of them is -1, but the counter counts
	 * every trial in its series. For example, (40,50) and (-1,-1) give 45/2 = 22.5°, which is
	 * 0.3927 rad. A series with no trials gives 0/0, which is NaN. getSerie must be 0 to 2.
	 */
	private static double[] getAvg(ArrayList<IndividualProjectDetail> trialArray) {
		double avgA[] = new double[3];
		int[] counter = new int[3];
		int i = 0;
		for (i = 0; i < 3; i++) {
			avgA[i] = 0.0;
		}
		for (IndividualProjectDetail idp : trialArray) {
			if (idp.getAngleR() != -1 && idp.getAngleL() != -1)
				avgA[idp.getSerie()] += (idp.getAngleR() + idp.getAngleL()) / 2;
			counter[idp.getSerie()]++;
		}
		for (i = 0; i < 3; i++) {
			avgA[i] /= counter[i];
			avgA[i] = (avgA[i] * Math.PI) / 180.0;
		}
		return avgA;
	}

	/**
	 * A series counts only when some trial has both angles strictly above 0, and series numbers
	 * outside 0 to 2 are ignored. Element 0 is the combined flag. The result has 3 elements for
	 * Fowkes (series 0 and 1) and 4 otherwise.
	 */
	public static boolean[] areAllSeries(ArrayList<IndividualProjectDetail> trialArray,
			boolean fowkes) {
		boolean res0 = false, res1 = false, res2 = false;
		for (IndividualProjectDetail idp : trialArray) {
			if (idp.getAngleL() > 0.0 && idp.getAngleR() > 0.0) {
				switch (idp.getSerie()) {
				case 0:
					res0 = true;
					break;
				case 1:
					res1 = true;
					break;
				case 2:
					res2 = true;
					break;
				}
			}
		}
		if (fowkes)
			return new boolean[] { res0 && res1, res0, res1 };
		return new boolean[] { res0 && res1 && res2, res0, res1, res2 };
	}

}

/*
 * Pendant drop tensiometry: fits the Young-Laplace (Bashforth-Adams) profile to a drop outline.
 *
 * The profile is integrated in units of the apex radius b (arc length S = s/b, X = x/b,
 * Z = z/b, z up from the apex, beta = c*b*b):
 *   dX/dS = cos(phi), dZ/dS = sin(phi), dphi/dS = 2 - beta*Z - sin(phi)/X   (sin(phi)/X -> 1 at S=0)
 * so the shape depends on beta only and b is a pure scale. The parameters (apex x0, y0, b, beta)
 * are fitted by Levenberg-Marquardt on the signed distances of the points to the profile polyline.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define PI 3.14159265358979323846
#define STEP 0.01               /* arc-length step, in apex radii */
#define MAXV 4000               /* profile vertices: up to 40 apex radii of arc */
#define NSIDE 150               /* result profile points per side */
#define CENTER (4 + 2 * NSIDE)  /* half the result length */
#define MIN_POINTS 6
#define BETA_MIN 1e-4
#define BETA_MAX 2.0
#define NPAR 4

typedef struct { double s, x, z, phi, v, a; } Vtx;  /* profile vertex, in units of b */

typedef struct {
    int n;                      /* points */
    double *x, *y;              /* points, mm */
    unsigned char *use;         /* 0 for trimmed outliers */
    double ytop;                /* highest used y */
    Vtx *p, *q;                 /* profile and the beta-perturbed profile */
    int sphere;                 /* g = 0: beta stays 0, the profile is a circle */
} Fit;

/* State: X, Z, phi, volume, area (units of b). */
static void deriv(double beta, const double *y, double *d)
{
    double sp = sin(y[2]);
    d[0] = cos(y[2]);
    d[1] = sp;
    d[2] = 2.0 - beta * y[1] - (y[0] > 1e-12 ? sp / y[0] : 1.0);
    d[3] = PI * y[0] * y[0] * sp;
    d[4] = 2.0 * PI * y[0];
}

static void rk4(double beta, const double *y, double h, double *out)
{
    double k1[5], k2[5], k3[5], k4[5], t[5];
    int i;
    deriv(beta, y, k1);
    for (i = 0; i < 5; i++) t[i] = y[i] + 0.5 * h * k1[i];
    deriv(beta, t, k2);
    for (i = 0; i < 5; i++) t[i] = y[i] + 0.5 * h * k2[i];
    deriv(beta, t, k3);
    for (i = 0; i < 5; i++) t[i] = y[i] + h * k3[i];
    deriv(beta, t, k4);
    for (i = 0; i < 5; i++) out[i] = y[i] + h / 6.0 * (k1[i] + 2.0 * k2[i] + 2.0 * k3[i] + k4[i]);
}

/*
 * Integrates from the apex while 0 < phi < pi and X > 0 (so Z increases), up to maxn vertices,
 * until Z reaches zstop: with exact set, the last step is shortened to end (to second order) on
 * zstop, otherwise the first vertex past zstop is kept. Returns the number of vertices.
 */
static int integrate(double beta, double zstop, int exact, int maxn, Vtx *v)
{
    double y[5] = {0, 0, 0, 0, 0}, y1[5], s = 0.0;
    int n = 1;
    v[0].s = v[0].x = v[0].z = v[0].phi = v[0].v = v[0].a = 0.0;
    if (exact && !(zstop > 0)) return 1;
    while (n < maxn) {
        double h = STEP;
        rk4(beta, y, h, y1);
        if (!(y1[2] > 0.0 && y1[2] < PI && y1[0] > 0.0 && y1[1] > y[1] && isfinite(y1[4])))
            break;
        if (y1[1] >= zstop && exact) {
            h *= (zstop - y[1]) / (y1[1] - y[1]);
            rk4(beta, y, h, y1);
        }
        s += h;
        v[n].s = s; v[n].x = y1[0]; v[n].z = y1[1]; v[n].phi = y1[2]; v[n].v = y1[3]; v[n].a = y1[4];
        n++;
        if (y1[1] >= zstop) break;
        for (int i = 0; i < 5; i++) y[i] = y1[i];
    }
    return n;
}

/*
 * Nearest point to (qx, qz) on the polyline p[0..n-1] (n >= 2, z increasing). Sets the segment k
 * (p[k-1] to p[k]), the fraction t along it and the unit gradient (gx, gz) of the signed distance;
 * returns the signed distance, positive outside the drop.
 */
static double nearest(const Vtx *p, int n, double qx, double qz, int *kk, double *tt, double *gx, double *gz)
{
    int lo = 1, hi = n - 1, k;
    double best = INFINITY, bt = 0.0;
    int bk = 1;
    while (lo < hi) {
        int m = (lo + hi) / 2;
        if (p[m].z < qz) lo = m + 1; else hi = m;
    }
    /* Segments around lo, outwards until their z range is farther than the best distance. */
    for (int dir = -1; dir <= 1; dir += 2) {
        for (k = dir < 0 ? lo : lo + 1; k >= 1 && k < n; k += dir) {
            double dz = dir < 0 ? qz - p[k].z : p[k - 1].z - qz;
            if (dz > 0 && dz * dz > best) break;
            double tx = p[k].x - p[k - 1].x, tz = p[k].z - p[k - 1].z;
            double l2 = tx * tx + tz * tz;
            double t = l2 > 0 ? ((qx - p[k - 1].x) * tx + (qz - p[k - 1].z) * tz) / l2 : 0.0;
            t = t < 0 ? 0 : t > 1 ? 1 : t;
            double ex = qx - p[k - 1].x - t * tx, ez = qz - p[k - 1].z - t * tz;
            double d2 = ex * ex + ez * ez;
            if (d2 < best) { best = d2; bk = k; bt = t; }
        }
    }
    k = bk;
    double tx = p[k].x - p[k - 1].x, tz = p[k].z - p[k - 1].z, l = hypot(tx, tz);
    double nx = l > 0 ? tz / l : 0.0, nz = l > 0 ? -tx / l : -1.0;   /* outward normal */
    double ex = qx - p[k - 1].x - bt * tx, ez = qz - p[k - 1].z - bt * tz;
    double d = sqrt(best), sg = ex * nx + ez * nz >= 0 ? 1.0 : -1.0;
    if (d > 1e-14) { *gx = sg * ex / d; *gz = sg * ez / d; } else { *gx = nx; *gz = nz; }
    *kk = k;
    *tt = bt;
    return sg * d;
}

/*
 * Residuals r (mm) of the used points for par = (x0, y0, b, beta) and, if J is not NULL, their
 * Jacobian (NPAR per point: analytic for x0, y0, b, finite difference in beta). Returns the sum
 * of squares, or INFINITY for an unusable profile.
 */
static double residuals(Fit *F, const double *par, double *r, double *J)
{
    double x0 = par[0], y0 = par[1], b = par[2], beta = par[3], cost = 0.0;
    double db = 1e-6 * beta;
    if (!(b > 0) || !isfinite(x0) || !isfinite(y0) || !isfinite(b) || !isfinite(beta)) return INFINITY;
    int np = integrate(beta, (F->ytop - y0) / b + 0.3, 0, MAXV, F->p);
    int nq = J ? integrate(beta + db, INFINITY, 0, np, F->q) : 0;
    if (np < 2) return INFINITY;
    for (int i = 0; i < F->n; i++) {
        double *Ji = J ? J + NPAR * i : NULL;
        if (!F->use[i]) {
            r[i] = 0.0;
            if (Ji) Ji[0] = Ji[1] = Ji[2] = Ji[3] = 0.0;
            continue;
        }
        int k;
        double t, gx, gz, dx = F->x[i] - x0, sx = dx < 0 ? -1.0 : 1.0;
        double d = nearest(F->p, np, fabs(dx) / b, (F->y[i] - y0) / b, &k, &t, &gx, &gz);
        r[i] = b * d;
        cost += r[i] * r[i];
        if (!Ji) continue;
        const Vtx *p = F->p, *q = F->q;
        double fx = p[k - 1].x + t * (p[k].x - p[k - 1].x), fz = p[k - 1].z + t * (p[k].z - p[k - 1].z);
        Ji[0] = -gx * sx;
        Ji[1] = -gz;
        Ji[2] = -(gx * fx + gz * fz);
        Ji[3] = 0.0;
        if (k < nq) {
            double qx = q[k - 1].x + t * (q[k].x - q[k - 1].x), qz = q[k - 1].z + t * (q[k].z - q[k - 1].z);
            Ji[3] = -b * (gx * (qx - fx) + gz * (qz - fz)) / db;
        }
    }
    return cost;
}

/* Solves the NPAR x NPAR system A x = g by Gaussian elimination; returns 0 if singular. */
static int solve(double A[NPAR][NPAR], double *g, double *x)
{
    for (int c = 0; c < NPAR; c++) {
        int piv = c;
        for (int i = c + 1; i < NPAR; i++) if (fabs(A[i][c]) > fabs(A[piv][c])) piv = i;
        if (!(fabs(A[piv][c]) > 1e-300)) return 0;
        for (int j = 0; j < NPAR; j++) { double t = A[c][j]; A[c][j] = A[piv][j]; A[piv][j] = t; }
        double t = g[c]; g[c] = g[piv]; g[piv] = t;
        for (int i = c + 1; i < NPAR; i++) {
            double f = A[i][c] / A[c][c];
            for (int j = c; j < NPAR; j++) A[i][j] -= f * A[c][j];
            g[i] -= f * g[c];
        }
    }
    for (int i = NPAR - 1; i >= 0; i--) {
        double s = g[i];
        for (int j = i + 1; j < NPAR; j++) s -= A[i][j] * x[j];
        x[i] = s / A[i][i];
    }
    return isfinite(x[0]) && isfinite(x[1]) && isfinite(x[2]) && isfinite(x[3]);
}

/* Levenberg-Marquardt from par (updated in place); r, r2 hold n values, J NPAR*n. Returns the cost. */
static double levmar(Fit *F, double *par, double *r, double *r2, double *J)
{
    double lambda = 1e-3, cost = residuals(F, par, r, J);
    for (int it = 0; it < 100 && isfinite(cost); it++) {
        double A[NPAR][NPAR] = {{0}}, g[NPAR] = {0};
        for (int i = 0; i < F->n; i++) {
            const double *Ji = J + NPAR * i;
            for (int a = 0; a < NPAR; a++) {
                g[a] -= Ji[a] * r[i];
                for (int c = 0; c < NPAR; c++) A[a][c] += Ji[a] * Ji[c];
            }
        }
        /* beta on a bound and pushed beyond it, or of a sphere, stays fixed */
        if (F->sphere || (par[3] <= BETA_MIN && g[3] < 0) || (par[3] >= BETA_MAX && g[3] > 0)) {
            for (int a = 0; a < NPAR; a++) A[a][3] = A[3][a] = 0.0;
            A[3][3] = 1.0;
            g[3] = 0.0;
        }
        double trial[NPAR], c2 = INFINITY;
        while (lambda < 1e12) {
            double M[NPAR][NPAR], rhs[NPAR], dp[NPAR];
            for (int a = 0; a < NPAR; a++) {
                for (int c = 0; c < NPAR; c++) M[a][c] = A[a][c];
                M[a][a] += lambda * (A[a][a] > 0 ? A[a][a] : 1e-12);
                rhs[a] = g[a];
            }
            if (solve(M, rhs, dp)) {
                for (int a = 0; a < NPAR; a++) trial[a] = par[a] + dp[a];
                if (trial[2] < 0.2 * par[2]) trial[2] = 0.2 * par[2];
                if (trial[3] < BETA_MIN && !F->sphere) trial[3] = BETA_MIN;
                if (trial[3] > BETA_MAX) trial[3] = BETA_MAX;
                c2 = residuals(F, trial, r2, NULL);
                if (c2 < cost) break;
            }
            lambda *= 10.0;
        }
        if (!(c2 < cost)) break;
        for (int a = 0; a < NPAR; a++) par[a] = trial[a];
        lambda = lambda * 0.1 > 1e-9 ? lambda * 0.1 : 1e-9;
        double old = cost;
        cost = residuals(F, par, r, J);
        if (old - cost <= 1e-9 * old) break;
    }
    return cost;
}

/* Algebraic (Kasa) circle fit of the used points with y <= ylim; returns 0 if it fails. */
static int circle(const Fit *F, double ylim, double *cx, double *cy, double *R)
{
    double A[NPAR][NPAR] = {{0}}, g[NPAR] = {0}, s[NPAR];
    int m = 0;
    for (int i = 0; i < F->n; i++) {
        if (!F->use[i] || F->y[i] > ylim) continue;
        double v[3] = {F->x[i], F->y[i], 1.0}, w = F->x[i] * F->x[i] + F->y[i] * F->y[i];
        for (int a = 0; a < 3; a++) {
            g[a] -= v[a] * w;
            for (int c = 0; c < 3; c++) A[a][c] += v[a] * v[c];
        }
        m++;
    }
    A[3][3] = 1.0;                      /* unused fourth unknown */
    if (m < 5 || !solve(A, g, s)) return 0;
    *cx = -s[0] / 2;
    *cy = -s[1] / 2;
    double R2 = *cx * *cx + *cy * *cy - s[2];
    *R = R2 > 0 ? sqrt(R2) : 0.0;
    return *R > 0 && isfinite(*R);
}

/* Fits (x0, y0, b, beta) to the used points of F into best; returns 0 if no fit was found. */
static int fit(Fit *F, double *best, double *r, double *r2, double *J)
{
    static const double grid[] = {0.02, 0.05, 0.1, 0.15, 0.2, 0.25, 0.3, 0.35, 0.4, 0.5, 0.6, 0.8};
    enum { NG = sizeof grid / sizeof grid[0] };
    double ymin = INFINITY, W = 0.0, cx, cy, R, st[NPAR], gc[NG], bcost = INFINITY;
    int n = F->n, kept = 0;
    F->ytop = -INFINITY;
    for (int i = 0; i < n; i++) {
        if (F->y[i] > F->ytop) F->ytop = F->y[i];
        if (F->y[i] < ymin) ymin = F->y[i];
        if (fabs(F->x[i]) > W) W = fabs(F->x[i]);
    }
    if (!(W > 0 && F->ytop > ymin)) return 0;
    /* Start: apex circle from the lowest points, beta from a coarse scan (a sphere's is 0), then
       the best of three Levenberg-Marquardt runs from the best scanned values. */
    if (!circle(F, ymin + 0.35 * W, &cx, &cy, &R) || R > 20 * W) { cx = 0; R = W; cy = ymin + W; }
    st[0] = cx; st[1] = cy - R; st[2] = R;
    for (int j = 0; j < NG; j++) {
        st[3] = F->sphere ? 0.0 : grid[j];
        gc[j] = j && F->sphere ? INFINITY : residuals(F, st, r, NULL);
    }
    for (int run = 0; run < 3; run++) {
        int jb = -1;
        for (int j = 0; j < NG; j++) if (isfinite(gc[j]) && (jb < 0 || gc[j] < gc[jb])) jb = j;
        if (jb < 0) break;
        gc[jb] = INFINITY;
        double par[NPAR] = {st[0], st[1], st[2], F->sphere ? 0.0 : grid[jb]};
        double c = levmar(F, par, r, r2, J);
        if (c < bcost) { bcost = c; for (int a = 0; a < NPAR; a++) best[a] = par[a]; }
    }
    if (!isfinite(bcost)) return 0;
    /* One refit without the points beyond 4 rms (needle, specks); the top is the highest kept. */
    double lim = 4.0 * sqrt(bcost / n);
    residuals(F, best, r, NULL);
    for (int i = 0; i < n; i++) kept += fabs(r[i]) <= lim;
    if (kept < n && kept >= MIN_POINTS) {
        F->ytop = -INFINITY;
        for (int i = 0; i < n; i++) {
            F->use[i] = fabs(r[i]) <= lim;
            if (F->use[i] && F->y[i] > F->ytop) F->ytop = F->y[i];
        }
        double par[NPAR] = {best[0], best[1], best[2], best[3]};
        if (isfinite(levmar(F, par, r, r2, J))) for (int a = 0; a < NPAR; a++) best[a] = par[a];
    }
    return 1;
}

/*
 * With g = 0: the angle of the fitted circle's tangent where the profile meets the contact line,
 * from +x towards +y, 0 to 180 degrees (a contact angle at a left contact point). Such points are
 * a piece of edge the camera screen traced across a square centred on a guide, so the guide is the
 * point as far from both ends of the piece in the larger of |dx| and |dy| (unless the view's edge
 * clips the square); the ends are the two points farthest apart. p holds np >= 2 vertices.
 */
static double guide_angle(const Fit *F, const double *par, const Vtx *p, int np)
{
    int e = 0, f = 0, c = 0, k;
    double far = -1.0, best = INFINITY, t, gx, gz;
    for (int i = 0; i < F->n; i++)
        for (int j = i + 1; j < F->n; j++) {
            double d = hypot(F->x[i] - F->x[j], F->y[i] - F->y[j]);
            if (F->use[i] && F->use[j] && d > far) { far = d; e = i; f = j; }
        }
    for (int i = 0; i < F->n; i++) {
        double d = fabs(fmax(fabs(F->x[i] - F->x[e]), fabs(F->y[i] - F->y[e]))
                        - fmax(fabs(F->x[i] - F->x[f]), fabs(F->y[i] - F->y[f])));
        if (F->use[i] && d < best) { best = d; c = i; }
    }
    double dx = F->x[c] - par[0];
    nearest(p, np, fabs(dx) / par[2], (F->y[c] - par[1]) / par[2], &k, &t, &gx, &gz);
    double phi = (p[k - 1].phi + t * (p[k].phi - p[k - 1].phi)) * 180.0 / PI;
    return dx < 0 ? 180.0 - phi : phi;
}

/* Writes the result for the fitted par (see the JNI function) into out. */
static void result(const Fit *F, const double *par, double g, double drho, double *out)
{
    double x0 = par[0], y0 = par[1], b = par[2], beta = par[3], xmax = 0.0, xabs = 0.0;
    const Vtx *p = F->p;
    int np = integrate(beta, (F->ytop - y0) / b, 1, MAXV, F->p);
    const Vtx *e = &p[np - 1];
    for (int k = 0; k < np; k++) if (p[k].x > xmax) xmax = p[k].x;
    for (int i = 0; i < F->n; i++) if (F->use[i] && fabs(F->x[i] - x0) > xabs) xabs = fabs(F->x[i] - x0);
    out[0] = F->sphere ? 0.0 : drho * g * b * b / beta;    /* N/m, as c = beta/b^2 is in 1/mm^2 */
    out[1] = e->v * b * b * b;
    out[2] = e->a * b * b;
    out[3] = F->sphere && np > 1 ? guide_angle(F, par, p, np) : e->phi * 180.0 / PI;
    /* Profile up to the top, uniform in arc length: right side, then the left side. */
    for (int j = 0, k = 1; j < NSIDE; j++) {
        double s = e->s * j / (NSIDE - 1), X = 0.0, Z = 0.0;
        if (np > 1) {
            while (k < np - 1 && p[k].s < s) k++;
            double t = (s - p[k - 1].s) / (p[k].s - p[k - 1].s);
            X = p[k - 1].x + t * (p[k].x - p[k - 1].x);
            Z = p[k - 1].z + t * (p[k].z - p[k - 1].z);
        }
        out[4 + j] = x0 + b * X;
        out[4 + NSIDE + j] = x0 - b * X;
        out[CENTER + 4 + j] = out[CENTER + 4 + NSIDE + j] = y0 + b * Z;
    }
    out[CENTER] = b;
    out[CENTER + 1] = 2.0 * b * xmax;
    out[CENTER + 2] = xabs;
    out[CENTER + 3] = b * e->z;
}

/* Fits the n points xy and fills out[2*CENTER], NaN if there is no fit; -1 if out of memory. */
static int fit_drop(double g, double drho, const double *xy, int n, double *out)
{
    Fit F;
    double best[NPAR];
    int m = 0;
    for (int i = 0; i < 2 * CENTER; i++) out[i] = NAN;
    double *mem = malloc(sizeof(double) * ((size_t)n * (4 + NPAR) + 1));
    unsigned char *use = malloc((size_t)n + 1);
    Vtx *vt = malloc(sizeof(Vtx) * 2 * MAXV);
    if (!mem || !use || !vt) { free(mem); free(use); free(vt); return -1; }
    for (int i = 0; i < n; i++) {
        if (!isfinite(xy[2 * i]) || !isfinite(xy[2 * i + 1])) continue;
        mem[m] = xy[2 * i]; mem[n + m] = xy[2 * i + 1]; use[m] = 1; m++;
    }
    F.n = m; F.x = mem; F.y = mem + n; F.use = use; F.p = vt; F.q = vt + MAXV; F.sphere = g == 0;
    double *r = mem + 2 * (size_t)n, *r2 = mem + 3 * (size_t)n, *J = mem + 4 * (size_t)n;
    if (m >= MIN_POINTS && fit(&F, best, r, r2, J)) result(&F, best, g, drho, out);
    free(mem); free(use); free(vt);
    return 0;
}

/*
 * double[] getPhysicalData(g, drho, xy, cut, pol, full, angle): g in m/s^2, drho the density
 * difference in g/cm^3 divided by 1000, xy the outline (x, y in mm, apex near the origin, y up).
 * cut, pol, full and the platform angle do not change a pendant fit and are ignored.
 * With g = 0 the shape is a sphere (a circle profile, beta = 0).
 * Result (length 2*CENTER): [0] surface tension N/m (0 with g = 0), [1] volume mm^3, [2] area mm^2
 * and [3] angle in degrees at the highest point (with g = 0 at the contact line, guide_angle),
 * [4..CENTER-1] profile x; [CENTER] apex radius b, [CENTER+1] diameter, [CENTER+2] largest |x| of
 * the points, [CENTER+3] height, [CENTER+4..] profile y.
 * The profile is in the frame of xy. Too few finite points give NaN.
 */
JNIEXPORT jdoubleArray JNICALL
Java_com_ixvetro_libdropometer_processing_JNIWrapper_getPhysicalData(JNIEnv *env, jclass cls,
        jdouble g, jdouble drho, jdoubleArray xy, jint cut, jint pol, jint full, jdouble angle)
{
    double out[2 * CENTER];
    (void)cls; (void)cut; (void)pol; (void)full; (void)angle;
    if (xy == NULL) {
        jclass ex = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        if (ex) (*env)->ThrowNew(env, ex, "getPhysicalData: null points");
        return NULL;
    }
    jsize len = (*env)->GetArrayLength(env, xy);
    int n = len / 2;
    double *buf = malloc(sizeof(double) * (size_t)(2 * n + 1));
    if (buf == NULL) {
        jclass ex = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (ex) (*env)->ThrowNew(env, ex, "getPhysicalData");
        return NULL;
    }
    (*env)->GetDoubleArrayRegion(env, xy, 0, 2 * n, buf);
    int rc = fit_drop(g, drho, buf, n, out);
    free(buf);
    if (rc != 0) {
        jclass ex = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (ex) (*env)->ThrowNew(env, ex, "getPhysicalData");
        return NULL;
    }
    jdoubleArray res = (*env)->NewDoubleArray(env, 2 * CENTER);
    if (res != NULL) (*env)->SetDoubleArrayRegion(env, res, 0, 2 * CENTER, out);
    return res;
}

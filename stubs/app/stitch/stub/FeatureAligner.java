// Stand-in for the native stitching engine's feature stage: finds SURF features in the
// feature-detection copies and the homographies between pairs of photos, with the served BoofCV.
package app.stitch.stub;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.ddogleg.fitting.modelset.ModelMatcher;
import org.ddogleg.struct.FastAccess;
import org.ddogleg.struct.FastArray;
import org.ejml.data.DMatrixRMaj;

import boofcv.abst.feature.associate.AssociateDescription;
import boofcv.abst.geo.Estimate1ofEpipolar;
import boofcv.abst.feature.detdesc.DetectDescribePoint;
import boofcv.abst.feature.detect.interest.ConfigFastHessian;
import boofcv.factory.feature.associate.ConfigAssociateGreedy;
import boofcv.factory.feature.associate.FactoryAssociation;
import boofcv.factory.feature.detdesc.FactoryDetectDescribe;
import boofcv.factory.geo.ConfigRansac;
import boofcv.factory.geo.FactoryMultiView;
import boofcv.factory.geo.FactoryMultiViewRobust;
import boofcv.struct.feature.AssociatedIndex;
import boofcv.struct.feature.TupleDesc_F64;
import boofcv.struct.geo.AssociatedPair;
import boofcv.struct.image.GrayF32;
import georegression.struct.homography.Homography2D_F64;
import georegression.struct.point.Point2D_F64;

final class FeatureAligner {
	/** Fewer RANSAC inliers than this and two photos do not overlap. */
	static final int MIN_INLIERS = 20;

	private final DetectDescribePoint<GrayF32, TupleDesc_F64> detector = FactoryDetectDescribe.surfStable(
			new ConfigFastHessian(0, 2, 200, 1, 9, 4, 4), null, null, GrayF32.class);
	private final AssociateDescription<TupleDesc_F64> associate = FactoryAssociation.greedy(
			new ConfigAssociateGreedy(true, 0.8), FactoryAssociation.scoreEuclidean(TupleDesc_F64.class, true));
	private final ModelMatcher<Homography2D_F64, AssociatedPair> ransac =
			FactoryMultiViewRobust.homographyRansac(null, new ConfigRansac(500, 2.5));
	private final Estimate1ofEpipolar refine = FactoryMultiView.homographyDLT(true);

	// Per photo: feature locations in full-size pixels, their descriptions, and the full size
	private final List<List<Point2D_F64>> points = new ArrayList<List<Point2D_F64>>();
	private final List<FastArray<TupleDesc_F64>> descriptions = new ArrayList<FastArray<TupleDesc_F64>>();
	private final int[][] sizes;

	FeatureAligner(int n) {
		sizes = new int[n][];
		for (int i = 0; i < n; i++) {
			points.add(new ArrayList<Point2D_F64>());
			descriptions.add(new FastArray<TupleDesc_F64>(TupleDesc_F64.class));
		}
	}

	/** Finds the features of photo i in its feature copy; returns how many were found. */
	int detect(int i, Bitmap copy, int fullWidth, int fullHeight) {
		int w = copy.getWidth(), h = copy.getHeight();
		int[] argb = new int[w * h];
		copy.getPixels(argb, 0, w, 0, 0, w, h);
		GrayF32 gray = new GrayF32(w, h);
		for (int p = 0; p < argb.length; p++) {
			int c = argb[p];
			gray.data[p] = 0.299f * ((c >> 16) & 0xff) + 0.587f * ((c >> 8) & 0xff) + 0.114f * (c & 0xff);
		}
		detector.detect(gray);
		double scale = fullWidth / (double) w;
		sizes[i] = new int[] {fullWidth, fullHeight};
		for (int k = 0; k < detector.getNumberOfFeatures(); k++) {
			Point2D_F64 p = detector.getLocation(k);
			points.get(i).add(new Point2D_F64(p.x * scale, p.y * scale));
			descriptions.get(i).add(detector.getDescription(k).copy());
		}
		return points.get(i).size();
	}

	/**
	 * Matches photo a against photo b. Returns the homography (row-major) taking a's full-size
	 * pixels to b's, or null when they share too little; inliers[0] gets the number of matches kept.
	 */
	double[] match(int a, int b, int[] inliers) {
		inliers[0] = 0;
		if (sizes[a] == null || sizes[b] == null) return null;
		associate.setSource(descriptions.get(a));
		associate.setDestination(descriptions.get(b));
		associate.associate();
		FastAccess<AssociatedIndex> matches = associate.getMatches();
		List<AssociatedPair> pairs = new ArrayList<AssociatedPair>();
		for (int k = 0; k < matches.size(); k++) {
			AssociatedIndex m = matches.get(k);
			pairs.add(new AssociatedPair(points.get(a).get(m.src), points.get(b).get(m.dst)));
		}
		if (pairs.size() < MIN_INLIERS || !ransac.process(pairs)) return null;
		int kept = ransac.getMatchSet().size();
		// RANSAC's model fits four matches only: fit it again to all the matches it kept
		DMatrixRMaj m = new DMatrixRMaj(3, 3);
		if (!refine.process(ransac.getMatchSet(), m) || Math.abs(m.data[8]) < 1e-12) return null;
		double[] h = m.data.clone();
		for (int k = 0; k < 9; k++) h[k] /= m.data[8];
		if (kept < MIN_INLIERS || !plausible(h, sizes[a][0], sizes[a][1])) return null;
		inliers[0] = kept;
		return h;
	}

	/** A photo must land as a convex, not too distorted, shape of similar size. */
	private static boolean plausible(double[] h, int w, int hgt) {
		double[] c = StitchEngine.corners(h, w, hgt);
		if (c == null) return false;
		double area = 0;
		int sign = 0;
		for (int k = 0; k < 4; k++) {
			int j = (k + 1) % 4, l = (k + 2) % 4;
			area += c[2 * k] * c[2 * j + 1] - c[2 * j] * c[2 * k + 1];
			double cross = (c[2 * j] - c[2 * k]) * (c[2 * l + 1] - c[2 * j + 1]) - (c[2 * j + 1] - c[2 * k + 1]) * (c[2 * l] - c[2 * j]);
			int s = cross > 0 ? 1 : -1;
			if (sign != 0 && s != sign) return false;
			sign = s;
		}
		double ratio = Math.abs(area / 2) / ((double) w * hgt);
		return ratio > 0.4 && ratio < 2.5;
	}
}

// Stand-in for the native stitching engine (the app's native library, which cannot be had here):
// aligns the photos' feature copies (FeatureAligner, BoofCV), warps the full-size photos into one
// panorama with Canvas and a perspective Matrix, evens out exposure, blends, finds the automatic
// crop, hands the result out in tiles and writes the JPEG; it reports each step to a Listener, as
// the native code calls back into Java.
package app.stitch.stub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class StitchEngine {
	public static final int STAGE_EXTRACTING = 0, STAGE_ALIGNING = 1, STAGE_RENDERING = 2, STAGE_SAVING = 3;
	/** Side of the square tiles the result is handed out in. */
	public static final int BLOCK_SIZE = 128;
	/** Largest panorama rendered, in pixels; a larger outline means a broken alignment. */
	private static final long MAX_PIXELS = 40000000L;

	/** What the engine reports while it works; all coordinates are in the engine's frame. */
	public interface Listener {
		void stage(int stage, float done);
		void extracting(int index);
		void featuresFound(int index, int count);
		/** frames[i]: photo i's bounds in the panorama, null when it could not be aligned. */
		void aligned(boolean[] aligned, int numAligned, Rect[] frames, int width, int height, boolean postRotate);
		/** postRotate: the result is turned a quarter counterclockwise when saved. */
		void geometry(int width, int height, int blockSize, boolean postRotate);
		void tile(Bitmap tile, int x, int y);
		void crop(int top, int left, int bottom, int right);
	}

	private final Bitmap[] images, copies;
	private volatile boolean cancelled;

	public StitchEngine(int numImages) {
		images = new Bitmap[numImages];
		copies = new Bitmap[numImages];
	}

	/** Sets photo index: the full-size photo, or with featureCopy its feature-detection copy. */
	public void setImage(int index, Bitmap bitmap, boolean featureCopy) {
		if (index >= 0 && index < images.length) (featureCopy ? copies : images)[index] = bitmap;
	}

	public void cancel() {
		cancelled = true;
	}

	/**
	 * Stitches the photos set so far: resolution divides the output size, blend is the BlendMode
	 * position (0 none: later photos over earlier; 1 standard and 2 multiband: overlaps averaged).
	 * Returns false when cancelled, when fewer than two photos align, or when writing fails.
	 */
	public boolean stitch(int resolution, int blend, boolean autoExposure, String outputPath, Listener l) {
		int n = images.length;
		FeatureAligner aligner = new FeatureAligner(n);
		for (int i = 0; i < n; i++) {
			if (cancelled) return false;
			if (images[i] != null && copies[i] != null) {
				l.extracting(i);
				l.featuresFound(i, aligner.detect(i, copies[i], images[i].getWidth(), images[i].getHeight()));
			}
			l.stage(STAGE_EXTRACTING, (i + 1f) / n);
		}

		// Homographies between every two photos, weighed by the matches that agree
		double[][][] h = new double[n][n][];
		int[][] weight = new int[n][n];
		int[] inliers = new int[1];
		for (int i = 0, done = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				if (cancelled) return false;
				h[i][j] = aligner.match(i, j, inliers);
				if (h[i][j] != null) {
					h[j][i] = invert(h[i][j]);
					weight[i][j] = weight[j][i] = inliers[0];
				}
				l.stage(STAGE_ALIGNING, ++done / (n * (n - 1) / 2f));
			}
		}
		// The photo matching best stays in place; the others join it along their best matches
		int ref = 0, best = -1;
		for (int i = 0; i < n; i++) {
			int sum = 0;
			for (int j = 0; j < n; j++) sum += weight[i][j];
			if (sum > best) { best = sum; ref = i; }
		}
		double[][] g = new double[n][];
		g[ref] = new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1};
		List<int[]> joins = new ArrayList<int[]>(); // {photo, the aligned photo it matched}
		while (true) {
			int child = -1, parent = -1;
			for (int p = 0; p < n; p++)
				for (int c = 0; g[p] != null && c < n; c++)
					if (g[c] == null && weight[p][c] > 0 && (child < 0 || weight[p][c] > weight[parent][child])) { child = c; parent = p; }
			if (child < 0) break;
			g[child] = multiply(g[parent], h[child][parent]);
			joins.add(new int[] {child, parent});
		}
		boolean[] aligned = new boolean[n];
		int numAligned = 0;
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			double[] c = g[i] == null ? null : corners(g[i], images[i].getWidth(), images[i].getHeight());
			if (c == null) { g[i] = null; continue; }
			aligned[i] = true;
			numAligned++;
			for (int k = 0; k < 8; k += 2) {
				minX = Math.min(minX, c[k]); maxX = Math.max(maxX, c[k]);
				minY = Math.min(minY, c[k + 1]); maxY = Math.max(maxY, c[k + 1]);
			}
		}
		if (numAligned < 2 || cancelled) return false;

		// Output frame: scaled by 1/resolution, and turned a quarter clockwise when taller than wide
		double s = 1.0 / Math.max(1, resolution);
		int fw = (int) Math.ceil((maxX - minX) * s), fh = (int) Math.ceil((maxY - minY) * s);
		if ((long) fw * fh > MAX_PIXELS) return false;
		boolean post = fh > fw;
		int w = post ? fh : fw, ht = post ? fw : fh;
		double[] place = {s, 0, -s * minX, 0, s, -s * minY, 0, 0, 1};
		if (post) place = multiply(new double[] {0, -1, fh, 1, 0, 0, 0, 0, 1}, place);
		Rect[] frames = new Rect[n];
		for (int i = 0; i < n; i++) {
			if (!aligned[i]) continue;
			g[i] = multiply(place, g[i]);
			double[] c = corners(g[i], images[i].getWidth(), images[i].getHeight());
			frames[i] = new Rect((int) Math.max(0, Math.min(Math.min(c[0], c[2]), Math.min(c[4], c[6]))),
					(int) Math.max(0, Math.min(Math.min(c[1], c[3]), Math.min(c[5], c[7]))),
					(int) Math.min(w, Math.max(Math.max(c[0], c[2]), Math.max(c[4], c[6]))),
					(int) Math.min(ht, Math.max(Math.max(c[1], c[3]), Math.max(c[5], c[7]))));
		}
		l.aligned(aligned, numAligned, frames, w, ht, post);
		l.geometry(w, ht, BLOCK_SIZE, post);

		// Warp each photo into a layer of its own
		int[][] layers = new int[n][];
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		for (int i = 0; i < n; i++) {
			if (cancelled) return false;
			if (!aligned[i]) continue;
			Bitmap layer = Bitmap.createBitmap(w, ht, Bitmap.Config.ARGB_8888);
			Matrix m = new Matrix();
			float[] v = new float[9];
			for (int k = 0; k < 9; k++) v[k] = (float) (g[i][k] / g[i][8]);
			m.setValues(v);
			new Canvas(layer).drawBitmap(images[i], m, paint);
			layers[i] = new int[w * ht];
			layer.getPixels(layers[i], 0, w, 0, 0, w, ht);
			layer.recycle();
			l.stage(STAGE_RENDERING, 0.3f * (i + 1) / n);
		}

		// Auto exposure: each photo's gain makes its overlap as bright as the photo it joined
		float[] gain = new float[n];
		java.util.Arrays.fill(gain, 1f);
		for (int k = 0; autoExposure && k < joins.size(); k++) {
			int c = joins.get(k)[0], p = joins.get(k)[1];
			double sumC = 0, sumP = 0;
			for (int q = 0; q < w * ht; q++) {
				if ((layers[c][q] >>> 24) == 255 && (layers[p][q] >>> 24) == 255) {
					sumC += luminance(layers[c][q]);
					sumP += luminance(layers[p][q]);
				}
			}
			if (sumC > 0 && sumP > 0) gain[c] = (float) Math.max(0.33, Math.min(3, gain[p] * sumP / sumC));
		}

		// Blend tile by tile and hand each tile out
		int[] out = new int[w * ht];
		int tiles = ((w + BLOCK_SIZE - 1) / BLOCK_SIZE) * ((ht + BLOCK_SIZE - 1) / BLOCK_SIZE), done = 0;
		for (int y = 0; y < ht; y += BLOCK_SIZE) {
			for (int x = 0; x < w; x += BLOCK_SIZE) {
				if (cancelled) return false;
				int tw = Math.min(BLOCK_SIZE, w - x), th = Math.min(BLOCK_SIZE, ht - y);
				for (int yy = y; yy < y + th; yy++)
					for (int xx = x; xx < x + tw; xx++) out[yy * w + xx] = blend(layers, gain, yy * w + xx, blend == 0);
				l.tile(Bitmap.createBitmap(out, y * w + x, w, tw, th, Bitmap.Config.ARGB_8888), x, y);
				l.stage(STAGE_RENDERING, 0.3f + 0.7f * ++done / tiles);
			}
		}

		// Automatic crop: the largest rectangle every pixel of which some photo fully covers
		int[] heights = new int[w + 1], stack = new int[w + 1], crop = new int[4];
		long bestArea = 0;
		for (int y = 0; y < ht; y++) {
			for (int x = 0; x < w; x++) {
				boolean covered = false;
				for (int i = 0; i < n && !covered; i++) covered = layers[i] != null && (layers[i][y * w + x] >>> 24) == 255;
				heights[x] = covered ? heights[x] + 1 : 0;
			}
			int top = 0;
			for (int x = 0; x <= w; x++) {
				while (top > 0 && heights[stack[top - 1]] >= heights[x]) {
					int hh = heights[stack[--top]], left = top > 0 ? stack[top - 1] + 1 : 0;
					if ((long) hh * (x - left) > bestArea) {
						bestArea = (long) hh * (x - left);
						crop = new int[] {y + 1 - hh, left, y + 1, x};
					}
				}
				stack[top++] = x;
			}
		}
		l.crop(crop[0], crop[1], crop[2], crop[3]);

		l.stage(STAGE_SAVING, 0);
		if (cancelled) return false;
		Bitmap result = Bitmap.createBitmap(out, w, ht, Bitmap.Config.ARGB_8888);
		if (post) {
			Matrix turn = new Matrix();
			turn.postRotate(-90);
			result = Bitmap.createBitmap(result, 0, 0, w, ht, turn, false);
		}
		File file = new File(outputPath);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream os = new FileOutputStream(file);
			try {
				if (!result.compress(Bitmap.CompressFormat.JPEG, 92, os)) return false;
			} finally {
				os.close();
			}
		} catch (Exception e) {
			file.delete();
			return false;
		}
		l.stage(STAGE_SAVING, 1);
		return true;
	}

	/** One output pixel: later photos over earlier ones, or the average of the photos there. */
	private static int blend(int[][] layers, float[] gain, int q, boolean over) {
		float r = 0, gr = 0, b = 0, sum = 0;
		for (int i = 0; i < layers.length; i++) {
			if (layers[i] == null) continue;
			int c = layers[i][q];
			float a = (c >>> 24) / 255f;
			if (a == 0) continue;
			float k = gain[i] * a;
			if (over) {
				r = r * (1 - a) + k * ((c >> 16) & 0xff);
				gr = gr * (1 - a) + k * ((c >> 8) & 0xff);
				b = b * (1 - a) + k * (c & 0xff);
			} else {
				r += k * ((c >> 16) & 0xff);
				gr += k * ((c >> 8) & 0xff);
				b += k * (c & 0xff);
				sum += a;
			}
		}
		if (!over && sum > 0) { r /= sum; gr /= sum; b /= sum; }
		return 0xff000000 | (clamp(r) << 16) | (clamp(gr) << 8) | clamp(b);
	}

	private static int clamp(float v) {
		return Math.max(0, Math.min(255, Math.round(v)));
	}

	private static float luminance(int c) {
		return 0.299f * ((c >> 16) & 0xff) + 0.587f * ((c >> 8) & 0xff) + 0.114f * (c & 0xff);
	}

	/** The four corners of a w x h photo under h (x,y pairs), or null if one falls behind. */
	static double[] corners(double[] m, int w, int h) {
		double[] c = {0, 0, w, 0, w, h, 0, h};
		for (int k = 0; k < 8; k += 2) {
			double x = c[k], y = c[k + 1], d = m[6] * x + m[7] * y + m[8];
			if (d <= 1e-6) return null;
			c[k] = (m[0] * x + m[1] * y + m[2]) / d;
			c[k + 1] = (m[3] * x + m[4] * y + m[5]) / d;
		}
		return c;
	}

	static double[] multiply(double[] a, double[] b) {
		double[] r = new double[9];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				r[3 * i + j] = a[3 * i] * b[j] + a[3 * i + 1] * b[3 + j] + a[3 * i + 2] * b[6 + j];
		if (r[8] < 0) for (int k = 0; k < 9; k++) r[k] = -r[k]; // points in front keep a positive w
		return r;
	}

	static double[] invert(double[] m) {
		double[] r = {m[4] * m[8] - m[5] * m[7], m[2] * m[7] - m[1] * m[8], m[1] * m[5] - m[2] * m[4],
				m[5] * m[6] - m[3] * m[8], m[0] * m[8] - m[2] * m[6], m[2] * m[3] - m[0] * m[5],
				m[3] * m[7] - m[4] * m[6], m[1] * m[6] - m[0] * m[7], m[0] * m[4] - m[1] * m[3]};
		double d = r[8] != 0 ? r[8] : m[0] * r[0] + m[1] * r[3] + m[2] * r[6]; // scaled to a33 = 1
		for (int k = 0; k < 9; k++) r[k] /= d;
		return r;
	}
}

/*
 * Describes a map flyover camera path together with output settings, and carries them across the
 * AIDL boundary. The request side is set only by the constructor: six arrays giving latitudes,
 * longitudes, zooms, azimuths, elevation angles and times in milliseconds, plus width, height, fps
 * and fileName. The remaining fields are not constructor arguments; they change only through their
 * setters or a bundle read, and start as empty strings or zero. writeToBundle and readFromBundle
 * use the same keys, and reading swaps missing or null values for empty arrays, empty strings or
 * fixed defaults.
 */
package net.osmand.aidlapi.map;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import net.osmand.aidlapi.AidlParams;

public class MapFlyoverParams extends AidlParams {

	private double[] latitudes;
	private double[] longitudes;
	private float[] zooms;
	private float[] azimuths;
	private float[] elevationAngles;
	private long[] timesMs;
	private int width;
	private int height;
	private int fps;
	private String fileName;

	/**
	 * These start as empty strings rather than null, so writeToBundle writes a non-null string
	 * even if the setters are never called.
	 */
	private String spec = "";
	private String warnings = "";

	private String filePath = "";
	private String error = "";
	private int frames;
	private long renderTimeMs;
	private float maxScreenSpeed;

	/**
	 * The arrays are stored by reference, not copied, so later changes to the caller's arrays show
	 * through the getters.
	 */
	public MapFlyoverParams(double[] latitudes, double[] longitudes,
			float[] zooms, float[] azimuths, float[] elevationAngles,
			long[] timesMs, int width, int height, int fps, String fileName) {
		this.latitudes = latitudes;
		this.longitudes = longitudes;
		this.zooms = zooms;
		this.azimuths = azimuths;
		this.elevationAngles = elevationAngles;
		this.timesMs = timesMs;
		this.width = width;
		this.height = height;
		this.fps = fps;
		this.fileName = fileName;
	}

	/**
	 * Fields are preset to the same fallbacks that readFromBundle uses (empty arrays, 1280 by 720,
	 * 30 fps, empty file name), so none is null before readFromParcel runs.
	 */
	public MapFlyoverParams(Parcel in) {
		latitudes = new double[0];
		longitudes = new double[0];
		zooms = new float[0];
		azimuths = new float[0];
		elevationAngles = new float[0];
		timesMs = new long[0];
		width = 1280;
		height = 720;
		fps = 30;
		fileName = "";
		readFromParcel(in);
	}

	/**
	 * The array getters return the internal arrays themselves, not copies.
	 */
	public double[] getLatitudes() { return latitudes; }
	public double[] getLongitudes() { return longitudes; }
	public float[] getZooms() { return zooms; }
	public float[] getAzimuths() { return azimuths; }
	public float[] getElevationAngles() { return elevationAngles; }
	public long[] getTimesMs() { return timesMs; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getFps() { return fps; }
	public String getFileName() { return fileName; }
	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public String getError() { return error; }
	public void setError(String error) { this.error = error; }
	public int getFrames() { return frames; }
	public void setFrames(int frames) { this.frames = frames; }
	public long getRenderTimeMs() { return renderTimeMs; }
	public void setRenderTimeMs(long renderTimeMs) { this.renderTimeMs = renderTimeMs; }
	public float getMaxScreenSpeed() { return maxScreenSpeed; }
	public void setMaxScreenSpeed(float s) { this.maxScreenSpeed = s; }
	public String getSpec() { return spec; }
	public void setSpec(String s) { this.spec = s; }
	public String getWarnings() { return warnings; }
	public void setWarnings(String s) { this.warnings = s; }

	@Override
	public void writeToBundle(Bundle bundle) {
		// Null arrays or a null fileName from the constructor are written as is. readFromBundle
		// later turns them into empty arrays or an empty string.
		bundle.putDoubleArray("latitudes", latitudes);
		bundle.putDoubleArray("longitudes", longitudes);
		bundle.putFloatArray("zooms", zooms);
		bundle.putFloatArray("azimuths", azimuths);
		bundle.putFloatArray("elevationAngles", elevationAngles);
		bundle.putLongArray("timesMs", timesMs);
		bundle.putInt("width", width);
		bundle.putInt("height", height);
		bundle.putInt("fps", fps);
		bundle.putString("fileName", fileName);
		bundle.putString("spec", spec);
		bundle.putString("warnings", warnings);
		bundle.putString("filePath", filePath);
		bundle.putString("error", error);
		bundle.putInt("frames", frames);
		bundle.putLong("renderTimeMs", renderTimeMs);
		bundle.putFloat("maxScreenSpeed", maxScreenSpeed);
	}

	@Override
	protected void readFromBundle(Bundle bundle) {
		latitudes = orEmpty(bundle.getDoubleArray("latitudes"));
		longitudes = orEmpty(bundle.getDoubleArray("longitudes"));
		zooms = orEmpty(bundle.getFloatArray("zooms"));
		azimuths = orEmpty(bundle.getFloatArray("azimuths"));
		elevationAngles = orEmpty(bundle.getFloatArray("elevationAngles"));
		// There is no long[] overload of orEmpty, so the same null check is written inline here.
		timesMs = bundle.getLongArray("timesMs") != null ? bundle.getLongArray("timesMs") : new long[0];
		// The fallback applies only when the key is absent. For example, a bundle written with
		// width 0 reads back as 0, not 1280.
		width = bundle.getInt("width", 1280);
		height = bundle.getInt("height", 720);
		fps = bundle.getInt("fps", 30);
		fileName = bundle.getString("fileName", "");
		spec = bundle.getString("spec", "");
		warnings = bundle.getString("warnings", "");
		filePath = bundle.getString("filePath", "");
		error = bundle.getString("error", "");
		// These getters have no explicit default and return 0 when the key is absent.
		frames = bundle.getInt("frames");
		renderTimeMs = bundle.getLong("renderTimeMs");
		maxScreenSpeed = bundle.getFloat("maxScreenSpeed");
	}

	/**
	 * Each overload maps a null array to a new empty array of the same type, so after a bundle
	 * read no array getter returns null.
	 */
	private static double[] orEmpty(double[] v) { return v != null ? v : new double[0]; }
	private static float[] orEmpty(float[] v) { return v != null ? v : new float[0]; }

	/**
	 * Each instance is built through the Parcel constructor, so its preset defaults are in place
	 * before the parcel contents are read.
	 */
	public static final Parcelable.Creator<MapFlyoverParams> CREATOR = new Parcelable.Creator<MapFlyoverParams>() {
		@Override
		public MapFlyoverParams createFromParcel(Parcel in) {
			return new MapFlyoverParams(in);
		}

		@Override
		public MapFlyoverParams[] newArray(int size) {
			return new MapFlyoverParams[size];
		}
	};
}

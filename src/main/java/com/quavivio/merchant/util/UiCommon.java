package com.quavivio.merchant.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.parse.Microblog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

public enum UiCommon {
	INSTANCE;

	/** Largest side, in pixels, of the JPEG decodeBitmapFromFileToSD writes: a picture (0) or a cover (1). */
	private static final int[] UPLOAD_MAX_SIDE = { 1024, 640 };

	// Directories on external storage: pictures prepared for upload, UploadService's log, the
	// downloaded update.
	public final String DEFAULT_UPLOAD_CACHE_PATH;
	public final String DEFAULT_LOG_PATH;
	public final String DEFAULT_APK_CACHE_PATH;

	private UiCommon() {
		String root = Environment.getExternalStorageDirectory() + File.separator + "merchant";
		DEFAULT_UPLOAD_CACHE_PATH = root + File.separator + "upload";
		DEFAULT_LOG_PATH = root + File.separator + "log";
		DEFAULT_APK_CACHE_PATH = root + File.separator + "apk";
		new File(DEFAULT_UPLOAD_CACHE_PATH).mkdirs();
		new File(DEFAULT_LOG_PATH).mkdirs();
	}

	public static String processURL(String uri, String size) {
		return Microblog.processURL(uri, size);
	}

	/**
	 * 32 lower-case hex digits.
	 */
	public String toMd5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The camera writes its picture to this file; its directory is made first.
	 */
	public Uri getOutputMediaFileUri(String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		return Uri.fromFile(file);
	}

	public int getScreenWidthPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public float convertDip2Pixel(int dip) {
		return dip * Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * Diagonal of the screen in inches.
	 */
	public double getScreenPhysicalSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		double w = dm.widthPixels / dm.xdpi, h = dm.heightPixels / dm.ydpi;
		return Math.sqrt(w * w + h * h);
	}

	/**
	 * Exactly reqWidth x reqHeight: scaled to cover that size and cut to it around the centre.
	 */
	public Bitmap decodeBitmapFromFile(String path, int reqWidth, int reqHeight) {
		Bitmap bitmap = decodeSampledBitmapFromFile(path, reqWidth, reqHeight);
		if (bitmap == null) {
			return null;
		}
		float scale = Math.max((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
		int w = Math.min(bitmap.getWidth(), Math.round(reqWidth / scale));
		int h = Math.min(bitmap.getHeight(), Math.round(reqHeight / scale));
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h, matrix, true);
	}

	/**
	 * Decoded at the largest power-of-two reduction that still leaves at least reqWidth x reqHeight;
	 * null when the file can't be decoded.
	 */
	public Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int ratio = Math.min(options.outWidth / Math.max(reqWidth, 1), options.outHeight / Math.max(reqHeight, 1));
		options.inSampleSize = Integer.highestOneBit(Math.max(ratio, 1));
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * reqWidth wide, the height keeping the picture's proportions.
	 */
	public Bitmap decodeResizeBitmapFromFile(String path, int reqWidth) {
		Bitmap bitmap = decodeSampledBitmapFromFile(path, reqWidth, 0);
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, reqWidth, bitmap.getHeight() * reqWidth / bitmap.getWidth(), true);
	}

	/**
	 * As decodeResizeBitmapFromFile, then turned upright as the picture's EXIF orientation says.
	 * The orientation is read from the file itself, so captureTime is not needed.
	 */
	public Bitmap decodeResizeRotateBitmapFromFile(String path, long captureTime, int width) {
		Bitmap bitmap = decodeResizeBitmapFromFile(path, width);
		return bitmap == null ? null : rotateUpright(path, bitmap);
	}

	public BitmapFactory.Options getBitmapOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return options;
	}

	public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public Bitmap getGreyBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(output).drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/**
	 * Writes the picture at path, upright and no larger than the type allows (0 a picture, 1 a
	 * cover), as a JPEG into the upload cache, and returns the new file's path; null when the
	 * picture can't be read.
	 */
	public String decodeBitmapFromFileToSD(String path, long captureTime, int type) throws IOException {
		int maxSide = UPLOAD_MAX_SIDE[type];
		Bitmap bitmap = decodeSampledBitmapFromFile(path, maxSide, maxSide);
		if (bitmap == null) {
			return null;
		}
		float scale = (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (scale < 1) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
		}
		bitmap = rotateUpright(path, bitmap);
		new File(DEFAULT_UPLOAD_CACHE_PATH).mkdirs();
		File file = new File(DEFAULT_UPLOAD_CACHE_PATH, "IMG_" + captureTime + "_" + type + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		return file.getPath();
	}

	/**
	 * "刚刚" within a minute, then "N分钟前", "N小时前", "N天前" up to 30 days, else the date.
	 */
	public String getRelativeTime(long time) {
		long seconds = (System.currentTimeMillis() - time) / 1000;
		if (seconds < 60) {
			return "刚刚";
		} else if (seconds < 3600) {
			return seconds / 60 + "分钟前";
		} else if (seconds < 24 * 3600) {
			return seconds / 3600 + "小时前";
		} else if (seconds < 30 * 24 * 3600) {
			return seconds / (24 * 3600) + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	/**
	 * Length as GBK counts it: a character beyond ASCII, such as a Chinese one, counts 2.
	 */
	public int getCharacterLength(String s) {
		int length = 0;
		for (int i = 0; i < s.length(); i++) {
			length += s.charAt(i) < 0x80 ? 1 : 2;
		}
		return length;
	}

	public String getUserAgent() {
		return "Merchant/" + CommonUtil.getAppVersionName(MerchantApp.mApp) + " (Linux; Android "
				+ Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	public byte[] byteDecompress(byte[] gz) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private Bitmap rotateUpright(String path, Bitmap bitmap) {
		int degrees = 0;
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}

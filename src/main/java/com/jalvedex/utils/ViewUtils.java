/*
 * Static UI helpers built around one main-looper handler that most entry points use, so views,
 * toasts and dialogs are touched on the main thread. The shared static state is that handler, the
 * screen density used by the dp conversion, a cache of decoded bundled images keyed by asset name,
 * and a queue of toasts asked for while no application context existed. initialize creates the
 * handler and reads the density; showMoreTipToast later replays the queued toasts, and destroy
 * drops posted work and the queue. Bitmaps come from file descriptors, content URIs or camera
 * results, are downscaled during decoding where possible, and an out-of-memory error clears the
 * image cache.
 */
package com.jalvedex.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.PPYApplication;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.facebook.FacebookWrapper;
import com.jalvedex.view.PPYAbsoluteLayout;
import com.jalvedex.view.charge.ChargeActivity;
import com.jalvedex.view.registration.DialogMediator;
import com.jalvedex.view.registration.RegistrationDialog;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * UI helpers: the main-thread handler, toasts, dp conversion, view placement, bitmap decoding and
 * the activities started for camera, gallery, links, registration and charging.
 */
public final class ViewUtils {
	/** Screen density; 0 until initialize() or a caller sets it. */
	public static float DENSITY = 0;

	/** Extras of the charge screen started by showCharge. */
	public static final String EXTRA_CHARGE_NAME = "name";
	/**
	 * These keys are the extra names written into the charge intent, so the screen that reads them
	 * must use the same strings.
	 */
	public static final String EXTRA_CHARGE_UNIT_PRICE = "unit_price";
	public static final String EXTRA_CHARGE_AMOUNT = "amount";
	public static final String EXTRA_CHARGE_CREDIT = "credit";

	/**
	 * Created lazily under the class lock by prepareHandler. destroyHandler only empties its
	 * queue, so later calls reuse the same instance.
	 */
	private static PPYHandler handler;
	/** Bundled (asset) images decoded by bitmapFromFD, dropped by forceClearBitmap. */
	private static final BitmapCache assetBitmaps = new BitmapCache(20);
	/** Toasts asked for while no context was there; showMoreTipToast shows them. */
	private static final ArrayList<Object[]> pendingToasts = new ArrayList<Object[]>();

	private ViewUtils() {}

	/**
	 * Main-thread handler that also runs work at once when already on the main thread.
	 */
	public static class PPYHandler extends Handler {
		PPYHandler() {
			// Bound to the main looper whatever thread builds it, so it can be created from any
			// thread.
			super(Looper.getMainLooper());
		}

		public boolean testThread() {
			return Looper.myLooper() == getLooper();
		}

		public void runInHandlerThread(Runnable r) {
			if (r == null) return;
			if (testThread()) {
				// On the main thread r runs synchronously and has finished before this returns;
				// from other threads it is only queued.
				r.run();
			} else {
				post(r);
			}
		}

		/**
		 * Runs c on the main thread and waits for it; def when it throws.
		 */
		public <T> T callInHandlerThread(Callable<T> c, T def) {
			try {
				if (testThread()) {
					// Called directly on the main thread, because posting there and then waiting
					// would block the thread that has to run the task.
					return c.call();
				}
				FutureTask<T> task = new FutureTask<T>(c);
				post(task);
				// get blocks the calling thread until the main thread runs the task. An exception
				// from c arrives wrapped in an ExecutionException and, like an interruption, is
				// caught below and gives def.
				return task.get();
			} catch (Exception e) {
				LogUtils.e(e, "Failed to callInHandlerThread");
				return def;
			}
		}
	}

	// ---- lifecycle

	public static void initialize() {
		// The handler comes first so work can be posted at once. Density is read only when a
		// context exists; otherwise rp falls back to the system density.
		prepareHandler();
		Context ctx = appContext();
		if (ctx != null) {
			DENSITY = ctx.getResources().getDisplayMetrics().density;
		}
	}

	public static void destroy() {
		// The handler itself is kept, but posted runnables, including toasts already scheduled,
		// are dropped along with the queued toasts.
		destroyHandler();
		synchronized (pendingToasts) {
			pendingToasts.clear();
		}
	}

	public static synchronized void prepareHandler() {
		if (handler == null) {
			handler = new PPYHandler();
		}
	}

	public static synchronized void destroyHandler() {
		if (handler != null) {
			// A null token removes every pending callback and message, whatever its owner.
			handler.removeCallbacksAndMessages(null);
		}
	}

	public static void forceClearBitmap() {
		assetBitmaps.clear();
		System.gc();
	}

	// ---- threads

	@NonNull
	public static synchronized PPYHandler getHandler() {
		// Creating the handler lazily lets callers post before initialize has run.
		prepareHandler();
		return handler;
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static void assertMainThread() {
		if (!isMainThread()) {
			// Only logs, with a fresh exception to capture the stack and thread name; execution
			// continues.
			LogUtils.e(new IllegalStateException(Thread.currentThread().getName()), "not in the main thread");
		}
	}

	public static void runInHandlerThread(Runnable r) {
		getHandler().runInHandlerThread(r);
	}

	/**
	 * Runs r on the main thread after the work at hand, even when called there.
	 */
	public static void runInHandlerThreadDelay(Runnable r) {
		// Unlike runInHandlerThread, r is always queued, so on the main thread it runs after the
		// current message finishes.
		getHandler().post(r);
	}

	public static void post(Runnable r) {
		getHandler().post(r);
	}

	public static void postDelayed(Runnable r, long delay) {
		getHandler().postDelayed(r, delay);
	}

	public static <T> T callInHandlerThread(Callable<T> c, T def) {
		return getHandler().callInHandlerThread(c, def);
	}

	// ---- toasts

	public static void showToast(final String message, final int duration) {
		// Null or empty messages are ignored, not queued.
		if (LangUtils.isEmpty(message)) return;
		final Context ctx = appContext();
		if (ctx == null) {
			synchronized (pendingToasts) {
				// The duration is stored boxed as an Integer and read back by showMoreTipToast.
				pendingToasts.add(new Object[] {message, duration});
			}
			return;
		}
		runInHandlerThread(new Runnable() {
			public void run() {
				try {
					// Uses the context captured at call time; a failure to show is logged instead
					// of thrown.
					Toast.makeText(ctx, message, duration).show();
				} catch (Exception e) {
					LogUtils.w(e, "Failed to show toast %s", message);
				}
			}
		});
	}

	/**
	 * Shows the toasts that were asked for before a context was there.
	 */
	public static void showMoreTipToast() {
		// Without a context the queue is left untouched, so the toasts keep waiting.
		if (appContext() == null) return;
		ArrayList<Object[]> toasts;
		synchronized (pendingToasts) {
			// Copied and cleared under the lock and shown outside it, so a toast that showToast
			// queues again goes into the emptied list instead of the one being iterated.
			toasts = new ArrayList<Object[]>(pendingToasts);
			pendingToasts.clear();
		}
		for (Object[] t : toasts) {
			showToast((String) t[0], (Integer) t[1]);
		}
	}

	// ---- sizes

	/**
	 * dp to pixels with the app's density.
	 */
	public static int rp(int dp) {
		// The fallback density is stored, so later calls skip the lookup.
		if (DENSITY <= 0) {
			DENSITY = Resources.getSystem().getDisplayMetrics().density;
		}
		return dpToPx(dp, DENSITY);
	}

	public static int rp(Context ctx, int dp) {
		return ctx == null ? rp(dp) : dpToPx(dp, ctx.getResources().getDisplayMetrics().density);
	}

	private static int dpToPx(int dp, float density) {
		// layout constants such as MATCH_PARENT (-1) and WRAP_CONTENT (-2) stay as they are
		if (dp < 0) return dp;
		// Rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 pixels; 0 stays 0.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Opaque colour from 0xRRGGBB.
	 */
	public static int color(int rgb) {
		// The top byte is forced to ff: color(0x336699) gives 0xff336699, and any alpha bits in
		// rgb are overridden.
		return 0xff000000 | rgb;
	}

	// ---- views

	public static void removeFromSuperView(Object o) {
		if (o instanceof View) {
			// A view whose parent is not a ViewGroup, or which has none, is left as it is.
			ViewParent parent = ((View) o).getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView((View) o);
			}
		} else if (o instanceof Dialog) {
			((Dialog) o).dismiss();
		}
	}

	public static void addView(ViewGroup parent, View view) {
		addView(parent, view, false);
	}

	/**
	 * Moves view into parent; fill makes it cover the whole parent.
	 */
	public static void addView(ViewGroup parent, View view, boolean fill) {
		if (parent == null || view == null) return;
		// A view already in parent is left alone with its current params, so fill has no effect
		// then.
		if (view.getParent() != parent) {
			removeFromSuperView(view);
			if (fill) {
				// AbsoluteLayout children need its own params with an x, y origin, here 0, 0;
				// other parents take plain match-parent params.
				parent.addView(view, parent instanceof AbsoluteLayout
						? new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0)
						: new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			} else {
				parent.addView(view);
			}
		}
	}

	/**
	 * Layout params from unscaled (dp) frame values.
	 */
	public static AbsoluteLayout.LayoutParams rawAbsoluteLayoutParams(Context ctx, int w, int h, int x, int y) {
		// Each value goes through rp, so negative layout constants such as MATCH_PARENT pass
		// through unscaled.
		return new AbsoluteLayout.LayoutParams(rp(ctx, w), rp(ctx, h), rp(ctx, x), rp(ctx, y));
	}

	public static PPYAbsoluteLayout.LayoutParams rawPPYAbsoluteLayoutParams(Context ctx, int w, int h, int x, int y) {
		return new PPYAbsoluteLayout.LayoutParams(rp(ctx, w), rp(ctx, h), rp(ctx, x), rp(ctx, y));
	}

	public static void setViewFrame(Object o, int x, int y, int w, int h) {
		if (o instanceof View) {
			View v = (View) o;
			// The argument order changes here: setViewFrame takes x, y first, while the
			// layout-params helpers take w, h first.
			v.setLayoutParams(rawAbsoluteLayoutParams(v.getContext(), w, h, x, y));
		}
	}

	public static void setVisibility(Object o, int visibility) {
		if (o instanceof View) {
			((View) o).setVisibility(visibility);
		} else if (o instanceof Dialog) {
			// Any value other than VISIBLE, whether INVISIBLE or GONE, hides a dialog.
			if (visibility == View.VISIBLE) {
				((Dialog) o).show();
			} else {
				((Dialog) o).hide();
			}
		}
	}

	/**
	 * Puts a view into parent (a dialog is shown instead), fading it in when animated.
	 */
	public static void showInView(Object o, ViewGroup parent, boolean animated) {
		if (o instanceof View) {
			View v = (View) o;
			if (parent != null && v.getParent() != parent) {
				removeFromSuperView(v);
				// Keeps params set earlier, for example by setViewFrame, instead of the parent's
				// defaults.
				if (v.getLayoutParams() != null) {
					parent.addView(v, v.getLayoutParams());
				} else {
					parent.addView(v);
				}
			}
			// Set even when the view was already in parent, so showing a hidden view works too.
			v.setVisibility(View.VISIBLE);
			if (animated) {
				Animation anim = new AlphaAnimation(0, 1);
				anim.setDuration(300);
				v.startAnimation(anim);
			}
		} else if (o instanceof Dialog) {
			((Dialog) o).show();
		}
	}

	/**
	 * Takes a view out of its parent (a dialog is dismissed), fading it out first when animated.
	 */
	public static void hide(Object o, boolean animated) {
		if (o instanceof View) {
			final View v = (View) o;
			// A detached view skips the animation and goes straight to removeFromSuperView.
			if (animated && v.getParent() != null) {
				Animation anim = new AlphaAnimation(1, 0);
				anim.setDuration(300);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation a) {}

					public void onAnimationRepeat(Animation a) {}

					public void onAnimationEnd(Animation a) {
						// The removal is posted to run after the animation callback returns, so
						// the hierarchy is not changed from inside that callback.
						post(new Runnable() {
							public void run() {
								removeFromSuperView(v);
							}
						});
					}
				});
				v.startAnimation(anim);
			} else {
				removeFromSuperView(v);
			}
		} else if (o instanceof Dialog) {
			((Dialog) o).dismiss();
		}
	}

	@CheckForNull
	public static View find(View view, String idName) {
		// A null view gives null without looking up the id.
		return view == null ? null : view.findViewById(RR.id(idName));
	}

	/**
	 * "top", "bottom", "left", "right", "center" (joined by '|') to a Gravity value; def when none
	 * is known.
	 */
	public static int toGravity(String s, int def) {
		if (LangUtils.isEmpty(s)) return def;
		int gravity = 0;
		// Matching is case-insensitive and ignores spaces: "Top | Left" gives TOP|LEFT. Unknown
		// parts are skipped, so "foo" alone gives def.
		for (String part : s.toLowerCase().split("\\|")) {
			part = part.trim();
			if ("top".equals(part)) gravity |= Gravity.TOP;
			else if ("bottom".equals(part)) gravity |= Gravity.BOTTOM;
			else if ("left".equals(part)) gravity |= Gravity.LEFT;
			else if ("right".equals(part)) gravity |= Gravity.RIGHT;
			else if ("center".equals(part)) gravity |= Gravity.CENTER;
			else if ("center_horizontal".equals(part)) gravity |= Gravity.CENTER_HORIZONTAL;
			else if ("center_vertical".equals(part)) gravity |= Gravity.CENTER_VERTICAL;
		}
		return gravity == 0 ? def : gravity;
	}

	/**
	 * Slide in from the edge that gravity names (bottom when it names none).
	 */
	public static Animation makeSlideAnimation(int gravity) {
		float fromX = 0, fromY = 0;
		// Vertical gravity wins: TOP|LEFT slides from the top. CENTER sets only centre bits, so it
		// matches no edge and slides from the bottom.
		int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		if (vertical == Gravity.TOP) fromY = -1;
		else if (vertical == Gravity.BOTTOM) fromY = 1;
		else if (horizontal == Gravity.LEFT) fromX = -1;
		else if (horizontal == Gravity.RIGHT) fromX = 1;
		else fromY = 1;
		// Offsets are fractions of the view's own size: fromY = 1 starts one full height below the
		// final place and ends at 0.
		return new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, 0);
	}

	public static int getOrientation(Context ctx) {
		// ctx must not be null here.
		return ctx.getResources().getConfiguration().orientation;
	}

	public static WindowManager getWindowManager(Context ctx) {
		return (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * The activity behind ctx, or the active one when ctx is not an activity.
	 */
	@CheckForNull
	public static Activity contextAsActivity(Context ctx) {
		Context c = ctx;
		// Unwraps wrappers until an activity appears, a non-wrapper is reached or a wrapper
		// returns itself as base; the fallback active activity may be null.
		while (c instanceof ContextWrapper) {
			if (c instanceof Activity) return (Activity) c;
			Context base = ((ContextWrapper) c).getBaseContext();
			if (base == c) break;
			c = base;
		}
		return PPYActivityManager.getActiveActivity();
	}

	// ---- bitmaps

	@CheckForNull
	public static Bitmap bitmapFromFD(CacheFileDescriptor fd) {
		if (fd == null) return null;
		// Files outside the assets are decoded on every call and are not cached.
		if (!fd.isAsset()) return decodeStream(fd.openInput());
		// Both overloads share this cache, so an asset name decoded once is returned from either.
		Bitmap bitmap = assetBitmaps.get(fd.getAssetName());
		return bitmap != null ? bitmap : cacheAssetBitmap(fd, decodeStream(fd.openInput()));
	}

	@CheckForNull
	public static Bitmap bitmapFromFD(PPYFileDescriptor fd, AssetManager am) {
		if (fd == null) return null;
		// For a non-asset descriptor openInput(am) falls back to openInput(), so this matches the
		// first overload.
		if (!fd.isAsset()) return decodeStream(fd.openInput(am));
		Bitmap bitmap = assetBitmaps.get(fd.getAssetName());
		return bitmap != null ? bitmap : cacheAssetBitmap(fd, decodeStream(fd.openInput(am)));
	}

	@CheckForNull
	public static Drawable drawableFromFD(CacheFileDescriptor fd) {
		return toDrawable(bitmapFromFD(fd));
	}

	@CheckForNull
	public static Drawable drawableFromFD(PPYFileDescriptor fd, AssetManager am) {
		return toDrawable(bitmapFromFD(fd, am));
	}

	private static Bitmap cacheAssetBitmap(CacheFileDescriptor fd, Bitmap bitmap) {
		if (bitmap != null) {
			// Only successful decodes are cached, so a failed one is tried again next time.
			assetBitmaps.put(fd.getAssetName(), bitmap);
		}
		return bitmap;
	}

	private static Bitmap decodeStream(InputStream is) {
		if (is == null) return null;
		try {
			return BitmapFactory.decodeStream(is);
		} catch (OutOfMemoryError e) {
			LogUtils.e(e, "Out of memory decoding bitmap");
			// The cache is cleared so a later decode has memory to work with; this image is still
			// lost.
			forceClearBitmap();
			return null;
		} finally {
			// The stream is closed on success, error and out-of-memory alike.
			IOUtils.close(is);
		}
	}

	private static Drawable toDrawable(Bitmap bitmap) {
		if (bitmap == null) return null;
		Context ctx = appContext();
		// With a context the drawable takes the app's display density; without one the older
		// constructor is used.
		return ctx != null ? new BitmapDrawable(ctx.getResources(), bitmap) : new BitmapDrawable(bitmap);
	}

	@CheckForNull
	public static Bitmap createBitmapFromBytes(byte[] data) {
		if (data == null || data.length == 0) return null;
		try {
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (OutOfMemoryError e) {
			LogUtils.e(e, "Out of memory decoding %d bytes", data.length);
			return null;
		}
	}

	/**
	 * Decodes the image at uri no larger than w x h; keepRatio keeps its aspect ratio inside that
	 * box, else it is stretched to it.
	 */
	@CheckForNull
	public static Bitmap createScaledBitmap(ContentResolver cr, Uri uri, int w, int h, boolean keepRatio) {
		if (cr == null || uri == null) return null;
		InputStream is = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the image size, without decoding pixels.
			opts.inJustDecodeBounds = true;
			is = cr.openInputStream(uri);
			BitmapFactory.decodeStream(is, null, opts);
			// The first decode used up the stream, so it is closed and opened again for the real
			// decode.
			IOUtils.close(is);
			int sample = 1;
			// The sample doubles while the halved size still covers the target: 4000x3000 to
			// 800x600 passes at 2 (2000x1500) and at 4 (1000x750) but not at 8 (500 < 800), so it
			// decodes at 1000x750 and scales that.
			while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			is = cr.openInputStream(uri);
			// A failed decode gives null, which scaleBitmap passes through.
			return scaleBitmap(BitmapFactory.decodeStream(is, null, opts), w, h, keepRatio);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to createScaledBitmap %s", uri);
		} catch (OutOfMemoryError e) {
			LogUtils.e(e, "Out of memory in createScaledBitmap %s", uri);
		} finally {
			IOUtils.close(is);
		}
		return null;
	}

	/**
	 * The picture of a camera result: the image it points to, else the thumbnail in its extras.
	 */
	@CheckForNull
	public static Bitmap getCameraBitmap(Activity activity, Intent data, int w, int h, boolean keepRatio) {
		if (data == null) return null;
		if (data.getData() != null) {
			return createScaledBitmap(activity.getContentResolver(), data.getData(), w, h, keepRatio);
		}
		Bundle extras = data.getExtras();
		// A camera result without a data URI may carry a small bitmap under the "data" extra.
		Object thumbnail = extras != null ? extras.get("data") : null;
		return thumbnail instanceof Bitmap ? scaleBitmap((Bitmap) thumbnail, w, h, keepRatio) : null;
	}

	private static Bitmap scaleBitmap(Bitmap src, int w, int h, boolean keepRatio) {
		// A non-positive target size returns the source unchanged.
		if (src == null || w <= 0 || h <= 0) return src;
		int tw = w, th = h;
		if (keepRatio) {
			// The smaller ratio fits the whole image in the box: 1000x750 into 800x800 gives 0.8,
			// so 800x600. A ratio of 1 or more returns the source, so nothing is ever enlarged.
			float scale = Math.min((float) w / src.getWidth(), (float) h / src.getHeight());
			if (scale >= 1) return src;
			tw = Math.max(1, Math.round(src.getWidth() * scale));
			th = Math.max(1, Math.round(src.getHeight() * scale));
		}
		// When no size change is needed the same object passed in is returned, not a copy.
		if (tw == src.getWidth() && th == src.getHeight()) return src;
		return Bitmap.createScaledBitmap(src, tw, th, true);
	}

	@CheckForNull
	public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		if (bitmap == null) return null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// A failed compress gives null instead of partial bytes.
		return bitmap.compress(format, quality, os) ? os.toByteArray() : null;
	}

	@CheckForNull
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		if (bitmap == null) return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The transparent fill and white rounded rectangle form a mask; SRC_IN then keeps the
		// source pixels only inside it, so the corners stay transparent.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * text with drawable (scaled to w x h) in place of its first character.
	 */
	public static CharSequence prefixWithDrawable(Drawable drawable, String text, int w, int h) {
		if (drawable == null) return text;
		// The "*" placeholder at index 0 carries the image span, so the text starts at index 1.
		SpannableStringBuilder sb = new SpannableStringBuilder("*").append(text == null ? "" : text);
		drawable.setBounds(0, 0, w, h);
		// The span covers only the placeholder character, and EXCLUSIVE_EXCLUSIVE keeps it from
		// spreading to text inserted next to it.
		sb.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}

	// ---- actions

	public static void startCameraActivity(Activity activity, int requestCode) {
		startForResult(activity, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
	}

	public static void startGalleryActivity(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startForResult(activity, intent, requestCode);
	}

	private static void startForResult(Activity activity, Intent intent, int requestCode) {
		if (activity == null) return;
		try {
			// A device with no matching app has the error logged instead of thrown.
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			LogUtils.e(e, "No activity for %s", intent);
		}
	}

	public static void openExternalUri(Context ctx, String uri) {
		if (LangUtils.isEmpty(uri)) return;
		Context c = ctx != null ? ctx : appContext();
		if (c == null) return;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if (!(c instanceof Activity)) {
			// Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
			// an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			c.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LogUtils.e(e, "Failed to open %s", uri);
		}
	}

	/**
	 * Shows the registration dialog for the given registration context; the delegate gets the
	 * result.
	 */
	public static void showRegister(final Context ctx, final int dialogContext, final boolean optional,
			final RegistrationDialog.PPYRegisterDelegate delegate) {
		runInHandlerThread(new Runnable() {
			public void run() {
				// The context is chosen on the main thread when the runnable runs, so the active
				// activity is the one current at that moment.
				Context c = ctx != null ? ctx : PPYActivityManager.getActiveActivity();
				if (c == null) {
					LogUtils.w("no context to showRegister %d", dialogContext);
					// The delegate is still called when nothing can be shown, so callers waiting
					// on it get an answer.
					RegistrationDialog.fireRegisterDelegate(delegate, 5);
					return;
				}
				new DialogMediator(c).showRegistrationDialog(dialogContext, optional, delegate);
			}
		});
	}

	/**
	 * Opens the charge screen for buying amount items of name at unitPrice papayas with credit
	 * papayas in hand.
	 */
	public static void showCharge(Activity activity, String name, int unitPrice, int amount, int credit) {
		// The activity is the intent's context and the start goes through PPYActivityManager, not
		// through the activity directly.
		Intent intent = new Intent(activity, ChargeActivity.class);
		intent.putExtra(EXTRA_CHARGE_NAME, name);
		intent.putExtra(EXTRA_CHARGE_UNIT_PRICE, unitPrice);
		intent.putExtra(EXTRA_CHARGE_AMOUNT, amount);
		intent.putExtra(EXTRA_CHARGE_CREDIT, credit);
		PPYActivityManager.startActivity(activity, intent);
	}

	public static void loginWithFacebook(Activity activity) {
		FacebookWrapper.login(activity);
	}

	@CheckForNull
	private static Context appContext() {
		// Prefers the context that Papaya holds, then the application instance; both may be
		// missing, which is why callers above check for null.
		Context ctx = Papaya.getApplicationContext();
		return ctx != null ? ctx : PPYApplication.getInstance();
	}
}

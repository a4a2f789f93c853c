/*
 * Runs a game script inside a native interpreter (loaded from the "gameengine" library) and serves
 * as its screen, input source and table of numbered host functions. initialize fixes a logical
 * 320x480 or 480x320 surface and passes the player names, ids and script bytes to native init.
 * tick, called from outside, moves state from -1, where the script's "initialize" reports a
 * loading percent, through 0, which calls "start", to 1. In state 1 each tick feeds queued server
 * commands to "oncmd", latches key state, then runs "execute". onDraw places the platform canvas
 * in buffer slot 0 and calls "paint", which draws through the g* helpers sharing canvas and
 * canvasFont. Touch, trackball and key events reach the script as logical coordinates or as static
 * key bitmasks.
 */
package com.jalvedex.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.PapayaWebDialog;
import com.jalvedex.web.PPYWebViewController;
import com.jalvedex.web.PapayaWebViewManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class GameEngine extends View {

	/**
	 * Each key maps to its own bit, so several keys fit in one int mask. GetKeyBit returns
	 * KeyBit_UnKnown for any key code it does not map.
	 */
	public static final int KeyBit_UnKnown = 0x20000000;

	public static final int KeyBit_Clear = 0x00100000;
	public static final int KeyBit_Star = 0x00000400;
	public static final int KeyBit_Pound = 0x00000800;

	public static final int KeyBit_0 = 0x00000001;
	public static final int KeyBit_1 = 0x00000002;
	public static final int KeyBit_2 = 0x00000004;
	public static final int KeyBit_3 = 0x00000008;
	public static final int KeyBit_4 = 0x00000010;
	public static final int KeyBit_5 = 0x00000020;
	public static final int KeyBit_6 = 0x00000040;
	public static final int KeyBit_7 = 0x00000080;
	public static final int KeyBit_8 = 0x00000100;
	public static final int KeyBit_9 = 0x00000200;

	public static final int KeyBit_Up = 0x00001000;
	public static final int KeyBit_Down = 0x00002000;
	public static final int KeyBit_Left = 0x00004000;
	public static final int KeyBit_Right = 0x00008000;

	public static final int KeyBit_Dial = 0x00010000;
	public static final int KeyBit_Back = 0x00800000;
	public static final int KeyBit_ChangeInputMode = 0x00400000;
	public static final int KeyBit_Select = 0x00080000;
	public static final int KeyBit_MidSoft = 0x00200000;
	public static final int KeyBit_LeftSoft = 0x00020000;
	public static final int KeyBit_RightSoft = 0x00040000;

	/**
	 * Values for drawstr's bm argument. The text itself is only shortened for the truncation
	 * values 3 to 5, and only when a height is also given.
	 */
	public static final int LINEBREAK_WORD_WRAP = 0x00000000;
	public static final int LINEBREAK_CHAR_WRAP = 0x00000001;
	public static final int LINEBREAK_CLIP      = 0x00000002;
	public static final int LINEBREAK_HEAD_TRUNCATION = 0x00000003;
	public static final int LINEBREAK_TAIL_TRUNCATION = 0x00000004;
	public static final int LINEBREAK_MIDDLE_TRUNCATION = 0x00000005;

	/**
	 * Starting repeatDelay: the number of checkKey calls on a held key that answer false before it
	 * reports true on every call.
	 */
	static final int DEFAULT_REPEAT = 4;
	ArrayList<ImageView> _tiles;
	/**
	 * buffers and canvass are parallel: index i holds an off-screen bitmap and the canvas drawing
	 * into it. Slot 0 holds a null bitmap and whatever canvas onDraw last received.
	 */
	public Vector<Bitmap> buffers;
	public Vector<Canvas> canvass;
	/**
	 * Current drawing target for every g* helper, drawstr and the drawing built-ins. setbuffer
	 * moves it between buffers.
	 */
	Canvas canvas;
	PapayaThread thread;
	/**
	 * -1 while the script loads, 0 once loading is finished, 1 while running. tick is the only
	 * code that advances it.
	 */
	public int state = -1;
	/**
	 * Loading percent returned by the script's "initialize"; onDraw draws it and moves the loading
	 * bar by it.
	 */
	int process = 0;
	public int foescore = 0;
	/**
	 * Holds the MIN_INT sentinel while no score request is pending. Built-in 88 sets it to
	 * MIN_INT+1 while a request is outstanding.
	 */
	public int _userScore = MIN_INT;
	int scores = 0;
	int orientation;
	/**
	 * Size of the surface the script draws on, in logical pixels; onSizeChanged scales it to the
	 * real view size.
	 */
	int logicalWidth;
	int logicalHeight;
	public int room;
	public int gameid;
	int gameroomid;
	public int myid;
	public String[] names;
	public String[] ids;
	/**
	 * Six loading-screen bitmaps: background, frame, two bar frames and two mascot frames. tick
	 * sets the array to null on entering state 0.
	 */
	Bitmap[] loading;
	int tableatt;
	public int gameattribute = 0;
	/**
	 * Attribute of the room the game runs in (extra "roomattr").
	 */
	public int roomattribute = 0;
	/**
	 * Hash of the running script's bytes (Arrays.hashCode), to tell a new script from it.
	 */
	public int hashCode;
	GameHttpRequestManager httpRequests = new GameHttpRequestManager(this);
	/**
	 * FIFO of server commands from handleGameScript, drained into the script's "oncmd" at the
	 * start of each running tick.
	 */
	public Vector cmds;
	/**
	 * Player index mapped to the name TextView that built-in 87 adds; built-in 95 removes and
	 * forgets it.
	 */
	Hashtable nameLabels;
	/**
	 * Set by onSizeChanged when the view size differs from the logical size. onDraw and
	 * onTouchEvent then convert between the two.
	 */
	boolean shouldScale = false;
	float scaleX = 1;
	float scaleY = 1;
	Random random = new Random();
	long fpsTime = 0;
	long fpsTick = 0;
	char lastChar = '\0';
	/**
	 * Shared Paint for every shape and for default text. Style and color persist between calls, so
	 * each shape helper sets its style first.
	 */
	Paint canvasFont;
	/**
	 * Either a Paint (usually canvasFont) or a vFont. drawstr and built-in 60 branch on which one
	 * it is.
	 */
	Object currentFont;

	Context context;

	/**
	 * -1,000,000, used as the empty marker for _userScore.
	 */
	static int MIN_INT = -100 * 10000;

	private static final Random[] rand;
	static {
		// Eight independent generators. Built-in 1 draws from one of them and built-in 81 seeds
		// one, both picked by index 0 to 7.
		rand = new Random[8];
		for(int i=0;i<rand.length;i++) 
			rand[i] = new Random();
		// Native methods can only bind after the library is loaded. Loading it in the static
		// initializer does this before any instance exists.
		System.loadLibrary("gameengine");
	}


	private static final short[] sinTable = new short[] {
		//sin(i degrees) * 1000
		0, 17, 35, 52, 70, 87, 105, 122, 139, 156,
		174, 191, 208, 225, 242, 259, 276, 292, 309, 326,
		342, 358, 375, 391, 407, 423, 438, 454, 469, 485,
		500, 515, 530, 545, 559, 574, 588, 602, 616, 629,
		643, 656, 669, 682, 695, 707, 719, 731, 743, 755,
		766, 777, 788, 799, 809, 819, 829, 839, 848, 857,
		866, 875, 883, 891, 899, 906, 914, 921, 927, 934,
		940, 946, 951, 956, 961, 966, 970, 974, 978, 982,
		985, 988, 990, 993, 995, 996, 998, 999, 999, 1000,
		1000};

	/**
	 * Integer sine scaled by 1000, with any angle folded into 0..359. Example: sin(200) falls in
	 * the third quadrant and returns -sinTable[20] = -342. sin(-30) becomes 330 and returns
	 * -sinTable[30] = -500.
	 */
	private final int sin(int n){
		while(n>=360) n -= 360;
		while(n<0) n += 360;
		if(n<90) return sinTable[n];
		if(n<180) return sinTable[180-n];
		if(n<270) return -sinTable[n-180];
		return -sinTable[360-n];
	}

	native private void init(int myid, int width,int height,Object[]names,Object[] ids,byte[] script);
	private native void done();
	private native void setstate2(int state);
	/**
	 * Calls a named script function. It is synchronized on the engine, like callfunc and cleanup,
	 * so these Java entry points never overlap on the interpreter.
	 */
	public synchronized native Object call(String name, Object[] args);
	/**
	 * Calls a function the script handed to Java, such as an HTTP or notification callback.
	 */
	public synchronized native Object callfunc(ObjNative func, Object[] args);
	/**
	 * Marks a script value that Java still holds, so the engine keeps it alive.
	 */
	public native void touchobj(Object obj);

	/**
	 * Builds the default 14px bold anti-aliased paint that both shapes and text start from. Also
	 * releases pooled web views and cached bitmaps held by the view utilities.
	 */
	public GameEngine(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setFocusable(true);

		this.context = context;
		cmds = new Vector();
		canvasFont = new Paint();
		canvasFont.setTextSize(14);
		canvasFont.setTypeface(Typeface.DEFAULT_BOLD);
		canvasFont.setAntiAlias(true); 
		currentFont = canvasFont;
		nameLabels = new Hashtable();
		PPYWebViewController.freeWebViews(-1, null, true);
		PapayaWebViewManager.getInstance().freeWebViews();
		ViewUtils.forceClearBitmap();		
	}

	/**
	 * Formats a script value as text: null gives "None", a Vector gives a bracketed comma list
	 * built recursively, and byte[] is decoded as UTF-8. Example: a Vector of 1 and the bytes "x"
	 * gives "[1,x]".
	 */
	private final static String str(Object obj){
		if (obj == null) return "None";
		if (obj instanceof Number) return obj.toString();
		if (obj instanceof Vector){
			StringBuffer buffer = new StringBuffer();
			Vector v = (Vector)obj;
			buffer.append("[");
			for(int i=0;i<v.size(); i++){
				if (i>0) buffer.append(",");
				buffer.append(str(v.elementAt(i)));
			}
			buffer.append("]");
			return buffer.toString();
		}		
		if (obj instanceof byte[]) return util.utf8_decode(obj);
		return obj.toString();
	}

	/**
	 * BACK, CLEAR and DEL all give KeyBit_Clear, and DPAD_CENTER and ENTER both give
	 * KeyBit_Select. No key code here produces KeyBit_Back, Dial or the soft-key bits.
	 */
	private static final int GetKeyBit(int key)
	{
		int bit = GameEngine.KeyBit_UnKnown;
		switch (key) {
		case KeyEvent.KEYCODE_0:				// '0'
			bit = KeyBit_0;
			break;

		case KeyEvent.KEYCODE_1:				// '1'
			bit = KeyBit_1;
			break;

		case KeyEvent.KEYCODE_2:				// '2'
			bit = KeyBit_2;
			break;

		case KeyEvent.KEYCODE_3:				// '3'
			bit = KeyBit_3;
			break;

		case KeyEvent.KEYCODE_4:				// '4'
			bit = KeyBit_4;
			break;

		case KeyEvent.KEYCODE_5:				// '5'
			bit = KeyBit_5;
			break;

		case KeyEvent.KEYCODE_6:				// '6'
			bit = KeyBit_6;
			break;	

		case KeyEvent.KEYCODE_7:				// '7'
			bit = KeyBit_7;
			break;

		case KeyEvent.KEYCODE_8:				// '8'
			bit = KeyBit_8;
			break;	

		case KeyEvent.KEYCODE_9:				// '9'
			bit = KeyBit_9;
			break;

		case KeyEvent.KEYCODE_STAR:	  	// '*'
			bit = KeyBit_Star;		
			break;
		case KeyEvent.KEYCODE_POUND:	 	// '#'
			bit = KeyBit_Pound;		
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			bit = KeyBit_Up;		
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			bit = KeyBit_Down;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			bit = KeyBit_Left;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			bit = KeyBit_Right;
			break;

		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			bit = KeyBit_Select;
			break;			

		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CLEAR:
		case KeyEvent.KEYCODE_DEL:
			bit = KeyBit_Clear;
			break;

		default :
			break;
		}
		return bit;
	}

	/**
	 * Calls native done before the buffer and canvas lists are cleared, then drops the references
	 * the engine holds. initialize rebuilds buffers, canvass, currentFont and loading, but not
	 * canvasFont or context.
	 */
	public synchronized void cleanup(){
		done();
		buffers.clear();
		canvass.clear();
		canvas = null;
		canvasFont = null;
		currentFont = null;
		loading = null;
		thread = null;
		nameLabels.clear();
		context = null;
		ViewUtils.forceClearBitmap();
	}

	/**
	 * Forces full alpha, so script colors are plain 0xRRGGBB; 0x00ff00 becomes opaque 0xff00ff00.
	 * A separate Paint in currentFont gets the same color so text matches shapes.
	 */
	void gsetColor(int co){
		canvasFont.setColor(0xff000000|co);
		if (currentFont instanceof Paint)
			((Paint)currentFont).setColor(0xff000000|co);
	}

	/**
	 * Turns width and height into right and bottom edges, as the other rectangle helpers do.
	 */
	void gfillRect(int x, int y, int w, int h){
		canvasFont.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x+w, y+h, canvasFont);
	}

	void gdrawLine(int x1, int y1, int x2, int y2){
		canvas.drawLine(x1, y1, x2, y2, canvasFont);
	}

	/**
	 * REPLACE discards any earlier clip. Built-in 80 instead intersects with the current clip.
	 */
	void gsetClip(int x, int y, int w, int h){
		canvas.clipRect(x, y, x+w, y+h, Region.Op.REPLACE);
	}

	/**
	 * Anchors work like a phone keypad. 1-3 align the bottom edge to y, 4-6 the middle and 7-9 the
	 * top. 3, 6 and 9 align the right edge to x, 2, 5 and 8 the center, and the rest the left
	 * edge. 0 means 7, top-left. Example: a 40x20 image at (100,100) with anchor 5 is drawn from
	 * (80,90).
	 */
	void gdrawImage(Bitmap img, int x, int y, int an){
		if (an == 0) an = 7;
		if (1<=an && an<=3) 
			y -= img.getHeight();
		if (4<=an && an<=6) 
			y -= img.getHeight()/2;
		if ((an % 3)==0) 
			x -= img.getWidth();
		if ((an % 3)==2) 
			x -= img.getWidth()/2;
		canvas.drawBitmap(img, x, y, null);
	}

	/**
	 * Same anchor rules as the method above, but using rw and rh. The bitmap is stretched to fill
	 * that rw x rh rectangle.
	 */
	void gdrawImage(Bitmap img, int x, int y, int an, int rw, int rh){
		if (an == 0) an = 7;
		if (1<=an && an<=3) 
			y -= rh;
		if (4<=an && an<=6) 
			y -= rh/2;
		if ((an %3)==0) 
			x -= rw;
		if ((an % 3)==2) 
			x -= rw/2;
		canvas.drawBitmap(img, null, new Rect(x, y, x+rw, y+rh), null);
	}

	/**
	 * The path returns to the first point so the filled triangle is closed.
	 */
	void gfillTriangle(int x1, int y1, int x2, int y2, int x3, int y3){
		canvasFont.setStyle(Paint.Style.FILL);
		Path p = new Path();
		p.moveTo(x1,y1);
		p.lineTo(x2,y2);
		p.lineTo(x3,y3);
		p.lineTo(x1,y1);
		canvas.drawPath(p, canvasFont);
	}

	void gdrawRect(int x, int y, int w, int h){
		canvasFont.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x+w, y+h, canvasFont);
	}

	void gdrawRoundRect(int x, int y, int w, int h, int aw, int ah){
		canvasFont.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(new RectF(x, y, x+w, y+h), aw, ah, canvasFont);
	}

	void gfillRoundRect(int x, int y, int w, int h, int aw, int ah){
		canvasFont.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(new RectF(x, y, x+w, y+h), aw, ah, canvasFont);
	}

	/**
	 * s and d are start angle and sweep in degrees. With useCenter false the fill covers the
	 * segment between the arc and its chord, not a pie slice.
	 */
	void gfillArc(int x, int y, int w, int h, int s, int d){
		canvasFont.setStyle(Paint.Style.FILL);
		canvas.drawArc(new RectF(x, y, x+w, y+h), s, d, false, canvasFont);
	}

	void gdrawArc(int x, int y, int w, int h, int s, int d){
		canvasFont.setStyle(Paint.Style.STROKE);
		canvas.drawArc(new RectF(x, y, x+w, y+h), s, d, false, canvasFont);
	}

	/**
	 * A vFont draws the string itself and ignores w, h and bm. Otherwise a copy of the Paint is
	 * used. With w > 0 the text wraps at width w through a StaticLayout, and without w it is drawn
	 * as one line. Anchoring uses the same keypad scheme as gdrawImage, applied to the pixel
	 * bounds of the whole string.
	 */
	private void
	drawstr(String str, int x, int y, int align, int w, int h, int bm){
		Layout layout = null;
		if (currentFont instanceof vFont){
			((vFont)currentFont).drawString(str, x, y, align, canvas);
		}else{
			TextPaint p = new TextPaint(currentFont==null?canvasFont:(Paint)currentFont);
			if (w>0){
				TextUtils.TruncateAt trunc = null;
				if (h>0 && bm>=LINEBREAK_HEAD_TRUNCATION && bm<=LINEBREAK_MIDDLE_TRUNCATION){
					if (bm==LINEBREAK_CLIP)
						trunc = TextUtils.TruncateAt.END;
					else if (bm==LINEBREAK_HEAD_TRUNCATION)
						trunc = TextUtils.TruncateAt.START;
					else if (bm==LINEBREAK_TAIL_TRUNCATION)
						trunc = TextUtils.TruncateAt.END;
					else if (bm==LINEBREAK_MIDDLE_TRUNCATION)
						trunc = TextUtils.TruncateAt.MIDDLE;
					// TextUtils.ellipsize cuts the text to fit width w and places the ellipsis at
					// the start, middle or end depending on trunc.
					str = TextUtils.ellipsize(str, new TextPaint(p), w, trunc).toString();
				}
				layout = new StaticLayout(str, 0, str.length(), p, w, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false, trunc, w);
			}
			Rect r = new Rect();
			p.getTextBounds(str, 0, str.length(), r);
			int fh = r.height();
			int fw = r.width();
			// Here fh and fw take the place of the image height and width used by gdrawImage.
			if (align == 0) align = 7;
			if (1<=align && align<=3) y-=fh;
			if (4<=align && align<=6){ 
				y-=fh>>1;
			}
			if ((align % 3)==0){ 
				x-=fw;	
			}
			if ((align % 3)==2){
				x-=fw>>1;
			}
			if (layout==null){
				// drawText takes a baseline, so adding the bounds height puts the text's top near
				// the anchored y.
				canvas.drawText(str, x, fh+y, p);
			}else{
				// A Layout always draws from (0,0), so the canvas is moved to the anchor first. A
				// clip is added when both w and h are set, and restore undoes the move and the
				// clip.
				canvas.save();
				canvas.translate(x, y);
				if (w>0 && h>0)
					canvas.clipRect(0, 0, w, h);
				layout.draw(canvas);
				canvas.restore();
			}
		}
	}

	/**
	 * An index already in range selects its canvas. A larger index grows both lists up to it,
	 * making logicalWidth x logicalHeight bitmaps, and the last one made becomes current. Buffer 1
	 * is RGB_565 with no alpha; the others are ARGB_4444. Example: with one slot, setbuffer(3)
	 * creates slots 1, 2 and 3 and selects 3.
	 */
	private Object
	setbuffer(int i){
		Canvas c = null;
		if (i<0 || i>=buffers.size()){
			while(i>=buffers.size()){
				Bitmap b = Bitmap.createBitmap(logicalWidth, logicalHeight, i==1?Bitmap.Config.RGB_565:Bitmap.Config.ARGB_4444);
				buffers.addElement(b);
				c = new Canvas(b);
				canvass.addElement(c);
			}
			canvas = c;
		}else{
			canvas = canvass.elementAt(i);
		}
		return canvas;
	}

	/**
	 * Makes a buffer of any size, always ARGB_4444, and returns its index. The current canvas does
	 * not change.
	 */
	private int 
	addbuffer(int width, int height){
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		Canvas c = new Canvas(b);
		buffers.addElement(b);
		canvass.addElement(c);
		return buffers.size()-1;
	}

	private void
	request(String[] pkg){
		EntryActivity.instance.getGameCache().requestData(pkg);
	}

	/**
	 * With opt 1 it returns the cached data itself. Otherwise it only tests for presence,
	 * returning the name bytes when cached and null when not.
	 */
	private Object
	fetch(byte[] name, int opt){
		String src = util.utf8_decode(name);
		if (opt==1)
			return EntryActivity.instance.getGameCache().data(src);
		else
			return EntryActivity.instance.getGameCache().data(src)!=null?name:null;
	}

	/**
	 * Looks the decoded name up in the game cache or bundled assets. It returns null when neither
	 * has it.
	 */
	private Object  
	png(Object name){
		Object img = null;
		PPYFileDescriptor t = EntryActivity.instance.getGameCache().cacheOrBundleFD(util.utf8_decode(name));
		if (t!=null) 
			img =ViewUtils.bitmapFromFD(t, EntryActivity.instance.getAssets());

		return img;
	}

	/**
	 * Matches substrings of the lowercased info. "bold italic" is tested before "bold", and
	 * "sans-serif" before "serif", because each shorter word is contained in the longer one.
	 * Example: "Bold Sans-Serif" gives a bold sans-serif face. A size of 0 or less keeps the
	 * current size.
	 */
	private void
	setfont(String info, int sz){
		currentFont = canvasFont;
		if(sz>0) 
			canvasFont.setTextSize(sz);

		Typeface ff = Typeface.DEFAULT;
		int style = Typeface.NORMAL;
		if (info != null){
			info = info.toLowerCase();
			if (info.contains("bold italic"))
				style = Typeface.BOLD_ITALIC;
			else if (info.contains("bold"))
				style = Typeface.BOLD;
			else if (info.contains("italic"))
				style = Typeface.ITALIC;

			if (info.contains("monospace"))
				ff = Typeface.MONOSPACE;
			else if (info.contains("sans-serif"))
				ff = Typeface.SANS_SERIF;
			else if (info.contains("serif"))
				ff = Typeface.SERIF;
		}
		canvasFont.setTypeface(Typeface.create(ff, style));
	}

	/**
	 * null restores the default 14px bold canvasFont. Any other object, Paint or vFont, becomes
	 * currentFont and canvasFont is left as it is.
	 */
	private void
	setfont(Object f){
		if (f==null){
			canvasFont.setTextSize(14);
			canvasFont.setTypeface(Typeface.DEFAULT_BOLD);
			currentFont = canvasFont;
		}else
			currentFont = f;
	}

	/**
	 * Numbered built-ins that work on script values: Number, UTF-8 byte[] strings and Vector
	 * lists. np is the argument count and decides which optional arguments are read. Any exception
	 * is logged and gives null, and cases that break also end with null.
	 */
	private Object
	javafunc(int fidx, int np, final Object[] _a){
		try{			
			switch(fidx){
			// Blocks the calling thread for the given number of milliseconds, yielding in a loop.
			case 0:
			{
				long et = ((Number)_a[0]).intValue() + System.currentTimeMillis();
				Thread.yield();
				while(et > System.currentTimeMillis()) Thread.yield();
				return null;
			}
			// An optional second argument picks the generator, 0 otherwise. With a first argument
			// the result is reduced modulo it. Example: one argument of 6 gives 0..5.
			case 1:
			{
				int r = Math.abs(np>1?rand[((Number)_a[1]).intValue()].nextInt():rand[0].nextInt());
				return new Integer(np>0?r%((Number)_a[0]).intValue():r);
			}
			// Makes a one-byte string from the low 8 bits of the number, so 321 gives the byte 65.
			case 3: /* js.ord */
			{
				int intValue = ((Number)_a[0]).intValue();
				return (new byte[]{(byte)intValue});
			}
			// Lowercase hex with no padding; 255 gives "ff".
			case 4:
				return Integer.toHexString(((Number)_a[0]).intValue()).getBytes();
			// One argument n gives 0..n-1. Otherwise begin, end and an optional step run until end
			// is reached in the step's direction. Example: range(5,0,-2) gives [5,3,1]. A step of
			// 0 satisfies neither test and gives an empty list.
			case 5:      //js.range
				if (np==1){
					int count = ((Number)_a[0]).intValue();
					Vector vse = new Vector();

					for (int i1=0;i1<count;i1++){
						vse.addElement(new Integer(i1));
					}

					return vse;
				}else{
					int step =1;
					if (np>=3) step = ((Number)_a[2]).intValue();
					int begin = ((Number)_a[0]).intValue();
					int end = ((Number)_a[1]).intValue();
					Vector vse = new Vector();

					for (int i1 = begin;(step>0&&i1<end)||(step<0&&i1>end);i1+=step){
						vse.addElement(new Integer(i1));
					}
					return vse;
				}
			// The clock in milliseconds is truncated to int, then divided by the argument if one
			// is given.
			case 6:
			{
				int tt = (int)System.currentTimeMillis();
				return new Integer(np==0?tt:(tt/((Number)_a[0]).intValue()));
			}
			case 8:    //fast sin
				return new Integer(sin(((Number)_a[0]).intValue())); 
			// Cosine as sin(90-n); cos(60) returns sin(30) = 500.
			case 9:     //fast cos
				return new Integer(sin(90-((Number)_a[0]).intValue()));
			case 11:
			case 12:
				return _a[0];

			// Split. With one argument it splits on space, CR, LF and tab and skips empty pieces;
			// b is then a one-byte placeholder so the scan bound and skip length work. With a
			// separator, empty pieces are kept. A third argument times caps the list at times
			// pieces, with the rest left unsplit in the last one. Example: "a,,b" on "," gives
			// ["a","","b"], and with times 2 gives ["a",",b"].
			case 26:
			{
				byte[] a = (byte[])_a[0];
				byte[] b;
				int times=0;
				if(np > 1){
					b = (byte[])_a[1];
					if(np > 2)
						times=((Number)_a[2]).intValue();
				}else
					b=new byte[1];
				Vector larr = new Vector();
				while(np<=1 || times<=0 || larr.size()+1<times){
					int i1=-1;
					for (int k=0;k<=a.length-b.length;k++){
						if (np==1){
							if (a[k]==0x20||a[k]==0xd||a[k]==0xa||a[k]==0x9){
								i1 = k;
								break;
							}
						}else{
							boolean ok = true;
							for (int j=0;j<b.length;j++){
								if (ok && a[k+j]==b[j])ok =true;else ok=false;
							}
							if (ok){ i1 =k;break;}
						}
					}
					if (i1==-1) break;
					if(np>1||i1>0){
						byte[] tmpx = new byte[i1];
						System.arraycopy(a, 0, tmpx, 0, i1);
						larr.addElement(tmpx);
					}
					byte[] tmp1 = new byte[a.length-i1-b.length];
					System.arraycopy(a, i1+b.length, tmp1, 0, a.length-i1-b.length);
					a = tmp1;
				}
				// The remainder is always appended when a separator was given, even if empty. In
				// whitespace mode it is appended only when non-empty.
				if (np>1||a.length>0)
					larr.addElement(a);
				return larr;
			}

			// Join: sep goes between elements only, and an empty list gives empty bytes.
			case 27:
			{
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte[] sep = (byte[])_a[0];
				Vector vs = (Vector)_a[1];
				for(int i1=0;i1<vs.size();i1++){					
					if(i1>0) os.write(sep);
					byte[] tx =(byte[])vs.elementAt(i1);
					os.write(tx);
				}
				os.close();
				return os.toByteArray();
			}

			// Strips space, LF, CR and tab from both ends. The second scan stops at first, so
			// all-whitespace input gives empty bytes. Example: "\t ab \n" gives "ab".
			case 28:
			{
				byte[] src=(byte[])_a[0];
				int first=0;
				int last=src.length;
				int i1;
				for(i1=0;i1<src.length;i1++){
					if(src[i1]==0x20 || src[i1]==0xa || src[i1]==0xd || src[i1]==0x9)
						first++;
					else
						break;
				}
				for(i1=last;i1>first;i1--){
					if(src[i1-1]==0x20 || src[i1-1]==0xa || src[i1-1]==0xd || src[i1-1]==0x9)
						last--;
					else
						break;
				}
				byte[] tmp2 = new byte[last-first];
				System.arraycopy(src, first, tmp2, 0, last-first);
				return tmp2;
			}

			// Negative start or end counts from the end of f1, and k is also capped so the whole
			// pattern fits. Example: on "abcabc" for "bc", 29 returns 1 and 30 returns 4. With
			// start -3, 29 begins at 3 and returns 4.
			case 29: /* js.find*/
			case 30:
			{
				int s1,s2;
				byte[] f1 = (byte[])_a[0];
				byte[] f2 = (byte[])_a[1];
				if(np>2){
					s1 = ((Number)_a[2]).intValue();
				}else
					s1 = 0;
				if (s1<0) s1 += f1.length;

				if(np>3)
					s2 = ((Number)_a[3]).intValue();
				else
					s2 = f1.length;

				if (s2<0) s2 += f1.length;
				int i = -1;
				for (int k=s1;k<s2 && k<=f1.length-f2.length;k++){
					boolean ok = true;
					int j;
					for (j=0;j<f2.length;j++){
						if (ok && f1[k+j]==f2[j])
							ok = true;
						else
							ok = false;
					}
					// find (29) stops at the first hit in range; 30 keeps scanning, so a later
					// match replaces an earlier one. The result is -1 when nothing matches.
					if (ok){
						i =k;
						if (fidx==29) break;
					}
				}
				return new Integer(i);
			}
			// Replace-all of _a[1] by _a[2]. After each substitution i1 skips past the inserted
			// bytes, so new text is never rescanned. Example: "aXbX" with X to YY gives "aYYbYY".
			case 31:
			{
				byte[] src=(byte[])_a[0];
				int ls1 = ((byte[])_a[1]).length,ls2=((byte[])_a[2]).length;
				for (int i1=0;i1<=src.length-ls1;i1++){
					boolean ok = true;
					int j;
					for (j=0;j<ls1;j++){
						if (ok && src[i1+j]==((byte[])_a[1])[j])ok =true;else ok=false;
					}
					if(ok){
						byte[] tmp3 = new byte[src.length-ls1+ls2];
						System.arraycopy(src, 0, tmp3, 0, i1);
						System.arraycopy(_a[2], 0, tmp3, i1, ls2);
						System.arraycopy(src, ls1+i1, tmp3, ls2+i1, src.length-i1-ls1);
						src = tmp3;
						i1+=ls2-1;
					}
				}
				return src;
			}

			// Pack values by format character: i is 4 bytes and h 2 bytes, both little-endian; b
			// is 1 byte; o is util.dumps; s is a 2-byte little-endian length then the bytes. Other
			// characters use no value. Example: "hb" with [258,7] gives 02 01 07.
			case 32:{
				ByteArrayOutputStream os2 = new ByteArrayOutputStream();
				byte[] f2 = (byte[])_a[0];
				Vector vs = (Vector)_a[1];
				int i2=0;
				for(int i1=0;i1<f2.length;i1++){					
					if(f2[i1]=='i'){
						int value = ((Number)vs.elementAt(i2)).intValue();
						os2.write(value & 0xff);
						os2.write((value>>8) & 0xff);
						os2.write((value>>16) & 0xff);
						os2.write((value>>24) & 0xff);
						i2++;
					}else if(f2[i1]=='h'){
						int value = ((Number)vs.elementAt(i2)).intValue();
						os2.write(value & 0xff);
						os2.write((value>>8) & 0xff);
						i2++;
					}else if(f2[i1]=='b'){
						int value = ((Number)vs.elementAt(i2)).intValue();
						os2.write(value & 0xff);
						i2++;
					}else if(f2[i1]=='o'){
						os2.write(util.dumps(vs.elementAt(i2)));
						i2++;
					}else if(f2[i1]=='s'){
						byte[] tmp = (byte[])vs.elementAt(i2);
						int value = tmp.length;
						os2.write(value & 0xff);
						os2.write((value>>8) & 0xff);
						os2.write(tmp);
						i2++;
					}
				}
				os2.close();
				return os2.toByteArray();
			}

			// Unpacks the layout made by 32. h and the s length are read as unsigned 16-bit
			// values.
			case 33:{
				byte[] f2 = (byte[])_a[0];
				ByteArrayInputStream is = new ByteArrayInputStream((byte[])_a[1]);
				Vector vs = new Vector();
				for(int i1=0;i1<f2.length;i1++){					
					if(f2[i1]=='i'){
						int value = is.read() | (is.read()<<8) | (is.read()<<16) | (is.read()<<24);
						vs.addElement(new Integer(value));
					}else if(f2[i1]=='h'){
						int value = is.read() | (is.read()<<8);
						vs.addElement(new Integer(value));
					}else if(f2[i1]=='b'){
						int value = is.read();
						vs.addElement(new Integer(value));
					}else if(f2[i1]=='o'){						
						vs.addElement(util.loads(is));
					}else if(f2[i1]=='s'){						
						int value = is.read() | (is.read()<<8);
						byte[] tmp = new byte[value];
						is.read(tmp);
						vs.addElement(tmp);
					}
				}
				return vs;
			}

			case 34:
				return util.dumps(_a[0]);

			case 35:
			{
				return util.loads((byte[])_a[0]);
			}
			// Substring by characters of the decoded text, not by bytes, then encoded again. So
			// multi-byte characters count as one.
			case 36:
			{
				if(np == 2){
					return util.utf8_encode(util.utf8_decode(_a[0]).substring(((Number)_a[1]).intValue()));
				}
				return util.utf8_encode(util.utf8_decode(_a[0]).substring(((Number)_a[1]).intValue(),((Number)_a[2]).intValue()));
			}
			// Length in characters of the decoded text, not its byte count.
			case 37:
				return new Integer(util.utf8_decode(_a[0]).length());
			case 38:
			{
				return util.utf8_encode(util.utf8_decode(_a[0]).toLowerCase());
			}
			case 39:
			{
				return util.utf8_encode(util.utf8_decode(_a[0]).toUpperCase());
			}
			// A list of n zeros.
			case 40:
			{
				Vector out1=new Vector();
				for (int i1=0;i1<((Number)_a[0]).intValue();i1++){
					out1.addElement(new Integer(0));
				}
				return out1;
			}

			// Sends a Vector of 15, the room, then every argument through the thread's connection.
			case 43:
			{
				Vector out2 = new Vector();
				out2.addElement(new Integer(15));
				out2.addElement(new Integer(room));
				for (int i=0;i<_a.length;i++){ 
					out2.addElement(_a[i]);
				}					

				thread.con.send(out2);
				return null;
			}

			case 47: 
				return null;

			case 49: 
				return null;

			case 50:
				gdrawLine(((Number)_a[0]).intValue(), ((Number)_a[1]).intValue(), ((Number)_a[2]).intValue(), ((Number)_a[3]).intValue());
				return null;

			case 51: 
				return null;

			case 52:
				gdrawRect(((Number)_a[0]).intValue(), ((Number)_a[1]).intValue(), ((Number)_a[2]).intValue(), ((Number)_a[3]).intValue());
				return null;

			case 53: 
				return null;

			case 54:
				return null;

			case 55: 
				return null;

			case 56: gfillRect(((Number)_a[0]).intValue(), ((Number)_a[1]).intValue(), ((Number)_a[2]).intValue(), ((Number)_a[3]).intValue());
			return null;

			case 57: 
				return null;

			case 58: 
				return null;

			// Line height: a vFont's own height, or descent minus ascent of the Paint.
			case 60: 
				if (currentFont instanceof vFont)
					return new Integer(((vFont)currentFont).height);
				else
					return new Integer((int)(((Paint)currentFont).descent() - ((Paint)currentFont).ascent()));

			case 61:
				return null;

			case 63: 
				return null;

			case 64:
				gsetClip(((Number)_a[0]).intValue(), ((Number)_a[1]).intValue(), ((Number)_a[2]).intValue(), ((Number)_a[3]).intValue());
			return null;

			// For CNG4, eight or more arguments use the seven-int overload; otherwise four ints
			// and an optional fifth, default 0. A Bitmap with six or more arguments is drawn
			// scaled with anchor, width and height; otherwise the anchor is optional, defaulting
			// to 0 (top-left). Any other type breaks to null.
			case 65: 
				if(_a[0] instanceof CNG4){
					final CNG4 cng = (CNG4)_a[0];					
					if(np>=8){
						cng.drawImage(LangUtils.intValue(_a[1]), LangUtils.intValue(_a[2]),LangUtils.intValue( _a[3]), LangUtils.intValue(_a[4]), LangUtils.intValue(_a[5]), LangUtils.intValue(_a[6]), LangUtils.intValue(_a[7]), canvas);
					}else{						
						cng.drawImage(((Number)_a[1]).intValue(), ((Number)_a[2]).intValue(), ((Number)_a[3]).intValue(), ((Number)_a[4]).intValue(),(np==6)?((Number)_a[5]).intValue():0, canvas);
					}
					return null;
				}else if(_a[0] instanceof Bitmap){
					if (np>=6){
						gdrawImage((Bitmap)_a[0], ((Number)_a[1]).intValue(),((Number)_a[2]).intValue(), ((Number)_a[3]).intValue(), ((Number)_a[4]).intValue(),((Number)_a[5]).intValue());
					}else{
						gdrawImage((Bitmap) 
								_a[0], 
								((Number)_a[1]).intValue(), 
								((Number)_a[2]).intValue(), 
								np>=4?((Number)_a[3]).intValue():0);
					}
					return null;
				}
				break;
			// Draws a buffer's bitmap by index, with the anchor optional when only three arguments
			// are given.
			case 66:
					gdrawImage(buffers.get(((Number)_a[0]).intValue()), ((Number)_a[1]).intValue(), ((Number)_a[2]).intValue(), (np==3)?0:((Number)_a[3]).intValue());
				return null;
			case 67:
				return new Integer(checkKey(((Number)_a[0]).intValue())?1:0);
			case 68:
				return new Integer(checkCtrlKey(((Number)_a[0]).intValue())?1:0);
			case 69:
				return new Integer(checkDoubleKey(((Number)_a[0]).intValue())?1:0);
			case 70:
				getKeyState();
				return null;
			case 71:
				return null;

			// Loads a CNG4 from the cache and buffers it with (-1, -1) unless a second argument of
			// 0 is given. Missing data breaks to null.
			case 72:{
				byte[] data = EntryActivity.instance.getGameCache().newFileData(util.utf8_decode(_a[0]));				
				if (data != null){
					CNG4 cng = new CNG4(data);
					if (np==1||((Number)_a[1]).intValue()!=0){
						cng.buffer(-1, -1);
					}						
					return cng;						
				}
				break;
			}
			// Translation accumulates on the current canvas until something restores or replaces
			// it.
			case 73:
				canvas.translate(((Number)_a[0]).intValue(), ((Number)_a[1]).intValue());
				return null;

			// Buffers a CNG4 with three or two ints, or a vFont with either text (byte[]) or an
			// int. The last argument is optional and defaults to 0.
			case 74:
				if(_a[0] instanceof CNG4){
					if (np==4){
						((CNG4)_a[0]).buffer(((Number)_a[1]).intValue(), ((Number)_a[2]).intValue(), ((Number)_a[3]).intValue());
						return null;
					}else{
						((CNG4)_a[0]).buffer(((Number)_a[1]).intValue(), np==3?((Number)_a[2]).intValue():0);
						return null;
					}
				}else if (_a[1] instanceof byte[]){
					((vFont)_a[0]).buffer(util.utf8_decode(_a[1]), np==3?((Number)_a[2]).intValue():0);
				}else
					((vFont)_a[0]).buffer(((Number)_a[1]).intValue(), np==3?((Number)_a[2]).intValue():0);
				return null;

			case 75: return null;
			// With no arguments it returns canvasFont. With one it builds a vFont from the cached
			// file, and null when the file is missing.
			case 76: 
				if (np==0)
					return canvasFont;
				if (np==1){
					byte[] fontdata = EntryActivity.instance.getGameCache().newFileData(util.utf8_decode(_a[0]));
					if (fontdata!=null){
						vFont f = new vFont(fontdata);
						return f;
					}
				}
				break;
			case 77:return null;

			// The color comes from _a[2] and the index byte from _a[1], the reverse of the
			// argument order.
			case 78:
				return new Integer(((vFont)_a[0]).addColor(((Number)_a[2]).intValue(), (byte)((Number)_a[1]).intValue()));
			case 79: ((vFont)_a[0]).setColorIndex(((Number)_a[1]).intValue());
			return null;

			// Unlike 64, the numbers here are treated as left, top, right and bottom, and the
			// result is intersected with the existing clip.
			case 80:
			{
				canvas.clipRect(
						((Number)_a[0]).intValue(), ((Number)_a[1]).intValue(),
						(((Number)_a[2]).intValue()),
						(((Number)_a[3]).intValue()));
				return null;
			}
			// _a[0] is the seed and _a[1] the generator index, so the script can replay a fixed
			// sequence.
			case 81:
				rand[((Number)_a[1]).intValue()].setSeed(((Number)_a[0]).intValue());
				return null;
			case 82:
				return new Integer(thread.model);
			case 83:
				return new Integer(thread.version);

			// Sends a Vector of 0x3a, room, gameid and foescore, then every argument.
			case 84:
			{
				final Vector sendArrays = new Vector();
				sendArrays.addElement(new Integer(0x3a));
				sendArrays.addElement(new Integer(room));
				sendArrays.addElement(new Integer(gameid));
				sendArrays.addElement(new Integer(foescore));
				for (int i1=0;i1<_a.length;i1++){
					sendArrays.addElement(_a[i1]);
				}					
				thread.con.send(sendArrays);
				return null;
			}

			// Player ids as bytes in the platform default charset.
			case 86:
			{
				Vector vss = new Vector();
				for(int i1=0;i1<ids.length;i1++)
					vss.addElement(ids[i1].getBytes());
				return vss;
			}

			// Name label. The arguments are player index, x, y, text size and background color;
			// _a[6] is the width (default 200) and _a[7] the height (default 100). Views are only
			// touched on the UI thread, so null is returned before the label exists. An index past
			// the names array is ignored.
			case 87:
			{
				boolean flag = false;
				if (CanvasActivity.instance != null)
					flag = true;
				if(flag){
					final Object[] argsCopy = _a;
					CanvasActivity.instance.runOnUiThread(new Runnable(){
						public void run() {
							final int index=LangUtils.intValue(argsCopy[0]);
							if (index< names.length){
								AbsoluteLayout layout=(AbsoluteLayout)CanvasActivity.instance.findViewById(RR.id("gameengine_layout"));
								TextView _nameLabel = new TextView(layout.getContext());
								String text= names[LangUtils.intValue(argsCopy[0])];
								int textsize = ((Number)argsCopy[3]).intValue();
								_nameLabel.setTextSize(textsize);
								_nameLabel.setVisibility(VISIBLE);
								_nameLabel.setBackgroundColor(((Number)argsCopy[4]).intValue());
								int width = 200;
								if (argsCopy.length >=7) width = ((Number)argsCopy[6]).intValue();
								float oldsize = canvasFont.getTextSize();
								canvasFont.setTextSize(textsize);
								// Shortening: a starting count comes from the width over an
								// average glyph width (one eighth of "NameRank"). It then grows
								// while text plus "..." still fits and shrinks while it overflows.
								// canvasFont's size is borrowed for measuring and restored
								// afterwards.
								if (thread.fontstringWidth(text) > width){
									int ww = ((int)canvasFont.measureText("NameRank"))/8-1;
									int n=Math.min(width/ww,text.length());

									while(thread.fontstringWidth(text.substring(0, n)+"...")<width && n<text.length()-1)
										n++;
									while(thread.fontstringWidth(text.substring(0, n)+"...")>width && n>1)
										n--;
									text = text.substring(0, n)+"...";
								}

								canvasFont.setTextSize(oldsize);
								_nameLabel.setText(text);		
								int height= thread.fontgetHeight();
								if (argsCopy.length>=8)
									height = ((Integer)argsCopy[7]).intValue();
								else
									height = 100;
								// Size and position are in logical units, multiplied by the scale
								// factors so they land on the same spot as canvas drawing.
								_nameLabel.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(width*scaleX),(int)(height*scaleY),(int)(LangUtils.intValue(argsCopy[1])*scaleX),(int)(LangUtils.intValue(argsCopy[2])*scaleY)));
								layout.addView(_nameLabel);
								nameLabels.put(index, _nameLabel);
							}
						};
					});
					return null;
				}
				break;
			}

			// Polled score request. The first call with _userScore at MIN_INT sends 0x48 with the
			// player's id, gameid, room and the arguments. It moves the field to MIN_INT+1 and
			// returns MIN_INT. Further calls return MIN_INT while it stays MIN_INT+1. Once
			// _userScore holds any other value, that value is returned once and the field goes
			// back to MIN_INT.
			case 88:
				if(_a[0] instanceof Number){
					if (_userScore==MIN_INT){
						_userScore++;
						final Vector essv0 = new Vector();
						essv0.addElement(new Integer(0x48));
						essv0.addElement(ids[((Number)_a[0]).intValue()]);
						essv0.addElement(new Integer(gameid));
						essv0.addElement(new Integer(room));
						for (int i1=0;i1<_a.length;i1++){
							essv0.addElement(_a[i1]);
						}					
						thread.con.send(essv0);
					}
					if (_userScore == MIN_INT +1) return new Integer(MIN_INT);
					Integer sq = new Integer(_userScore);
					_userScore=MIN_INT;
					return sq; 
				}
				break;

			// Places the chat view at x, y, w, h scaled from logical units, with the font size
			// scaled by scaleX. _a[5] is the system color, _a[6] the alpha, and every later
			// argument is added to the color list.
			case 89:
			{
				boolean flag = false;
				if (CanvasActivity.instance != null)
					flag = true;
				if (flag){
					final Object[] argsCopy = _a;
					CanvasActivity.instance.runOnUiThread(new Runnable(){
						public void run() {
							CanvasActivity.instance.chat.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(((Number)argsCopy[2]).intValue()*scaleX),(int)(((Number)argsCopy[3]).intValue()*scaleY),(int)(((Number)argsCopy[0]).intValue()*scaleX),(int)(((Number)argsCopy[1]).intValue()*scaleY)));
							CanvasActivity.instance.content.visible = true;
							CanvasActivity.instance.content.fontsize = (int)(((Number)argsCopy[4]).intValue()*scaleX);
							CanvasActivity.instance.content.alpha = ((Number)argsCopy[6]).intValue();
							CanvasActivity.instance.content.syscolor = ((Number)argsCopy[5]).intValue();
							for (int i=7;i<argsCopy.length;i++){
								CanvasActivity.instance.content.colors.add(((Number)argsCopy[i]).intValue());
							}
						}
					});
					return null;
				}
				break;
			}

			case 90:
				return null;

			// Shows a 250x250 web view of the player's info page with a close button in a black
			// panel centred in the game layout. Close removes the panel and closes the web
			// controller.
			case 91: 
			{
				final int idindex = LangUtils.intValue(_a[0]);
				ViewUtils.getHandler().runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						if (thread.engine != null) {
							AbsoluteLayout layout = (AbsoluteLayout) CanvasActivity.instance.findViewById(RR.id("gameengine_layout"));
							final LinearLayout container = new LinearLayout(context);
							container.setOrientation(LinearLayout.VERTICAL);
							container.setBackgroundColor(Color.argb(255, 0, 0, 0));
							container.setLayoutParams(new RelativeLayout.LayoutParams(-2,-2));
							container.setGravity(Gravity.CENTER);

							RelativeLayout RLayout = new RelativeLayout(context);
							final PPYWebViewController web = new PPYWebViewController(RLayout, null);
							web.openUrl(LangUtils.format("%sstatic_userinfo?uid=%s", PapayaConfig.DEFAULT_WEB_HOST, ids[idindex]));
							container.addView(RLayout, new RelativeLayout.LayoutParams(250,250));

							Button button = new Button(context);
							button.setText(EntryActivity.instance.getString(RR.string("close")));
							button.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									ViewUtils.removeFromSuperView(container);
									web.close();
								}
							});
							container.addView(button);
							layout.addView(container,new AbsoluteLayout.LayoutParams(250,300,(layout.getWidth()-250)/2,(layout.getHeight()-250-50)/2));
						}
					}
				});				
				return null;
			}

			// Sends a Vector of 73, the room and the arguments.
			case 92:
			{
				final Vector out3 = new Vector();
				out3.addElement(new Integer(73));
				out3.addElement(new Integer(room));
				for (int i=0;i<_a.length;i++){
					out3.addElement(_a[i]);
				}
				thread.con.send(out3);
				return null;
			}

			// Closes the canvas activity on the UI thread, checking again there because the
			// activity may have gone by then.
			case 93: 
				if(thread.engine != null && CanvasActivity.instance != null){
					EntryActivity.instance.runOnUiThread(new Runnable(){
						public void run() {
							if (CanvasActivity.instance!=null){
								CanvasActivity.instance.finish();
							}
						}
					});
					return null;
				}
				break;

			// Asks the player to confirm quitting. _a[0] is a score and the rest are strings. The
			// dialog only appears if the engine is still in the same room. "No" does nothing.
			// "Yes" sends 0x44 with the score if gameattribute bit 0x2 is set, or else, if bit 0x4
			// is set, sends 0x23 with the strings and asks the web page to rejoin the table.
			case 94:
			{
				if (!(_a[0] instanceof Number)) break;

				final int quitscore = LangUtils.intValue(_a[0]);
				final Vector quitList = new Vector();
				for (int i1=1;i1<_a.length;i1++){
					quitList.add(util.utf8_decode(_a[i1]));
				}
				ViewUtils.getHandler().runInHandlerThread(new Runnable() {
					public void run() {
						if (thread.engine != null && thread.engine.room == room) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context); 
							builder.setTitle(EntryActivity.instance.getString(RR.string("info"))); 
							builder.setIcon(RR.drawable("alert_icon_warning")); 
							builder.setMessage(EntryActivity.instance.getString(RR.string("quitgame"))); 
							builder.setPositiveButton(EntryActivity.instance.getString(RR.string("base_yes")), new DialogInterface.OnClickListener() { 
								public void onClick(DialogInterface dialog, int whichButton) 
								{ 
									if ((gameattribute & 0x2) > 0){
										thread.send(0x44,room,quitscore);
									}else if ((gameattribute & 0x4) > 0){
										Vector vss = quitList;
										// Both inserts go at index 0, so the message starts with
										// 0x23 and then the room.
										vss.insertElementAt(new Integer(room), 0);
										vss.insertElementAt(new Integer(0x23), 0);
										thread.con.send(vss);
										PapayaGameWebActivity.instance().getWebViewController().callJS(LangUtils.format("joingametable(%d, 5)", room));
									}
								}
							}).setNegativeButton(EntryActivity.instance.getString(RR.string("base_no")), new DialogInterface.OnClickListener() { 
								public void onClick(DialogInterface dialog, int whichButton) { 
								}
							}).create().show(); 
						}
					}					
				});
				return null;
			}

			case 95:
				if(CanvasActivity.instance != null){
					final Object[] argsCopy = _a;
					CanvasActivity.instance.runOnUiThread(new Runnable(){
						public void run() {
							final int index= LangUtils.intValue(argsCopy[0]);
							if(nameLabels.get(index)!=null){
								AbsoluteLayout layout=(AbsoluteLayout)CanvasActivity.instance.findViewById(RR.id("gameengine_layout"));
								TextView _nameLabel = (TextView)nameLabels.get(index);
								layout.removeView(_nameLabel);
								nameLabels.remove(index);
							}
						};
					});
					return null;
				}
				break;

			// Alert. The arguments are a tag, a message, an icon resource and up to three button
			// labels; labels past index 5 are ignored. Pressing button k (0 to 2) calls the
			// script's "alertClicked" with the tag, k and the raw label.
			case 96:
			{
				final Vector alertdata = new Vector();
				for (int i=0;i < _a.length;i++){
					alertdata.add(_a[i]);
				}
				ViewUtils.getHandler().runInHandlerThread(new Runnable(){
					@Override
					public void run() {
						if (thread.engine != null){
							AlertDialog.Builder builder = new AlertDialog.Builder(context); 
							AlertDialog dialog = builder.setTitle(RR.string("note")) 
							.setIcon(LangUtils.intValue(alertdata.get(2))) 
							.setMessage(util.utf8_decode(alertdata.get(1))) 
							.create();								  
							final int l = Math.min(alertdata.size(),6);	   
							for (int i=3;i<l;i++){
								final int ti = i;
								if (ti==3){
									dialog.setButton(util.utf8_decode(alertdata.get(ti)),new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											thread.engine.call("alertClicked", new Object[]{alertdata.get(0),new Integer(ti-3),alertdata.get(ti)});  
										}			
									});
								}else if(ti==4){
									dialog.setButton2(util.utf8_decode(alertdata.get(ti)),new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											thread.engine.call("alertClicked", new Object[]{alertdata.get(0),new Integer(ti-3),alertdata.get(ti)});  
										}			
									});
								}else if(ti==5){
									dialog.setButton3(util.utf8_decode(alertdata.get(ti)),new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											thread.engine.call("alertClicked", new Object[]{alertdata.get(0),new Integer(ti-3),alertdata.get(ti)});  
										}			
									});
								}
							}
							dialog.show(); 
						}
					}

				});
				return null;
			}

			// Leaves the game: the same attribute-based message as 94 but without a score, then
			// navigation to the named page, then closing the canvas. Example for room 1234: the
			// lobby page uses room/100*100 = 1200, and score and hall-of-fame use room/100 = 12.
			// Any other page name is escaped before being embedded.
			case 97:
			{
				if ((gameattribute & 0x2) > 0){
					thread.send(0x44,room);
				}else if ((gameattribute & 0x4) > 0){
					Vector v = new Vector();
					v.add(new Integer(0x23));
					v.add(new Integer(room));
					for (int i1=1;i1<_a.length;i1++){
						v.add(util.utf8_decode(_a[i1]));
					}
					thread.con.send(v);
					PapayaGameWebActivity.instance().getWebViewController().callJS(LangUtils.format("joingametable(%d, 5)", room));
				}
				String page = util.utf8_decode(_a[0]);
				if (page.contains("gamelobby")){
					PapayaGameWebActivity.instance().getWebViewController().callJS(LangUtils.format("document.location='papaya://slidenewpage?static_gamelobby_%d';", room/100*100));
				}else if (page.contains("multigamescore")){
					PapayaGameWebActivity.instance().getWebViewController().callJS(LangUtils.format("document.location='papaya://slidenewpage?static_multigamescore_%d';", room/100));
				}else if (page.contains("halloffame")){
					PapayaGameWebActivity.instance().getWebViewController().callJS(LangUtils.format("document.location='papaya://slidenewpage?static_halloffame_%d';", room/100));
				}else if (page.contains("purchasepapayas")){
					PapayaGameWebActivity.instance().getWebViewController().callJS(LangUtils.format("document.location='papaya://slidenewpage?static_purchasepapayas';"));
				}else{
					PapayaGameWebActivity.instance().getWebViewController().callJS(LangUtils.format("document.location='papaya://slidenewpage?%s';", jsStringContent(page)));
				}
				if (CanvasActivity.instance != null){
					EntryActivity.instance.runOnUiThread(new Runnable(){
						public void run() {
							if (CanvasActivity.instance!=null){
								CanvasActivity.instance.finish();
							}
						}
					});
					return null;
				}
				break;
			}

			case 98:
				return null;

			// Player name by index as UTF-8. An out-of-range index or a non-number breaks to null.
			case 99:
				if (_a[0] instanceof Number){
					int index = ((Number)_a[0]).intValue();
					if (index < names.length)
						return util.utf8_encode(names[index]);
				}
				break;

			case 100:
				return null;

			// Opens the URL in a web dialog on the handler thread.
			case 109:
			{
				final String urlx = util.utf8_decode(_a[0]);
				ViewUtils.getHandler().runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						final PapayaWebDialog dialog = new PapayaWebDialog(CanvasActivity.instance);
						dialog.show();
						dialog.getController().openUrl(urlx);							
					}
				});
				return null;
			}

			case 110:
				return null;

			// Writes the cached sound bytes to a temporary file and hands its descriptor to a new
			// MediaPlayer. The stream is closed and the file deleted before returning.
			// prepareAsync returns at once, so the player comes back before it is prepared. An
			// empty URL or missing data gives null. A failed write releases the player and gives
			// null.
			case 111:
			{
				String soundUrl = util.utf8_decode(_a[0]);
				if (soundUrl.length()>0){
					byte[] soundData = EntryActivity.instance.getGameCache().newFileData(soundUrl);		
					if (soundData!=null){
						MediaPlayer player = null;
						MediaPlayer mediaPlayer = new MediaPlayer();
						File fileTemp = File.createTempFile(IOUtils.md5(soundUrl), ".tmp", EntryActivity.instance.getCacheDir());
						if(IOUtils.writeBytesToFile(fileTemp, soundData)){
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							FileInputStream fileStream = new FileInputStream(fileTemp);
							try{
								mediaPlayer.setDataSource(fileStream.getFD());
							}finally{
								fileStream.close();
							}
							mediaPlayer.prepareAsync();
							mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
								public boolean onError(MediaPlayer mp, int what, int extra) {
									LogUtils.w("erro what:%d,extra:%d", what,extra);
									return false;
								}
							});
							player = mediaPlayer;
						}else
							mediaPlayer.release();
						fileTemp.delete();
						return player;
					}
				}	
				return null;
			}

			// Starts playback; a second argument of -1 turns on looping.
			case 112:
			{
				if (_a[0] instanceof MediaPlayer){
					((MediaPlayer)_a[0]).start();
					if(_a.length>1 && _a[1] instanceof Number){
						if(((Number)(_a[1])).intValue()==-1){
							((MediaPlayer)_a[0]).setLooping(true);
						}
					}
					return null;
				}
				break;
			}
			// Built-ins 113 to 120 act only on a MediaPlayer argument and otherwise return null.
			case 113:
			{
				if (_a[0] instanceof MediaPlayer)
					((MediaPlayer)_a[0]).pause();
				return null;
			}
			case 114:
			{
				if (_a[0] instanceof MediaPlayer)
					((MediaPlayer)_a[0]).stop();
				return null;
			}
			case 115:
			{
				if (_a[0] instanceof MediaPlayer)
					((MediaPlayer)_a[0]).release();
				return null;
			}
			case 116:
				if (_a[0] instanceof MediaPlayer)
					return new Integer(((MediaPlayer)_a[0]).isPlaying()?1:0);
				return null;
			case 117:
				if (_a[0] instanceof MediaPlayer)
					return new Integer(((MediaPlayer)_a[0]).getDuration());
				return null;
			case 118:
				if (_a[0] instanceof MediaPlayer)
					return new Integer(((MediaPlayer)_a[0]).getCurrentPosition());
				return null;
			case 119:
				if (_a[0] instanceof MediaPlayer)
					((MediaPlayer)_a[0]).prepare();
				return null;
			case 120:
				if (_a[0] instanceof MediaPlayer)
					((MediaPlayer)_a[0]).seekTo(((Number)_a[1]).intValue());
				return null;

			case 121:
				return null;

			// A negative index returns the view's drawing cache. A valid index returns an
			// ARGB_4444 copy of that buffer. No argument or an index too large gives null.
			case 122:
			{
				Bitmap screenshot = null;
				if (np>0){
					int bufferIndex = LangUtils.intValue(_a[0]);
					if (bufferIndex<0){
						screenshot = getDrawingCache();
					}else if (bufferIndex<buffers.size()){
						screenshot = buffers.get(bufferIndex);
						if (screenshot!=null)
							screenshot = screenshot.copy(Bitmap.Config.ARGB_4444, false);
					}
				}
				return screenshot;
			}

			// The format "png" gives PNG and anything else JPEG. Quality defaults to 40.
			case 123:
			{
				Bitmap bitmap = (Bitmap)_a[0];
				String format = util.utf8_decode(_a[1]);
				int quality;
				if (np>2)
					quality = LangUtils.intValue(_a[2]);
				else
					quality = 40;
				if (bitmap!=null){
					if ("png".equals(format))
						return ViewUtils.compressBitmap(bitmap, Bitmap.CompressFormat.PNG, quality);
					return ViewUtils.compressBitmap(bitmap, Bitmap.CompressFormat.JPEG, quality);
				}
				break;
			}

			case 124:
			{
				Bitmap bitmap = (Bitmap)_a[0];
				if (bitmap!=null){
					MediaStore.Images.Media.insertImage(getContext().getContentResolver(), bitmap, "Papaya", "Papaya Games");
				}
				return null;
			}

			// Numbers with no case are logged and give null, so a script asking for them carries
			// on.
			default:
				LogUtils.w("unknown built-in func for %d", fidx);
				return null;
			}
		}catch(Exception e1){
			LogUtils.e(e1, "exception in func");
		}
		return null;
	}

	private static String jsStringContent(String s){
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"'){
				b.append('\\').append(c);
			}else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>'){
				b.append(String.format("\\u%04x", (int)c));
			}else{
				b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Keeps the Java copy and the native side in step; state is read in Java by tick and onDraw.
	 */
	public void setstate(int state){
		this.state = state;
		setstate2(state);		
	}

	/**
	 * Orientation 1 gives a 320x480 surface and anything else 480x320. Buffers are reset before
	 * native init, and the script hash lets a new script be told apart from the running one. The
	 * loading bitmaps are decoded afterwards for the state -1 screen.
	 */
	public void initialize(int orientation, int room, int id, String[] names, String[] ids, byte[] script, int gameid, int attribute, int tableatt) {
		thread = EntryActivity.papaya;
		currentFont = canvasFont;
		this.orientation = orientation;
		if (this.orientation == 1){
			this.logicalWidth = 320;
			this.logicalHeight = 480;
		} else {
			this.logicalWidth = 480;
			this.logicalHeight = 320;
		}
		this.room = room;
		this.gameid = gameid;
		myid = id;
		this.names = names;
		this.ids = ids;
		this.tableatt = tableatt;
		this.gameattribute = attribute;
		this.hashCode = Arrays.hashCode(script);

		buffers = new Vector();		
		canvass = new Vector();	

		init(id, logicalWidth, logicalHeight, names,ids,script);

		loading = new Bitmap[6];
		if(orientation == 0){
			loading[0] = BitmapFactory.decodeResource(context.getResources(), RR.drawable("game_loading_bg_landscape"));
		} else {
			loading[0] = BitmapFactory.decodeResource(context.getResources(), RR.drawable("game_loading_bg_portrait"));
		}
		loading[1] = BitmapFactory.decodeResource(context.getResources(), RR.drawable("game_loading"));
		loading[2] = BitmapFactory.decodeResource(context.getResources(), RR.drawable("game_loading_bar_1"));
		loading[3] = BitmapFactory.decodeResource(context.getResources(), RR.drawable("game_loading_bar_2"));
		loading[4] = BitmapFactory.decodeResource(context.getResources(), RR.drawable("game_papayan_1"));
		loading[5] = BitmapFactory.decodeResource(context.getResources(), RR.drawable("game_papayan_2"));
	}

	/**
	 * The same script goes on in another room: the queued commands of the old room are dropped
	 * and the script starts again at its next tick.
	 */
	public synchronized void reinitialize(int room) {
		this.room = room;
		cmds.clear();
		setstate(0);
	}

	/**
	 * Takes the pending notification callback with this id; null once it fired or was cleared.
	 */
	public NotificationCallback popNotification(int id) {
		return httpRequests.popNotitification(id);
	}

	public void clearNotification() {
		httpRequests.clearNotifications();
	}

	/**
	 * Tick counter; its parity switches the loading bar and mascot frames.
	 */
	int tickcnt = 0;

	/**
	 * In state -1 the script's "initialize" returns a loading percent, and -1 means loading is
	 * done. State 0 frees the loading images, calls "start" and shows the chat view if enabled. In
	 * state 1 all queued commands go to "oncmd" before keys are latched and "execute" runs, so the
	 * script sees them first. Every state ends with invalidate posted to the UI thread, since a
	 * View may only be invalidated there.
	 */
	public void tick(){
		tickcnt++;
		if (state == -1){
			int p = ((Number)call("initialize", null)).intValue();
			if (p == -1){
				setstate(0);
			}else{
				process = p;
			}
		}else if (state == 0){
			loading = null;
			call("start", null);
			setstate(1);
			// init gameengine's chat view
			if (CanvasActivity.instance != null && CanvasActivity.instance.content.visible)
				CanvasActivity.instance.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						CanvasActivity.instance.chat.setVisibility(View.VISIBLE);
					}
				});
		}else if(state == 1){
			if(fpsTick == 0) fpsTime = System.currentTimeMillis();
			while(cmds.size()>0)
			{
				Object x = cmds.elementAt(0);
				cmds.removeElementAt(0);
				call("oncmd",new Object[]{x});
			}
			getKeyState();
			call("execute", null);
			fpsTick++;
			// The frame counters restart every 100 ticks.
			if((fpsTick%100)==0){
				long dt = System.currentTimeMillis() - fpsTime;
				fpsTime = 0;
				fpsTick = 0;
			}
		}
		if (CanvasActivity.instance!=null)
			CanvasActivity.instance.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					invalidate();					
				}

			});
	}

	/**
	 * Scale factors map logical units to real pixels. Example: a 720x1280 view in portrait gives
	 * scaleX 2.25 and scaleY about 2.67. The chat input is placed at a fixed logical 315x41
	 * rectangle whose spot depends on orientation.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {	 
		if (logicalWidth != this.getWidth() || logicalHeight != this.getHeight()){
			LogUtils.w("%d %d",this.getWidth(),this.getHeight());
			shouldScale = true;
			scaleX = (float)(this.getWidth() * 1.0f / logicalWidth);
			scaleY = (float)(this.getHeight() * 1.0f / logicalHeight);
		} else {
			shouldScale = false;
			scaleX = 1.0f;
			scaleY = 1.0f;
		}
		if(CanvasActivity.instance!=null){
			if (orientation == 1){
				CanvasActivity.instance.chatinput.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(scaleX * 315),(int)(scaleY * 41),(int)(scaleX * 2),(int)(scaleY * 436)));	
			} else {
				CanvasActivity.instance.chatinput.setLayoutParams(new AbsoluteLayout.LayoutParams((int)(scaleX * 315),(int)(scaleY * 41),(int)(scaleX * 160),(int)(scaleY * 275)));
			}
		}
	}

	/**
	 * The canvas is scaled so the script draws in logical units. Once loading is done, the
	 * platform canvas replaces slot 0 on every frame before "paint", because it may differ between
	 * draws. Before that it draws the loading screen. The mascot's x moves with process: at 50 it
	 * sits halfway along the frame width minus 20. Exceptions are ignored.
	 */
	@Override
	public void onDraw(Canvas canvas){	 
		if (shouldScale){
			canvas.scale(scaleX, scaleY);
		}		
		if (state >= 0){
			if (canvass.size()==0){
				canvass.add(canvas);
				buffers.addElement(null);
			}else
				canvass.set(0, canvas);
			call("paint", null);
		}else{
			try{
				int lx = (logicalWidth - loading[1].getWidth())/2;
				int ly = (logicalHeight - loading[1].getHeight())/2;

				Paint paint = new Paint();
				paint.setColor(0xffffffff);     
				paint.setTextSize(20);           
				paint.setTypeface(Typeface.DEFAULT_BOLD);    
				paint.setAntiAlias(true); 

				canvas.drawBitmap(loading[0], 0, 0, null);
				canvas.drawBitmap(loading[1],lx,ly, null);		
				canvas.drawBitmap(loading[tickcnt%2+2], lx+2, ly+74,null);
				canvas.drawText(process+"%", loading[1].getWidth() + lx - 55, ly + 65, paint);
				canvas.drawBitmap(loading[tickcnt%2+4], lx -loading[tickcnt%2+4].getWidth()/2 + 10 + (loading[1].getWidth()-20)*process/100, ly+10,null);	
			}catch(Exception e){}
		}
	}

	// key handling
	private static int pressedKeyState;
	/**
	 * These key masks are static, so every engine instance shares them. pressedKeyState collects
	 * presses since the last getKeyState, keyState holds fresh presses latched for the current
	 * tick, and pressedKeyState1 holds keys still down. checkKey1 to checkKey4 are per-key tokens
	 * that checkKey uses up to delay repeats.
	 */
	private static int keyState;
	private static int pressedKeyState1;

	private static int checkKey1;
	private static int checkKey2;
	private static int checkKey3;
	private static int checkKey4;

	private static int lastKey;

	private static int lastPressedKey;

	private static int keyRepeatTimes;
	private static int repeatDelay = DEFAULT_REPEAT;
	private static int lastKeyCode;
	/**
	 * Trackball motion accumulated per axis; getKeyState turns each whole unit into one direction
	 * press.
	 */
	float mx=0;
	float my=0;

	static int starcount = 0;

	/**
	 * Coordinates are divided by the scale factors so the script gets logical positions. Only
	 * down, up and move reach the script, and returning true keeps the gesture coming to this
	 * view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e){
		float X=e.getX();
		float Y=e.getY();
		if (shouldScale){
			X /= scaleX;
			Y /= scaleY;
		}
 
		if(e.getAction()==MotionEvent.ACTION_DOWN){
			call("touch", new Object[]{new Integer((int)X),new Integer((int)Y)});
		}else if (e.getAction()==MotionEvent.ACTION_UP){
			call("untouch", new Object[]{new Integer((int)X),new Integer((int)Y)});
		}
		else if(e.getAction()==MotionEvent.ACTION_MOVE)
		{
			call("touchMove", new Object[]{new Integer((int)X),new Integer((int)Y)});
		}
		return true;
	}

	/**
	 * Motion on one axis resets the other, so diagonal rolls count as the latest axis. Example: my
	 * reaching 2.5 gives Down on two getKeyState calls (2.5, then 1.5, leaving 0.5).
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent e) {

    float x = e.getX();
    float y = e.getY();
    int the_Action = e.getAction();
    boolean result = false;

    switch (the_Action)
    {
    case MotionEvent.ACTION_MOVE:
        if(y!= 0) {
            mx=0;
            my+=y;
        }
        if(x != 0) {
           my = 0;
           mx+=x;
        }
        result = true;
        break;
    default:
        break;
    }
    return result;
}

/**
 * MENU is left unhandled for the activity. Auto-repeat events are dropped, so a held key only sets
 * its bits once.
 */
@Override
public boolean
onKeyDown(int keyCode, KeyEvent msg){
	boolean result = true;
	if (keyCode == KeyEvent.KEYCODE_MENU) {
		result = false;
	} else {
		if (msg.getRepeatCount()==0){
			keyPressed(keyCode);
		}
		result = true;
	}
	return result;
}

@Override
public boolean    
onKeyUp(int keyCode, KeyEvent msg){
	boolean result = true;
	if (keyCode == KeyEvent.KEYCODE_MENU) {
		result = false;
	} else {
		keyReleased(keyCode);
		result = true;
	}
	return result;
}


/**
 * keyState keeps only bits pressed now that were not in the previous latch, so a press shows for
 * one tick. Trackball steps clear their bit from lastPressedKey so each step counts as new.
 * keyRepeatTimes resets when the last key was not pressed during this tick, so both presses of a
 * double must come before a tick without one.
 */
public void
getKeyState(){
	if (my>=1.0){
		my-=1.0f;
		pressedKeyState |= KeyBit_Down;
		lastPressedKey &=~KeyBit_Down;
	}
	if(my<=-1.0){
		my+=1.0f;
		pressedKeyState |= KeyBit_Up;
		lastPressedKey &=~KeyBit_Up;
	}
	if (mx>=1.0){
		mx-=1.0f;
		pressedKeyState |= KeyBit_Right;
		lastPressedKey &=~KeyBit_Right;
	}
	if(mx<=-1.0){
		mx+=1.0f;
		pressedKeyState |= KeyBit_Left;
		lastPressedKey &=~KeyBit_Left;
	}		
	keyState = (~lastPressedKey) & pressedKeyState;	
	lastPressedKey = pressedKeyState;
	if((pressedKeyState&lastKey)==0) keyRepeatTimes = 0;
	pressedKeyState = 0;
}

int getLastKeyCode() {
	return lastKeyCode;
}

/**
 * Sets the key's bit in every mask and renews all four repeat tokens.
 */
public void keyPressed(int keyCode){
	lastKeyCode = keyCode;
	int bit = GetKeyBit(keyCode);
	pressedKeyState |= bit;
	pressedKeyState1 |= bit;

	checkKey1 |= bit;
	checkKey2 |= bit;
	checkKey3 |= bit;
	checkKey4 |= bit;
	// keyRepeatTimes counts presses of the same key in a row, and a different key starts it again
	// at 1. checkDoubleKey tests for 2.
	keyRepeatTimes ++;
	if (lastKey != bit) 
		keyRepeatTimes = 1;
	lastKey = bit;
}

/**
 * Only marks the key as held; no fresh-press or repeat-token bits change.
 */
public void keyRepeated(int keyCode){
	int bit = GetKeyBit(keyCode);
	pressedKeyState1 |= bit;
}

/**
 * Clears only the held bit; a press already latched still counts for its tick.
 */
public void keyReleased(int keyCode){
	int bit = GetKeyBit(keyCode);
	pressedKeyState1 &=~bit;
}

/**
 * Forgets every held key.
 */
public void showNotify(){
	pressedKeyState1 = 0;
}

/**
 * A shorter delay drops the tokens past it, so checkKey stops spending them.
 */
public void setKeyRepeat(int delay) {
	repeatDelay = delay;
	if(delay<2)checkKey2=0;
	if(delay<3)checkKey3=0;
	if(delay<4)checkKey4=0;
}

/**
 * Fresh presses answer true at once. For a held key, each call uses up one remaining token and
 * answers false, then answers true on every call. Example with delay 4: true on the press tick,
 * false on the next four calls while held, then true on each call.
 */
public boolean checkKey(int keymask){
	if((keyState&keymask)!=0) return true;
	if(checkCtrlKey(keymask)) return true;
	if((pressedKeyState1&keymask)!=0)
	{
		if((checkKey1&keymask)!=0){
			checkKey1&=~keymask;
			return false;
		}
		if(repeatDelay>1)
		{
			if((checkKey2&keymask)!=0){
				checkKey2&=~keymask;
				return false;
			}
			if(repeatDelay>2)
			{
				if((checkKey3&keymask)!=0){
					checkKey3&=~keymask;
					return false;
				}
				if(repeatDelay>3 && (checkKey4&keymask)!=0){
					checkKey4&=~keymask;
					return false;
				}
			}
		}
		return true;
	}
	return false;
}

/**
 * True only right after the second press in a row of a key in the mask, until getKeyState resets
 * the count or another key is pressed.
 */
public boolean checkDoubleKey(int keymask) {
	if(keyRepeatTimes==2 && (lastKey&keymask)!=0){
		return true;
	}
	return false;
}

/**
 * Looks only at fresh presses latched by getKeyState, ignoring held keys.
 */
public boolean checkCtrlKey(int keymask){
	return (keyState&keymask)!=0;
}

//game
public void handleGameScript(Vector cmd)
{
	// The first two elements of cmd are dropped. The rest is queued as one command for the
	// script's "oncmd" on the next running tick.
	Vector v = new Vector();
	for(int i=2;i<cmd.size();i++)
	{
		v.add(cmd.get(i));
	}
	cmds.add(v);
}

}

// Stand-in for the AppFlood ad SDK's countdown frame (no registry serves it): it draws the
// seconds left in its corner and counts down to zero.
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class CountdownView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int secondsLeft;

    public CountdownView(Context context, int seconds) {
        super(context);
        secondsLeft = seconds;
        paint.setColor(Color.WHITE);
        paint.setTextSize(Utils.dpToPx(context, 14));
        postDelayed(tick, 1000);
    }

    private final Runnable tick = new Runnable() {
        public void run() {
            if (secondsLeft > 0) {
                secondsLeft--;
                invalidate();
                postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (secondsLeft > 0) {
            canvas.drawText(String.valueOf(secondsLeft), paint.getTextSize() / 2, paint.getTextSize() * 1.5f, paint);
        }
    }
}

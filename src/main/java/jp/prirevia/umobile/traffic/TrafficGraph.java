/*
 * Draws a network traffic chart for one day in hourly buckets or one month in daily buckets into
 * an offscreen bitmap, which onDraw then copies onto the view. initialize turns the records into
 * per-bucket byte counts, running totals and bucket start times, finds the bucket holding the
 * current time and picks a vertical scale. setSimUsageBytes can raise that scale and adds a SIM
 * marker. onMeasure sizes the view and allocates the bitmap and canvas, so nothing appears before
 * layout. draw repaints the bitmap only when the redraw flag is set.
 */
package jp.prirevia.umobile.traffic;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.prirevia.umobile.R;

/**
 * ネットワーク トラフィック グラフ
 */
public class TrafficGraph extends View {
	final Context context;
	Criteria criteria;
	/**
	 * Byte count per bucket in time order, filled by getValues.
	 */
	final ArrayList<Long> values = new ArrayList<Long>();
	/**
	 * Running sum of values, so entry i holds the bytes up to and including bucket i and the last
	 * entry equals total.
	 */
	final ArrayList<Long> totals = new ArrayList<Long>();
	/**
	 * Start time in milliseconds of each bucket: criteria.getStartTime() plus i times deltaTime.
	 */
	final ArrayList<Long> times = new ArrayList<Long>();
	/**
	 * 24 for hourly (Interval.DAILY), days in the month for daily (Interval.MONTHLY), otherwise
	 * left at 0 and nothing is drawn.
	 */
	int samples;	// データの個数（/日や/時）
	/**
	 * Index of the first bucket whose end is after nowTime, or the last bucket when all of them
	 * have ended; the SIM marker's vertical line sits here.
	 */
	int currentTimeIndex;
	long nowTime;
	long deltaTime;		// 期間終了時刻と次の期間開始時刻の差（※夏時間を考慮しない）
	boolean hasSimUsageBytes;
	long simUsageBytes;
	/**
	 * Top of the vertical scale, copied from vai.max; every bar, area point and marker height is
	 * value / max * ch.
	 */
	long max;
	long total;
	long beganTime;
	
	boolean redraw;
	Bitmap bitmap;
	Canvas canvas;
	/**
	 * Display width divided by 1080, applied to every pixel constant; on a 720-pixel-wide display
	 * it is about 0.667, giving cx = 88.
	 */
	float scale;

	int width;
	int height;
	/**
	 * Plot area in bitmap pixels: cx is the left edge, cw the width, cy the top, cb the baseline
	 * and ch = cb - cy the height.
	 */
	int cx, cw, cy, cb, ch;
	int bgColor;
	int textColor;
	int totalColor;
	int valueColor;
	int lineColor;
	int cautionColor;
	int limitColor;
	
	/**
	 * The sizes are computed in float and truncated to long, so fractional sizes such as TB(1.5f)
	 * become whole byte counts.
	 */
	long TB(float num) { return (long)(1024f * 1024f * 1024f * 1024f * num); }
	long GB(float num) { return (long)(1024f * 1024f * 1024f * num); }
	long MB(float num) { return (long)(1024f * 1024f * num); }
	
	public TrafficGraph(Context context) {
		super(context);
		this.context = context;
		initColor();
	}

	public TrafficGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initColor();
	}

	public TrafficGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initColor();
	}

	void initColor() {
		Resources res = context.getResources();
		bgColor = res.getColor(R.color.graph_background);
		textColor = res.getColor(R.color.graph_text);
		totalColor = res.getColor(R.color.graph_total);
		valueColor = res.getColor(R.color.graph_value2);
		lineColor = res.getColor(R.color.graph_line);
		cautionColor = res.getColor(R.color.graph_caution_line);
		limitColor = res.getColor(R.color.graph_limit_line);
	}

	public long getTotal() {
		return total;
	}

	/**
	 * Clears the earlier data and rebuilds values, totals and times. For a DAILY criteria starting
	 * at 00:00 when the time is 13:30, bucket 13 advances time to 14:00, which is after now, so
	 * currentTimeIndex becomes 13.
	 */
	public void initialize(Criteria criteria, TrafficDiff[] records, long beganTime) {
		this.criteria = criteria;
		this.samples = 0;
		this.max = 0;
		this.total = 0;
		this.values.clear();
		this.totals.clear();
		this.times.clear();
		getValues(criteria, records, this.values);
		this.deltaTime = (criteria.interval == Interval.DAILY) ? 3600000L : 86400000L; // (DST)
		this.nowTime = new Date().getTime();
		this.beganTime = beganTime;
		
		long time = criteria.getStartTime();
		int i = 0;
		currentTimeIndex = -1;
		for (long bytes : values) {
			total += bytes;
			totals.add(total);
			times.add(time);
			time += deltaTime;
			if (currentTimeIndex == -1 && time > nowTime) {
				currentTimeIndex = i;
			}
			i++;
		}
		// Every bucket has already ended, so the current position is pinned to the last one.
		if (currentTimeIndex == -1) {
			currentTimeIndex = times.size() - 1;
		}
		
		// The total has changed, so the scale is recomputed; any SIM figure set earlier still
		// takes part.
		updateVerticalAxisInfo();
	}
	
	/**
	 * After the bitmap is recycled and cleared, onDraw returns without drawing until onMeasure
	 * allocates a new one.
	 */
	public void release() {
		if (canvas != null) {
			canvas.save();
			canvas.restore();
			canvas = null;
		}
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * The SIM figure can be larger than the locally recorded total, and then it sets the scale.
	 */
	public void setSimUsageBytes(long simUsageBytes) {
		hasSimUsageBytes = true;
		this.simUsageBytes = simUsageBytes;
		updateVerticalAxisInfo();
		redraw();
	}
	
	void updateVerticalAxisInfo() {
		if (criteria != null) {
			long totalBytes = total;
			if (hasSimUsageBytes && simUsageBytes > total) {
				totalBytes = simUsageBytes;
			}
			// For TOTAL direction, anything under 500 MB is drawn on a 500 MB scale. MB(500) - 1
			// is passed because MB(500) itself would fall into the ">= 500MB" branch and give a 1
			// GB scale, while 500 MB minus one byte lands in the ">= 200MB" branch, whose max is
			// 500 MB.
			if (criteria.direction == Direction.TOTAL && totalBytes < MB(500)) {
				// 最大値が 500MB 未満のときはスケールを 500MB 固定にして小さく表示する
				this.vai = new VerticalAxisInfo(MB(500) - 1);
			} else {
				this.vai = new VerticalAxisInfo(totalBytes);
			}
			max = vai.max;
		}
	}
	
	/**
	 * Sets samples and appends one sum per bucket. Any interval other than DAILY or MONTHLY leaves
	 * values empty, so draw returns early.
	 */
	void getValues(Criteria criteria, TrafficDiff[] records, List<Long> values) {
		final Calendar cal = criteria.getCalendar();
		long startTime = cal.getTimeInMillis();
		final String key = TrafficDiff.makeKey("total", criteria.connection, criteria.direction);
		if (criteria.interval == Interval.DAILY) {
			samples = 24;
			for (int i = 0; i < samples; i++) {
				long endTime = startTime + 3600000L; // 1H (DST)
				// Hourly sums use TrafficRecordProvider.summary with the key built from the
				// connection and direction.
				List<TrafficDiff> list = TrafficDiff.select(records, new TrafficDiff.BasicSelector(criteria, startTime, endTime));
				long bytes = TrafficRecordProvider.summary(list, key);
				values.add(bytes);
				startTime = endTime;
			}
		} else if (criteria.interval == Interval.MONTHLY) {
			// One bucket per day of the calendar's month, for example 30 for a 30-day month.
			samples = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			for (int i = 0; i < samples; i++) {
				long endTime = startTime + 86400000L; // 1D (DST)
				List<TrafficDiff> list = TrafficDiff.select(records, new TrafficDiff.BasicSelector(criteria, startTime, endTime));
				long bytes = 0;
				for (TrafficDiff diff : list) {
					// Daily sums add every selected record named "total", without using key.
					if (diff.packageName.equals("total")) {
						bytes += diff.bytes;
					}
				}
				values.add(bytes);
				startTime = endTime;
			}
		}
	}

	/**
	 * Height is width * 0.84375. With width 1080 and scale 1 this gives height 911, cx 132, cy 84,
	 * cw 888, cb 791 and ch 707. scale comes from the display width, not the view width. Each
	 * measure pass creates a new bitmap and sets redraw.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		width = MeasureSpec.getSize(widthMeasureSpec);
		height = (int)(width * 0.84375);

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point p = new Point();
			display.getSize(p);
			scale = p.x / 1080f;
		} else {
			int width = display.getWidth();
			scale = width / 1080f;
		}

		cx = (int)(132 * scale);
		cy = (int)(84 * scale);
		cw = width - cx - (int)(60 * scale);
		cb = height - (int)(120 * scale);
		ch = cb - cy;

		// 画像生成
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);

		redraw = true;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		// グラフ描画
		if (redraw) {
			draw();
			redraw = false;
		}
		canvas.drawBitmap(bitmap, 0, 0, null);
	}

	/**
	 * Marks the cached image stale and asks for an onDraw.
	 */
	public void redraw() {
		redraw = true;
		invalidate();
	}

	void draw() {
		if (canvas == null || bitmap == null ||
			values.size() <= 0 || totals.size() <= 0) {
			return;
		}
		Paint paint = new Paint();
		Paint textPaint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawColor(bgColor);

		// Label i sits at cy + i * gh, with the largest label at the top. With labels {"2GB",
		// "1GB"} and max 2 GB, "1GB" lands halfway down, matching its value.
		final float gh = (float)ch / vai.labels.length;
		
		float fontSize = 40 * scale;
		textPaint.setTextSize(fontSize);

		// 縦軸 横線
		paint.setStrokeWidth(3.0f);
		for (int i = 0; i < vai.labels.length; i++) {
			int y = (int) (i * gh) + cy;
			String text = vai.labels[i];
			// The 3GB gridline and label use the limit colour, and the 1GB one uses the caution
			// colour.
			if (text.equals("3GB")) {
				// TODO さらに上位にも対応させるべきか
				paint.setColor(limitColor);
				textPaint.setColor(limitColor);
			} else if (text.equals("1GB")) {
				paint.setColor(cautionColor);
				textPaint.setColor(cautionColor);
			} else {
				paint.setColor(lineColor);
				textPaint.setColor(textColor);
			}
			Rect textBounds = new Rect();
			textPaint.getTextBounds(text, 0, text.length(), textBounds);

			// Right-aligns the label 6 * scale pixels left of the plot. Adding fontSize / 3 to y
			// lowers the baseline so the text sits near the gridline.
			int tx = cx - textBounds.width() - (int)(6 * scale);
			canvas.drawText(text, tx, y + fontSize / 3.0f, textPaint);

			canvas.drawLine(cx, y, cx + cw, y, paint);
		}
		paint.setColor(lineColor);
		canvas.drawLine(cx, cb, cx + cw, cb, paint);

        paint.setStrokeWidth(2.0f);
		for (long inter : vai.inter) {
            // inter is measured down from the top, but each pair is symmetric. With max 2 GB, 1.5
            // GB lands 0.75 * ch below cy, which is the 0.5 GB height, so the lines still fall
            // halfway between labels.
            int y = (int)((double)inter / max * ch) + cy;
            canvas.drawLine(cx, y, cx + cw, y, paint);
		}
		
		// 横軸 目盛り
		final float gw = (float)cw / (samples - 1);
		paint.setColor(textColor);
		fontSize = 20 * scale;
		paint.setTextSize(fontSize);
		for (int i = 0; i < samples; i++) {
			int x = (int)(i * gw);
			// Axis numbers are 1-based and shifted left by half the font size.
			canvas.drawText("" + (i + 1), cx + x - fontSize / 2.0f, cb + fontSize + 8 * scale, paint);
		}
		// 積み上げ
		drawGraph(canvas, paint, totals, gw, totalColor, true);
		// １区間毎
		drawLineGraph(canvas, paint, values, gw, valueColor);
		
		// Draws a thick horizontal line at the SIM figure's height, a thin vertical line at
		// currentTimeIndex, and a filled "SIM" box where they cross.
		if (hasSimUsageBytes && criteria.direction == Direction.TOTAL) {
			int x = (int) (currentTimeIndex * gw + cx + 0.5f);
			// The + 0.5f rounds to the nearest pixel before truncation.
			int y = ch - (int) ((float) simUsageBytes / max * ch + 0.5f) + cy;

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(totalColor);
			paint.setStrokeWidth(6.0f * scale);
			canvas.drawLine(cx, y, cx + cw, y, paint);

			paint.setStrokeWidth(2.0f * scale);
			canvas.drawLine(x, cb, x, cy, paint); 
			
			String text = "SIM";
			Rect textBounds = new Rect();
			paint.setTextSize(36 * scale);
			paint.getTextBounds(text, 0, text.length(), textBounds);
			float mx = 12 * scale;
			int rw = (int) ((textBounds.width() + mx * 2) / 2);
			int rh = (int) ((textBounds.height() + mx * 2) / 2);
			Rect rect = new Rect(x - rw, y - rh, x + rw, y + rh);

			// Moves y down by half the box height, then raises the baseline by half the text
			// height, to place the label inside the box.
			y += rect.height() / 2;
			canvas.drawRect(rect, paint);

			paint.setColor(Color.WHITE);
			canvas.drawText(text, x - textBounds.width() / 2, y - textBounds.height() / 2, paint);
		}
	}

	/**
	 * 面グラフの描画
	 */
	void drawGraph(Canvas canvas, Paint paint, List<Long> values, float gw, int color, boolean isDrawLine) {
		// With beganTime 0 no area is drawn.
		if (beganTime == 0) {
			return;
		}
		// Reads the clock again here, while drawLineGraph uses nowTime from initialize, so after
		// time passes the area can reach buckets the bars do not.
		long nowTime = new Date().getTime();

		// すべての座標を配列に入れておく
		ArrayList<Point> points = new ArrayList<Point>(values.size());
		for (int i = 0; i < samples; i++) {
			long time = times.get(i);
			// Skips buckets that end before beganTime.
			if (time + deltaTime < beganTime) {		// (DST)
				continue;
			} else if (time > nowTime) {
				break;
			}
			int x = (int) (i * gw) + cx;
			int y = ch - Math.round(values.get(i) / (float)max * ch) + cy;
			points.add(new Point(x, y));
		}

		// At least two points are needed to form a segment.
		if (points.size() > 1) {
			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setAlpha(44);

			paint.setStrokeWidth(1.0f);
			Path path = new Path();
			Point p1, p2;
			// Each pair of neighbouring points adds a closed trapezoid down to the baseline. All
			// of them are filled in one drawPath call with alpha 44.
			for (int i = 1; i < points.size(); i++) {
				p1 = points.get(i - 1);
				p2 = points.get(i);
				path.moveTo(p2.x, p2.y);
				path.lineTo(p1.x, p1.y);	// 上図形の上辺
				path.lineTo(p1.x, cb);	// 上図形の左辺下辺から
				path.lineTo(p2.x, cb);	// 上図形の右辺を上にたどって完成
			}
			canvas.drawPath(path, paint);

			// Strokes the top edge opaque, at 6 * scale width, over the translucent fill.
			if (isDrawLine) {
				// 上辺を上書きする
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(6.0f * scale);
				paint.setAlpha(255);

				Path path2 = new Path();
				Point fp = points.get(0);
				path2.moveTo(fp.x, fp.y);
				for (int i = 1; i < points.size(); i++) {
					Point p = points.get(i);
					path2.lineTo(p.x, p.y);
					path2.lineTo(p.x, p.y);
				}
				canvas.drawPath(path2, paint);
			}
		}
	}

	/**
	 * 縦線グラフの描画
	 */
	void drawLineGraph(Canvas canvas, Paint paint, List<Long> values, float gw, int color) {
		if (times.size() <= 0) {
			return;
		}
		paint.setColor(color);
		paint.setAlpha(255);

		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setStrokeWidth(18.0f * scale);

		for (int i = 0; i < samples; i++) {
			long time = times.get(i);
			if (time + deltaTime < beganTime) {		// (DST)
				continue;
			} else if (time > nowTime) {
				break;
			}
			if (values.get(i) != 0) {
				int x = (int) (i * gw) + cx;
				int y = ch - Math.round(values.get(i) / (float)max * ch) + cy;
				canvas.drawLine(x, cb - 1, x, y, paint);
			}
		}
	}


	// Vertical Axis Information
	class VerticalAxisInfo {
		/**
		 * Top of the scale, taken from a fixed ladder.
		 */
		public final long max;
		/**
		 * Gridline labels from the top down, spaced evenly from max.
		 */
		public final String[] labels;
		public final long[] inter;
		/**
		 * Picks the first rung whose threshold the input reaches and uses the next size up. For
		 * example, 2.5 GB meets ">= 2GB" and gets a 3 GB scale labelled 3, 2 and 1 GB. Below 2 TB
		 * the chosen max is always above the input; the initial vai, built from 0, uses the 10 MB
		 * scale.
		 */
		public VerticalAxisInfo(long max) {
			if (max >= TB(1)) {
				this.max = TB(2);
				this.labels = new String[] { "2TB", "1TB" };
				this.inter = new long[] { TB(1.5f), TB(0.5f) };
			} else if (max >= GB(500)) {
				this.max = TB(1);
				this.labels = new String[] { "1TB", "500GB" };
				this.inter = new long[] { GB(750), GB(250) };
			} else if (max >= GB(200)) {
				this.max = GB(500);
				this.labels = new String[] { "500GB", "250GB" };
				this.inter = new long[] { GB(375), GB(125) };
			} else if (max >= GB(100)) {
				this.max = GB(200);
				this.labels = new String[] { "200GB", "100GB" };
				this.inter = new long[] { GB(150), GB(50) };
			} else if (max >= GB(50)) {
				this.max = GB(100);
				this.labels = new String[] { "100GB", "50GB" };
				this.inter = new long[] { GB(75), GB(25) };
			} else if (max >= GB(20)) {
				this.max = GB(50);
				this.labels = new String[] { "50GB", "25GB" };
				this.inter = new long[] { GB(37.5f), GB(12.5f) };
			} else if (max >= GB(10)) {
				this.max = GB(20);
				this.labels = new String[] { "20GB", "10GB" };
				this.inter = new long[] { GB(15), GB(5) };
			} else if (max >= GB(5)) {
				this.max = GB(10);
				this.labels = new String[] { "10GB", "5GB" };
				this.inter = new long[] { GB(7.5f), GB(2.5f) };
			} else if (max >= GB(4)) {
				this.max = GB(5);
				this.labels = new String[] { "5GB", "4GB", "3GB", "2GB", "1GB" };
				this.inter = new long[] { GB(4.5f), GB(3.5f), GB(2.5f), GB(1.5f), GB(0.5f) };
			} else if (max >= GB(3)) {
				this.max = GB(4);
				this.labels = new String[] { "4GB", "3GB", "2GB", "1GB" };
				this.inter = new long[] { GB(3.5f), GB(2.5f), GB(1.5f), GB(0.5f) };
			} else if (max >= GB(2)) {
				this.max = GB(3);
				this.labels = new String[] { "3GB", "2GB", "1GB" };
				this.inter = new long[] { GB(2.5f), GB(1.5f), GB(0.5f) };
			} else if (max >= GB(1)) {
				this.max = GB(2);
				this.labels = new String[] { "2GB", "1GB" };
				this.inter = new long[] { GB(1.5f), GB(0.5f) };
			} else if (max >= MB(500)) {
				this.max = GB(1);
				this.labels = new String[] { "1GB", "500MB" };
				this.inter = new long[] { MB(750), MB(250) };
			} else if (max >= MB(200)) {
				this.max = MB(500);
				this.labels = new String[] { "500MB", "250MB" };
				this.inter = new long[] { MB(375), MB(125) };
			} else if (max >= MB(100)) {
				this.max = MB(200);
				this.labels = new String[] { "200MB", "100MB" };
				this.inter = new long[] { MB(150), MB(50) };
			} else if (max >= MB(50)) {
				this.max = MB(100);
				this.labels = new String[] { "100MB", "50MB" };
				this.inter = new long[] { MB(75), MB(25) };
			} else if (max >= MB(20)) {
				this.max = MB(50);
				this.labels = new String[] { "50MB", "25MB" };
				this.inter = new long[] { MB(37.5f), MB(12.5f) };
			} else if (max >= MB(10)) {
				this.max = MB(20);
				this.labels = new String[] { "20MB", "10MB" };
				this.inter = new long[] { MB(15), MB(5) };
			} else {
				this.max = MB(10);
				this.labels = new String[] { "10MB", "5MB" };
				this.inter = new long[] { MB(7.5f), MB(2.5f) };
			}
		}
	} VerticalAxisInfo vai = new VerticalAxisInfo(0);
}

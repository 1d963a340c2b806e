/*
 * Help overlay that dims the screen except over chosen board cells, marks those cells with a help
 * image, and shows a hint line below the board. The cells depend on the scene, and each one is an
 * index on a grid 8 columns wide, drawn on a board 400dp by 200dp centred on the screen.
 */
package cn.solrelin.game.cvz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

public class HelpView extends View {
	private CVZApp app;
	private Bitmap bmHelp;
	/**
	 * Cell indices: column = index % 8 and row = index / 8, so 11 is column 3, row 1.
	 */
	public ArrayList<Integer> arrData;
	private DisplayMetrics dm;
	private Paint mPaint;
	private String sHelp;
	private Context mContext;
	
	public HelpView(Context context, DisplayMetrics dm) {
		super(context);
		mContext = context;
		app = (CVZApp)context.getApplicationContext();
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(30);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTypeface(Typeface.SERIF);
		
		this.dm = dm;
		bmHelp = BitmapFactory.decodeResource(getResources(), R.drawable.help);

		arrData = new ArrayList<Integer>();
		if (app.iCurScene == 0) {
			sHelp = mContext.getResources().getString(R.string.help0);
			arrData.add(11);
		} else if (app.iCurScene == 1) {
			sHelp = mContext.getResources().getString(R.string.help);
			arrData.add(5);
			arrData.add(11);
			arrData.add(21);
		} else if (app.iCurScene == 2) {
			sHelp = mContext.getResources().getString(R.string.help);
			arrData.add(16);
			arrData.add(21);
		}
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		for (int iData:arrData) {
			int x = iData%8;
			int y = iData/8;
			// Cells are 50dp apart from the board's top-left corner and shifted 5dp up and left.
			// For cell 11 the x offset is (3*50-5) = 145dp past the board's left edge.
			x = (int)(((dm.widthPixels-dm.density*400)/2)+ (x*50-5)*dm.density);
			y = (int)(((dm.heightPixels-dm.density*200)/2)+ (y*50-5)*dm.density);

			// DIFFERENCE removes each highlighted cell from the clip, so the dark fill below skips
			// those cells.
			canvas.clipRect(new Rect(x, y, x+bmHelp.getWidth() ,y+bmHelp.getHeight()), Region.Op.DIFFERENCE);
		}
		canvas.drawColor(Color.argb(127,0,0,0));
		// Restoring the clip means the help bitmaps and text below are drawn everywhere.
		canvas.restore();
		
		for (int iData:arrData) {
			int x = iData%8;
			int y = iData/8;
			x = (int)(((dm.widthPixels-dm.density*400)/2)+ (x*50-5)*dm.density);
			y = (int)(((dm.heightPixels-dm.density*200)/2)+ (y*50-5)*dm.density);
			canvas.drawBitmap(bmHelp, x, y, null);
		}
		
		canvas.drawText(sHelp, dm.widthPixels/2, dm.heightPixels/2 + 100 * dm.density, mPaint);
	}
}

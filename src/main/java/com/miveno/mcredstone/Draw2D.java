/*
 * Draws an oblique three-dimensional box outline for a building whose width, length and height are
 * loaded from SharedPreferences as Gson JSON. The constructor loads the building, keeps each size
 * twice (a working copy and an untouched _c copy) and derives a square drawing area from one third
 * of the display width. onDraw restores the working copies and shrinks them into a fixed scale
 * band. It then draws black axes, coloured height, length and width segments labelled with the
 * unscaled sizes, and grey edges that close the box. Length and height use the full scale, while
 * width runs diagonally down-left at half scale.
 */
package com.miveno.mcredstone;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.Gson;

public class Draw2D extends View {
    Context mContext;
    private Paint mPaint = new Paint();
    private Paint tPaint = new Paint();
    int line_size,txt_size;
    Paint fillPaint = new Paint();
    RectF rect;
    /**
     * Working sizes are rescaled on every draw; the _c fields keep the loaded values so the
     * rescaling never compounds and the labels show the true sizes.
     */
    int work_width,field_width,start_X,start_Y,
            building_w,building_l,building_h,
            building_w_c,building_l_c,building_h_c;
    Building building;
    /**
     * Reads the JSON stored under key building_obj in the preference file of the same name; with
     * nothing stored Gson is given an empty string and yields null, so a building must be saved
     * before this view is built.
     */
    private void get_last(){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("building_obj", Context.MODE_PRIVATE);
        building = new Gson().fromJson(sharedPreferences.getString("building_obj", ""), Building.class);
    }

    public Draw2D(Context context) {
        super(context);
        this.mContext = context;
        line_size = getResources().getInteger(R.integer.line_size);
        txt_size = getResources().getInteger(R.integer.txt_size);
        get_last();
        // getSize is read as width, length and height at indexes 0, 1 and 2.
        Integer[] size = building.getSize();
        building_w=size[0];
        building_w_c=building_w;
        building_l=size[1];
        building_l_c=building_l;
        building_h=size[2];
        building_h_c=building_h;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size_disp = new Point();
        display.getSize(size_disp);
        // Example: a display 1080 pixels wide gives field_width 360 and work_width 288.
        field_width=size_disp.x/3;
        work_width=field_width*8/10;
        System.out.println("Work_Width "+work_width);
        // Continuing the example, start_X is 288/3+10 = 106 and start_Y is 288-96 = 192; start_Y
        // is the origin's y and also the pixel budget the scale is split over.
        start_X=work_width/3+10;
        start_Y=(work_width-work_width/3);
        System.out.println("StartX " + start_X);
        System.out.println("StartY " + start_Y);
        rect = new RectF(-20, -20, work_width, work_width);
    }

    @Override

    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        mPaint.setColor(getResources().getColor(R.color.bg_main));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.colorPrimary));

        float scale;
        float scale_x;
        // Restoring from the copies is needed because the branches below divide the working sizes
        // in place, and onDraw can run many times.
        building_h=building_h_c;
        building_l=building_l_c;
        building_w=building_w_c;
        // Every size up to 25 uses scale start_Y/25 (7.68 pixels per unit when start_Y is 192),
        // and up to 50 uses start_Y/50; the larger bands keep start_Y/50 and integer-divide the
        // sizes by 2 to 6 instead, so 120 in the 150 band becomes 40. Above 300 the divisor stays
        // 6. scale_x is always half of scale, for the diagonal width axis.
        if (building_h<=25 && building_l<=25 && building_w<=25){
            scale = start_Y/25f;
            scale_x=scale/2;
        }
        else if (building_h<=50 && building_l<=50 && building_w<=50){
            scale = start_Y/50f;
            scale_x=scale/2;
        }
        else if (building_h<=100 && building_l<=100 && building_w<=100){
            scale = start_Y/50f;
            building_h=building_h/2;
            building_l=building_l/2;
            building_w=building_w/2;
            scale_x=scale/2;
        }
        else if (building_h<=150 && building_l<=150 && building_w<=150){
            scale = start_Y/50f;
            scale_x=scale/2;
            building_h=building_h/3;
            building_l=building_l/3;
            building_w=building_w/3;
        }
        else if (building_h<=200 && building_l<=200 && building_w<=200){
            scale = start_Y/50f;
            scale_x=scale/2;
            building_h=building_h/4;
            building_l=building_l/4;
            building_w=building_w/4;
        }
        else if (building_h<=250 && building_l<=250 && building_w<=250){
            scale = start_Y/50f;
            scale_x=scale/2;
            building_h=building_h/5;
            building_l=building_l/5;
            building_w=building_w/5;
        }
        else if (building_h<=300 && building_l<=300 && building_w<=300){
            scale = start_Y/50f;
            scale_x=scale/2;
            building_h=building_h/6;
            building_l=building_l/6;
            building_w=building_w/6;
        }
        else {
            scale = start_Y/50f;
            scale_x=scale/2;
            building_h=building_h/6;
            building_l=building_l/6;
            building_w=building_w/6;
        }
        //h black
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(line_size);//ширина прорисовки
        // The black axes run five scale units past the box so their tips show beyond the coloured
        // segments drawn over them next.
        canvas.drawLine(start_X, start_Y, start_X, start_Y - (building_h*scale+scale*5), mPaint);

        //l
        canvas.drawLine(start_X, start_Y, start_X + (building_l*scale)+scale*5, start_Y, mPaint);

        //w
        canvas.drawLine(start_X, start_Y, start_X - (building_w*scale_x+scale_x*5), start_Y + building_w*scale_x+scale_x*5, mPaint);

        //h green
        mPaint.setColor(Color.GREEN);
        mPaint.setStrokeWidth(line_size);//ширина прорисовки
        canvas.drawLine(start_X, start_Y, start_X, start_Y - building_h*scale, mPaint);
        //Building height text
        String t_h;
        // Labels print the loaded sizes, not the shrunk ones.
        t_h=Integer.toString(building_h_c);

        tPaint.setTextSize(txt_size);
        float[] widths_h = new float[t_h.length()];
        tPaint.getTextWidths(t_h,widths_h);

        tPaint.setStyle(Paint.Style.STROKE);
        tPaint.setColor(Color.GREEN);
        float hy=tPaint.getTextSize();
        float qrStart_y = start_Y;
        float h_top_y = qrStart_y - building_h*scale;
        // Places the height label at the midpoint of the height segment, shifted down a quarter of
        // the text size so the digits sit about centred on it, and to the right of the back right
        // edge.
        float t_y =   qrStart_y- (qrStart_y-h_top_y  ) / 2 + hy / 4;
        float x_tx=start_X+building_l*scale+txt_size/4;
        canvas.drawText(t_h, x_tx, t_y, tPaint);

        //l red
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(line_size);//ширина прорисовки
        canvas.drawLine(start_X, start_Y, start_X + building_l*scale, start_Y, mPaint);

        //Building lenght text
        String t_l;
        t_l=Integer.toString(building_l_c);
        tPaint.setTextSize(txt_size);

        float width_l = tPaint.measureText(t_l);
        float[] widths_h_paint = new float[t_l.length()];
        tPaint.getTextWidths(t_l,widths_h_paint);

        tPaint.setStyle(Paint.Style.STROKE);
        tPaint.setColor(Color.RED);

        float qrStartY_x = start_X;
        float h_top_x = qrStartY_x - building_w*scale_x;
        float qrStart_x = start_X + building_l*scale-building_w*scale_x;
        // Centres the length label horizontally on the front floor edge, which runs from start_X
        // minus the width offset to that point plus the scaled length, by subtracting half the
        // measured text width; the label is drawn one text size below that edge.
        float t_x_l =   h_top_x- (h_top_x-qrStart_x  ) / 2 - width_l / 2;
        canvas.drawText(t_l, t_x_l, start_Y+building_w*scale_x+(txt_size), tPaint);

        //w blue
        mPaint.setColor(Color.BLUE);
        mPaint.setStrokeWidth(line_size);//ширина прорисовки
        // Equal x and y offsets make the width axis a 45-degree diagonal down and to the left.
        canvas.drawLine(start_X, start_Y, start_X - building_w*scale_x, start_Y+building_w*scale_x, mPaint);

        //Building width text
        String t_w;
        t_w=Integer.toString(building_w_c);
        tPaint.setTextSize(txt_size);

        tPaint.measureText(t_w);
        float[] widths_w = new float[t_w.length()];
        tPaint.getTextWidths(t_w,widths_w);
        tPaint.setStyle(Paint.Style.STROKE);
        tPaint.setColor(Color.BLUE);
        float wy=tPaint.getTextSize();
        float w_end_x = start_X-(building_w*scale_x);
        float tw_y = start_Y+building_w*scale_x/2+wy/2;
        // Reduces to the midpoint of the right bottom diagonal edge plus half a text size, so the
        // width label sits just right of that edge at half its height.
        float tw_x = w_end_x+building_w*scale_x/2+building_l*scale+txt_size/2;
        canvas.drawText(t_w, tw_x, tw_y, tPaint);

        // Borders

        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(line_size);//ширина стен
        // The grey edges change mPaint's style, joins, caps, corner effect and anti-aliasing;
        // these stay set on the shared paint for later draws.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND); //делаем углы закругленными
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setPathEffect(new CornerPathEffect(10f));
        mPaint.setAntiAlias(true);


        //Back side left
        canvas.drawLine(start_X - building_w*scale_x, start_Y+ building_w*scale_x, start_X - building_w*scale_x, start_Y - building_h*scale+building_w*scale_x, mPaint);

        //Back side right
        canvas.drawLine(start_X+ building_l*scale, start_Y, start_X+ building_l*scale, start_Y - building_h*scale, mPaint);
        //Front side right
        canvas.drawLine(start_X + building_l*scale-building_w*scale_x, start_Y+building_w*scale_x, start_X + building_l*scale-building_w*scale_x, start_Y - building_h*scale+building_w*scale_x, mPaint);

        //Ceiling wide
        canvas.drawLine(start_X , start_Y - building_h*scale, start_X+ building_l*scale, start_Y  - building_h*scale, mPaint);

        //Ceiling length
        canvas.drawLine(start_X - building_w*scale_x, start_Y - building_h*scale+building_w*scale_x, start_X + building_l*scale-building_w*scale_x, start_Y  - building_h*scale+building_w*scale_x, mPaint);

        //Floor length
        canvas.drawLine(start_X - building_w*scale_x, start_Y+building_w*scale_x, start_X + building_l*scale-building_w*scale_x, start_Y+building_w*scale_x, mPaint);

        // corner
        canvas.drawLine(start_X,  start_Y  - building_h*scale, start_X - building_w*scale_x, start_Y+building_w*scale_x - building_h*scale, mPaint);
        //right top corner
        canvas.drawLine(start_X+ building_l*scale, start_Y  - building_h*scale, start_X - building_w*scale_x+ building_l*scale, start_Y+building_w*scale_x - building_h*scale, mPaint);
        //right bottom corner

        canvas.drawLine(start_X+ building_l*scale, start_Y, start_X - building_w*scale_x+ building_l*scale, start_Y+building_w*scale_x, mPaint);

    }

}

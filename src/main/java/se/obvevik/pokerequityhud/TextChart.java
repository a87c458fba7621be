/*
 * A text view whose text size follows its width: the size is the smaller of 15% of the width and
 * width ÷ textWidth × 1.35, and the wanted height is three times that size.
 */
package se.obvevik.pokerequityhud;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class TextChart extends AppCompatTextView {



    public TextChart(Context context) {
        super(context);
    }

    public TextChart(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public TextChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Divisor in the width-based size; a larger value gives smaller text.
     */
    protected int textWidth = 24;

    /**
     * Width always takes the spec size; height follows the height mode, then text size becomes a
     * third of the final height. Example: width 480 gives min(72, 27) = 27 and a wanted height of
     * 81; an EXACTLY height of 60 instead gives 20 px text.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = widthSize;
        float sizeW0 = widthSize*0.15f;
        float sizeW1 = (float) widthSize/textWidth*1.35f;
        float size = Math.min(sizeW0, sizeW1);

        int desiredHeight = (int)(size*3);

        int height;

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 3f);

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

}

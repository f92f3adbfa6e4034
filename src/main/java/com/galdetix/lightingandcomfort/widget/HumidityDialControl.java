/*
 * A dial that draws the thermostat's current humidity as a rounded number with a percent sign,
 * plus a header naming the humidifier mode, and swaps the dial's background image to match that
 * mode. The three state images arrive through setters after construction; each setter stores its
 * bitmap and applies it at once if the thermostat is already in the matching mode. The humidify
 * and dehumidify states fall back to the off image until their own bitmap is supplied.
 * onScaledDraw recomputes all text and positions on every draw, then paints the number, the header
 * and the suffix in that order.
 */
package com.galdetix.lightingandcomfort.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.galdetix.director.device.Thermostat;
import com.galdetix.lightingandcomfort.R;

public class HumidityDialControl extends DialControl
{
    private static final String TAG = "HumidityDialControl";

    /**
     * Sizes and margins are read once from resources in the constructor; only the positions below
     * change per draw.
     */
    private final float mHeaderTextSize;
    private final float mHumidityTopMargin;
    private final float mHumidityRightMargin;
    private final float mHumidityTextSize;

    private final String mHeaderHumidifyText;
    private final String mHeaderDehumidifyText;
    private final String mHeaderHumidityText;
    private final String mSuffixText;
    private final int mHeaderTextColor;
    private final int mDefaultTextColor;
    private final float mSuffixTextSize;

    /**
     * Anchor points for center-aligned text, written by onScaledDraw and read by the draw helpers,
     * so the helpers depend on that layout step running first.
     */
    private float mHeaderTextX;
    private float mHeaderTextY;
    private float mSuffixTextX;
    private float mSuffixTextY;
    private float mHumidityTextX;
    private float mHumidityTextY;
    private String mHumidityText;
    private Bitmap mOffStateImage;
    private Bitmap mDehumidifyStateImage;
    private Bitmap mHumidifyStateImage;

    public HumidityDialControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Resources resources = getResources();

        mHeaderTextSize = resources.getDimension(R.dimen.lac_dial_summary_current_text_size);
        mHumidityTopMargin = resources.getDimension(R.dimen.lac_dial_summary_temperature_top_margin);
        mHumidityRightMargin = resources.getDimension(R.dimen.lac_dial_humidity_right_margin);
        mHumidityTextSize = resources.getDimension(R.dimen.lac_dial_summary_temperature_text_size);

        mDefaultTextColor = resources.getColor(R.color.common_generic_text_color_default);
        mHeaderTextColor = resources.getColor(R.color.lac_dim_text_color);

        mHeaderHumidityText = resources.getString(R.string.lac_thermostat_humidity_uppercase);
        mHeaderHumidifyText = resources.getString(R.string.lac_thermostat_humidify_uppercase);
        mHeaderDehumidifyText = resources.getString(R.string.lac_thermostat_dehumidify_uppercase);
        mSuffixText = "%";



        mSuffixTextSize = resources.getDimension(R.dimen.lac_dial_humidify_suffix_text_size);

        // No state image has been supplied yet at this point; the real off image is applied later
        // through setDialOffStateImage.
        setCurrentStateImage(mOffStateImage);
    }

    public void setDialOffStateImage(Bitmap offImage)
    {
        mOffStateImage = offImage;

        // Any state other than the two active ones counts as off, so the off image is applied
        // right away.
        int mode = getThermostat().getHumidifierState();

        // 1 = dehumidify, 2 = humidify
        if (mode != 2 &&
                mode != 1)
            setOffState();
    }

    public void setDialHumidifyStateImage(Bitmap humidifyStateImage)
    {
        mHumidifyStateImage = humidifyStateImage;
        if (getThermostat().getHumidifierState() == 2)
            setHumidifyState();
    }

    public void setDialDehumidifyStateImage(Bitmap dehumidifyStateImage)
    {
        mDehumidifyStateImage = dehumidifyStateImage;
        if (getThermostat().getHumidifierState() == 1)
            setDehumidifyState();
    }

    private void drawHeaderTextText(Canvas canvas)
    {
        String headerText;
        Paint paint = new Paint();
        // Pick the header text based on the humidifier state
        int mode = getThermostat().getHumidifierState();
        // Header wording follows the humidifier state; any state that is neither dehumidify nor
        // humidify shows the plain humidity label.
        switch (mode)
        {
            case Thermostat.humidifierState_DEHUMIDIFY:
                headerText = mHeaderDehumidifyText;
                break;
            case Thermostat.humidifierState_HUMIDIFY:
                headerText = mHeaderHumidifyText;
                break;
            default:
                headerText = mHeaderHumidityText;
                break;
        }

        paint.setColor(mHeaderTextColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(mHeaderTextSize);

        canvas.drawText(headerText, mHeaderTextX, mHeaderTextY, paint);
    }

    private void drawHumidityText(Canvas canvas)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mDefaultTextColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(mHumidityTextSize);

        canvas.drawText(mHumidityText, mHumidityTextX, mHumidityTextY, paint);
    }

    private void drawUnitText(Canvas canvas)
    {
        // The percent sign is skipped while disconnected, leaving only the dash placeholder on the
        // dial.
        if (getThermostat().getIsConnected())
        {
            Paint paint = new Paint();
            paint.setColor(mDefaultTextColor);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(mSuffixTextSize);
            canvas.drawText(mSuffixText, mSuffixTextX, mSuffixTextY, paint);
        }
    }



    protected void onScaledDraw(Canvas canvas, float width, float height, float scaleWidth, float scaleHeight)
    {
        Thermostat thermostat = getThermostat();

        float centerX = width / 2.0f;
        // Update all the strings first before figuring out the layout.
        if (thermostat.getIsConnected())
        {
            // The reading is rounded to a whole number, so 45.6 shows as 46.
            mHumidityText = Long.toString(Math.round(thermostat.getCurrentHumidity()));
        }
        else
        {
            mHumidityText = "- -";
        }

        // Measured after the text is chosen, so the suffix position follows the width of the
        // digits actually drawn.
        Rect humidityTextBounds = getTextBounds(mHumidityTextSize, mHumidityText);
        float baseLineY = getGenericTextHeight(mHumidityTextSize);
        float humidityTextWidth = getTextBoundsWidth(humidityTextBounds);

        // Humidity text is centered horizontally and vertically.
        mHumidityTextX = centerX;
        // The baseline sits half a text height below the vertical center: with height 200 and text
        // height 40 it is at 120, and the digits span roughly 80 to 120.
        mHumidityTextY = (baseLineY + height) / 2.0f;

        // Header text sits above the humidity text, separated by the top margin.
        mHeaderTextX = centerX;
        // Continuing the example with a top margin of 10, the header baseline is 120 - 40 - 10 =
        // 70.
        mHeaderTextY = mHumidityTextY - baseLineY - mHumidityTopMargin;

        Rect suffixTextBounds = getTextBounds(mSuffixTextSize, mSuffixText);
        float suffixTextHeight = getTextBoundsHeight(suffixTextBounds);
        float suffixTextWidth = getTextBoundsWidth(suffixTextBounds);
        // The suffix is center-aligned, so adding half its width puts its left edge at the
        // number's right edge before the margin gap; center 100, number width 60, suffix width 20
        // and margin 4 give 100 + 30 + 10 + 4 = 144.
        mSuffixTextX = ((centerX + humidityTextWidth / 2) + (suffixTextWidth / 2)) + mHumidityRightMargin;
        // The top of the number plus the suffix's own height places the suffix baseline so its top
        // lines up with the top of the digits.
        mSuffixTextY = mHumidityTextY - baseLineY + suffixTextHeight;

        drawHumidityText(canvas);
        drawHeaderTextText(canvas);
        drawUnitText(canvas);
    }

    public void setHumidifyState()
    {
        // Here and in setDehumidifyState, a missing mode bitmap falls back to the off image.
        setCurrentStateImage(mHumidifyStateImage == null ? mOffStateImage : mHumidifyStateImage);
    }

    public void setDehumidifyState()
    {
        setCurrentStateImage(mDehumidifyStateImage == null ? mOffStateImage : mDehumidifyStateImage);
    }

    public void setOffState()
    {
        setCurrentStateImage(mOffStateImage);
    }
}

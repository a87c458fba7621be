/*
 * Formats chart values with more decimal places as the value gets smaller, adding a percent sign
 * to plain formatted values and to pie labels only when the attached chart shows percentages.
 */
package se.obvevik.pokerequityhud;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

public class VariablePercentFormatter extends ValueFormatter {

    public DecimalFormat aFormat = new DecimalFormat("###,###,###");
    public DecimalFormat bFormat = new DecimalFormat("###,###,###.#");
    public DecimalFormat cFormat = new DecimalFormat("###,###,###.##");
    public DecimalFormat dFormat = new DecimalFormat("###,###,###.###");
    public DecimalFormat eFormat = new DecimalFormat("###,###,###.####");
    public DecimalFormat fFormat = new DecimalFormat("###,###,###.#####");
    public DecimalFormat gFormat = new DecimalFormat("###,###,###.######");

    /**
     * Strict thresholds: above 10 gets no decimals and each tenfold smaller band adds one, down to
     * six decimals for 0.0001 and below, which includes zero and negatives. Example: 12.7 prints
     * as 13 and 3.14159 as 3.1, with thousands grouped by the locale separator.
     */
    DecimalFormat getFormat(float v){
        if(v > 10.0f)return aFormat;
        if(v > 1.0f)return bFormat;
        if(v > .1f)return cFormat;
        if(v > .01f)return dFormat;
        if(v > .001f)return eFormat;
        if(v > .0001f)return fFormat;
        return gFormat;
    }

    /**
     * The attached chart lets getPieLabel check whether percent values are enabled.
     */
    public VariablePercentFormatter(PieChart pieChart) {
        this();
        this.pieChart = pieChart;
    }

    public VariablePercentFormatter() {
    }

    @Override
    public String getFormattedValue(float value) {
        DecimalFormat format = getFormat(value);
        return format.format(value) + "%";
    }

    @Override
    public  String getPieLabel(float value, PieEntry pieEntry) {
        if (pieChart != null && pieChart.isUsePercentValuesEnabled()) {
            return getFormattedValue(value);
        } else {
            DecimalFormat format = getFormat(value);
            return format.format(value);
        }
    }

    private PieChart pieChart;
}

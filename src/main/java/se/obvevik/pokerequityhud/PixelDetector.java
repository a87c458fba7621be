/*
 * Keeps two per-pixel layers, a card layer and a background layer, shaped like a base image
 * allocation, and runs two RenderScript scripts over them. updateLayers uploads up to MAX_CARDS
 * recognized card rectangles and their suits to the detector script. It then launches the
 * detector's layer-update kernel over a screen rectangle, with a weight derived from that
 * rectangle's size. checkArea runs the image matcher reduction over a rectangle of the base image
 * and both layers and wraps its four counts in a MatchingData. The layers and card buffers are
 * bound once in the constructor and reused by every later call.
 */
package se.obvevik.pokerequityhud;

import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.Type;

import java.util.Calendar;
import java.util.List;

import se.obvevik.pokerequityhud.poker.Card;

public class PixelDetector {
    private RenderScript rs;
    ScriptC_pixeldetector rsDetector;
    ScriptC_imagematcher imagematcher;
    private Allocation cardLayer;
    private Allocation backgroundLayer;
    private Allocation baseAllocation;
    /**
     * Caps how many recognitions one updateLayers call uploads; cardAreaData holds four ints per
     * card and cardSuiteData one.
     */
    private static int MAX_CARDS = 20;
    private Allocation cardAreas;
    /**
     * Packed as left, top, right, bottom per card, so card k starts at index 4k.
     */
    int[] cardAreaData = new int[MAX_CARDS * 4];
    private Allocation cardSuites;
    int[] cardSuiteData = new int[MAX_CARDS];
    public static int PER_PIXEL_USABLE_ALPHA_LIMIT = 10;

    /**
     * Holds the four counts from one checkArea reduction.
     */
    public class MatchingData {
        int backgroundMatch;
        int backgroundTotal;
        boolean backgroundMatchingUsable;
        int cardMatch;
        int cardTotal;
        boolean cardMatchingUsable;

        @Override
        public String toString() {
            return "Background " + backgroundMatch + "/" + backgroundTotal +
                    " Card " + cardMatch + "/" + cardTotal;
        }
        /**
         * Unpacks the reduction result by position: totals first (background, then card), then
         * matches in the same order; get() is what reads the result back from the script.
         */
        MatchingData(ScriptC_imagematcher.resultArray4_int resultArray) {
            int[] result = resultArray.get();
            backgroundTotal = result[0];
            cardTotal = result[1];
            backgroundMatch = result[2];
            cardMatch = result[3];
        }

        MatchingData() {}
    }

    public PixelDetector(RenderScript rs, Allocation baseAllocation) {
        this.rs = rs;
        this.baseAllocation = baseAllocation;

        // Both layers take the base allocation's Type, so they share its dimensions and element
        // and one launch extent addresses the same pixels in all three.
        this.cardLayer = Allocation.createTyped(rs, this.baseAllocation.getType(), Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        this.backgroundLayer = Allocation.createTyped(rs, this.baseAllocation.getType(), Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        rsDetector = new ScriptC_pixeldetector(rs);
        // The layers are bound as script globals before the kernel launch below, which runs across
        // the whole base allocation.
        rsDetector.set_backgroundLayer(backgroundLayer);
        rsDetector.set_cardLayer(cardLayer);
        rsDetector.forEach_initializeToZero(this.baseAllocation);

        // t sizes the suit buffer at one U32 per card, while cardAreas gets four per card.
        Type t = Type.createX(rs, Element.U32(rs), MAX_CARDS);
        cardAreas = Allocation.createTyped(rs, Type.createX(rs, Element.U32(rs), MAX_CARDS * 4),
                Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        // Bound once here, so updateLayers only has to copy new data into these allocations.
        rsDetector.bind_cards(cardAreas);

        cardSuites = Allocation.createTyped(rs, t, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        rsDetector.bind_suites(cardSuites);

        imagematcher = new ScriptC_imagematcher(rs);
    }

    public MatchingData checkArea(Rect area) {
        long skipStart = Calendar.getInstance().getTimeInMillis();
        // detect raw pixels
        Script.LaunchOptions extent = new Script.LaunchOptions();
        // LaunchOptions treats the end as exclusive, like Rect's right and bottom, so exactly the
        // pixels inside area are reduced.
        extent.setX(area.left, area.right);
        extent.setY(area.top, area.bottom);
        ScriptC_imagematcher.resultArray4_int resultArray =
            imagematcher.reduce_matching(baseAllocation, cardLayer, backgroundLayer, extent);
        long skipEnd=Calendar.getInstance().getTimeInMillis();
        return new MatchingData(resultArray);
    }

    /**
     * Uploads the cards first, then runs the layer update; recognitions past MAX_CARDS are
     * dropped.
     */
    public void updateLayers(Rect area, List<Recognition> recognitions) {
        long skipStart = Calendar.getInstance().getTimeInMillis();
        int nextIndx = 0;
        int size = recognitions.size();
        if (size > 0) {
            for (Recognition r : recognitions) {
                Card card = r.toCard();
                // nextIndx / 4 is the current card number, read before the four area writes
                // advance nextIndx.
                cardSuiteData[nextIndx / 4] = card.suite;
                Rect loc = r.getLocation();
                cardAreaData[nextIndx++] = loc.left;
                cardAreaData[nextIndx++] = loc.top;
                cardAreaData[nextIndx++] = loc.right;
                cardAreaData[nextIndx++] = loc.bottom;
                // Stops once all MAX_CARDS slots are filled and clamps size, so the suit copy and
                // nrCards never exceed the buffers.
                if (nextIndx == cardAreaData.length) {
                    size = MAX_CARDS;
                    break;
                }
            }
            // Only the filled prefix is copied; with an empty list both copies are skipped and
            // nrCards is set to 0.
            cardAreas.copy1DRangeFrom(0, nextIndx, cardAreaData);
            cardSuites.copy1DRangeFrom(0, size, cardSuiteData);
        }

        rsDetector.set_nrCards(size);
        // detect raw pixels
        Script.LaunchOptions extent = new Script.LaunchOptions();
        extent.setX(area.left, area.right);
        extent.setY(area.top, area.bottom);
        int dist = Math.max(area.width(), area.height());
        // The larger side sets the weight: a 300 by 200 area gives dist 300 and alpha 6000/300 + 1
        // = 21, and any side above 6000 gives 1; an area with both sides zero would divide by
        // zero.
        short alpha = (short)(6000 / dist + 1);
        rsDetector.set_alpha(alpha);
        // Reads the base image and writes both layers, limited to area.
        rsDetector.forEach_updateLayers(baseAllocation, backgroundLayer, cardLayer, extent);
        long skipEnd=Calendar.getInstance().getTimeInMillis();
    }
}

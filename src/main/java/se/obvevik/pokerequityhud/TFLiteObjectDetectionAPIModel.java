/*
 * Detects playing cards inside a rectangle of a larger bitmap with a quantized TensorFlow Lite
 * box-and-class model. create sets the asset manager and runs loadModel, which memory-maps the
 * configured model and copies its dequantization constants and anchor count; only then are the
 * buffers sized from that count. recognize crops and scales the region, doInference packs RGB
 * bytes and runs the interpreter, and BoxesAndClasses turns the raw output bytes into floats.
 * Anchors that are not mostly background are decoded, mapped back to frame pixels and named from
 * their best suit and rank scores when the combined metric passes the confidence limit.
 */
package se.obvevik.pokerequityhud;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.Type;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.tensorflow.lite.Interpreter;

public class TFLiteObjectDetectionAPIModel {

    public Bitmap scaledBitmap;
    public Bitmap scaledBitmap2;
    public Bitmap scaledBitmap3;
    /**
     * Score index of the lowest rank considered; "6plus" games raise it to 5, so lower ranks are
     * never picked or counted.
     */
    public int RANK_OFFSET = 1;
    /**
     * Score index of rank 2; subtracting it turns a score index into a RANK_LETTERS position, e.g.
     * score index 13 becomes 12, which is 'A'.
     */
    public int ALL_RANK_OFFSET = 1;
    /**
     * Count of allowed ranks, 13 − RANK_OFFSET + 1, used as the divisor of the mean rank score.
     */
    public int NR_RANKS = 13;
    /**
     * Score vector layout: index 0 is background, 1–13 are ranks and 14–17 the four suits, giving
     * NUM_CLASSES + 1 = 18 entries.
     */
    private static final int SUITE_OFFSET = 14;

    /**
     * Anchors whose background score reaches this value are skipped before any position decoding.
     */
    private static final float BACKGROUND_LIMIT = 0.8f;


    private static final int NUM_DETECTIONS = 10;
    /**
     * A detection is kept only when the metric from getNewTestScoreMetric is above this.
     */
    private static final float MINIMUM_CONFIDENCE = 0.7f;

    private static final int NUM_THREADS = 4;

    /**
     * Replaced by loadModel with the anchor count of the configured anchors; it is static, so a
     * reload on any instance changes it for every instance.
     */
    private static int NUM_ANCHORS = 1917;
    private static int NUM_CLASSES = 17;

    private static final boolean MAINTAIN_ASPECT = false;

    /**
     * Dequantization: real value = (unsigned byte − mean) × quantization; loadModel overwrites all
     * four constants from the model config.
     */
    private float boxEncodingsMean = 112f;
    private float boxEncodingsQuantization = 0.16457732f;
    private float classPredictionsMean = 0f;
    private float classPredictionsQuantization = 0.00390625f;

    private int BACKGROUND_SCORE_POSITION = 0;

    private static final int TF_OD_API_INPUT_SIZE = 300;
    private int inputSize;

    private Vector<String> labels = new Vector<String>();
    /**
     * Receives the ARGB pixels of one inputSize × inputSize bitmap.
     */
    private int[] intValues;

    /**
     * Direct buffer of inputSize² × 3 bytes, 270,000 for 300, one byte per RGB channel.
     */
    private ByteBuffer imgData;

    private Interpreter tfLite;

    private MultiBoxTracker tracker;

    private byte[][][] rawBoxEncodings;
    private byte[][][] rawClassPredictions;
    private Anchors anchors = null;
    AssetManager assetManager = null;

    private RenderScript rs;

    private TFLiteObjectDetectionAPIModel() {
    }

    /** Memory-map the model file in Assets. */
    private static MappedByteBuffer loadModelFile(AssetManager assets, String modelPath)
            throws IOException {
        AssetFileDescriptor fileDescriptor = assets.openFd(modelPath);
        FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
        FileChannel fileChannel = inputStream.getChannel();
        long startOffset = fileDescriptor.getStartOffset();
        long declaredLength = fileDescriptor.getDeclaredLength();
        MappedByteBuffer model = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        // The mapping stays valid after the stream and the descriptor are closed.
        inputStream.close();
        fileDescriptor.close();
        return model;
    }

    /**
     * assetManager must already be set, since the model is read through it; any failure comes back
     * wrapped in a RuntimeException.
     */
    public void loadModel(ModelConfig modelConfig){
        try {
            // A reload releases the previous interpreter's native memory and threads.
            if (tfLite != null) tfLite.close();
            tfLite = new Interpreter(loadModelFile(assetManager, modelConfig.modelName));
            boxEncodingsMean = modelConfig.boxEncodingsMean;
            boxEncodingsQuantization = modelConfig.boxEncodingsQuantization;
            classPredictionsMean = modelConfig.classPredictionsMean;
            classPredictionsQuantization = modelConfig.classPredictionsQuantization;
            // Arrays sized later from NUM_ANCHORS, in create and in every doInference call, follow
            // this new count.
            NUM_ANCHORS = modelConfig.anchors.nrAnchors();
            anchors = modelConfig.anchors;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Initializes a native TensorFlow session for classifying images.
     */
    public static TFLiteObjectDetectionAPIModel create(AssetManager assetManager, RenderScript rs)
            throws IOException {

        final TFLiteObjectDetectionAPIModel d = new TFLiteObjectDetectionAPIModel();

        d.inputSize = TF_OD_API_INPUT_SIZE;
        d.assetManager = assetManager;
        // Loading comes first because it sets NUM_ANCHORS, which sizes the output arrays below.
        d.loadModel(Settings.getInstance().getModelConfig());
        d.imgData =
                ByteBuffer.allocateDirect(1 * d.inputSize * d.inputSize * 3 * 1);
        d.imgData.order(ByteOrder.nativeOrder());
        d.intValues = new int[d.inputSize * d.inputSize];

        d.tfLite.setNumThreads(NUM_THREADS);
        d.rawBoxEncodings = new byte[1][NUM_ANCHORS][4];
        d.rawClassPredictions = new byte[1][NUM_ANCHORS][NUM_CLASSES + 1];

        d.rs = rs;
        d.scaledBitmap = Bitmap.createBitmap(d.inputSize, d.inputSize, Bitmap.Config.ARGB_8888);

        String game = Settings.getInstance().game;
        // "6plus" sets RANK_OFFSET 5 and NR_RANKS 9, six through ace; any other game keeps 1 and
        // 13.
        if (game.equals("6plus")) {
            d.RANK_OFFSET = 5;
            d.NR_RANKS = 13 - d.RANK_OFFSET + 1;
        } else {
            d.RANK_OFFSET = 1;
            d.NR_RANKS = 13 - d.RANK_OFFSET + 1;

        }

        return d;
    }

    public AssetManager getAssetManager(){
        return assetManager;
    }

    /**
     * Reuses the old instance's AssetManager and RenderScript and reloads the current model
     * config. Rank offsets follow the current game, as in the other create.
     */
    public static TFLiteObjectDetectionAPIModel create(TFLiteObjectDetectionAPIModel old) throws IOException {

        final TFLiteObjectDetectionAPIModel d = new TFLiteObjectDetectionAPIModel();

        d.inputSize = TF_OD_API_INPUT_SIZE;
        d.assetManager = old.getAssetManager();

        d.loadModel(Settings.getInstance().getModelConfig());
        d.imgData =
                ByteBuffer.allocateDirect(1 * d.inputSize * d.inputSize * 3 * 1);
        d.imgData.order(ByteOrder.nativeOrder());
        d.intValues = new int[d.inputSize * d.inputSize];

        d.tfLite.setNumThreads(NUM_THREADS);
        d.rawBoxEncodings = new byte[1][NUM_ANCHORS][4];
        d.rawClassPredictions = new byte[1][NUM_ANCHORS][NUM_CLASSES + 1];

        d.rs = old.rs;
        d.scaledBitmap = Bitmap.createBitmap(d.inputSize, d.inputSize, Bitmap.Config.ARGB_8888);
        // A new instance starts with RANK_OFFSET 1, so only the "6plus" case needs setting before
        // NR_RANKS is derived.
        if (Settings.getInstance().game.equals("6plus")) d.RANK_OFFSET = 5;
        d.NR_RANKS = 13 - d.RANK_OFFSET + 1;

        return d;
    }

    /**
     * Dequantized outputs of one inference. With the default constants a box byte of 200 gives
     * (200 − 112) × 0.16457732 ≈ 14.48 and a class byte of 128 gives 0.5; the & 0xff reads each
     * signed byte as 0–255.
     */
    private class BoxesAndClasses {
        public float[][] boxes;
        public float[][] classes;
        public BoxesAndClasses(byte[][] rawBoxEncodings, byte[][] rawClassPredictions) {
            boxes = new float[NUM_ANCHORS][4];
            classes = new float[NUM_ANCHORS][NUM_CLASSES + 1];
            for (int i = 0; i < NUM_ANCHORS; i++) {
                for (int j = 0; j < 4; j++) {
                    boxes[i][j] = ((rawBoxEncodings[i][j] & 0xff) - boxEncodingsMean)
                            * boxEncodingsQuantization;
                }
                for (int j = 0; j < NUM_CLASSES + 1; j++) {
                    classes[i][j] = ((rawClassPredictions[i][j] & 0xff) - classPredictionsMean)
                            * classPredictionsQuantization;
                }
            }

        }
    }

    /**
     * getPixels uses the bitmap width as stride and rows are read as i × inputSize + j, so the
     * bitmap must be exactly inputSize × inputSize; recognize passes such a bitmap.
     */
    private BoxesAndClasses doInference(Bitmap bitmap) {
        // Pack the pixels as RGB bytes for the quantized model.
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Rewinding makes each call overwrite the buffer from the start; otherwise the next call's
        // puts would run past its capacity.
        imgData.rewind();
        for (int i = 0; i < inputSize; ++i) {
            for (int j = 0; j < inputSize; ++j) {
                int pixelValue = intValues[i * inputSize + j];
                // Red, green and blue are taken from the ARGB int and alpha is dropped.
                imgData.put((byte) ((pixelValue >> 16) & 0xFF));
                imgData.put((byte) ((pixelValue >> 8) & 0xFF));
                imgData.put((byte) (pixelValue & 0xFF));
            }
        }

        // Fresh output arrays on each call, sized from the current NUM_ANCHORS, so a reloaded
        // model with another anchor count still matches.
        rawBoxEncodings = new byte[1][NUM_ANCHORS][4];
        rawClassPredictions = new byte[1][NUM_ANCHORS][NUM_CLASSES + 1];

        Object[] inputArray = {imgData};
        Map<Integer, Object> outputMap = new HashMap<>();
        // Output 0 fills [1][anchors][4] box encodings and output 1 fills [1][anchors][18] class
        // scores.
        outputMap.put(0, rawBoxEncodings);
        outputMap.put(1, rawClassPredictions);


        // Run inference
        tfLite.runForMultipleInputsOutputs(inputArray, outputMap);



        return new BoxesAndClasses(rawBoxEncodings[0], rawClassPredictions[0]);

    }

    /**
     * Blurs src with a radius tied to the shrink ratio, then bicubic-resizes into a newWidth ×
     * newHeight allocation copied to dest. Example: 1200 px wide to 300 gives 4 / π × 2.5 − 1.5 ≈
     * 1.68; equal widths give a negative value, clamped up to 0.0001, and large ratios are capped
     * at 25.
     */
    public static void resizeBitmap3 (RenderScript rs, Bitmap src, Bitmap dest, int newWidth, int newHeight)
    {
        src.getConfig();
        final float roughness = Math.min(25f, Math.max(0.0001f, (float)src.getWidth() / newWidth / (float)Math.PI * 2.5f - 1.5f));
        Allocation input = Allocation.createFromBitmap(rs, src);
        Allocation t = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, input.getElement());
        script.setRadius(roughness);
        script.setInput(input);
        script.forEach(t);
        // The source allocation can go once the blurred copy t exists, since t alone feeds the
        // resizer.
        input.destroy();
        script.destroy();
        Allocation output = Allocation.createTyped(rs, Type.createXY(rs, t.getElement(), newWidth, newHeight));
        ScriptIntrinsicResize resizer = ScriptIntrinsicResize.create(rs);
        resizer.setInput(t);
        resizer.forEach_bicubic(output);
        output.copyTo(dest);
        t.destroy();
        output.destroy();
        resizer.destroy();
    }

    /**
     * The position rectangle must lie inside bitmap, or the crop fails before any inference.
     */
    public List<Recognition> recognize(final Bitmap bitmap, final Rect position) {


        Bitmap bitmapCropped = Bitmap.createBitmap(bitmap, position.left, position.top,
                position.right - position.left, position.bottom - position.top);
        // Shifts earlier model inputs down so the three most recent scaled bitmaps stay reachable.
        scaledBitmap3 = scaledBitmap2;
        scaledBitmap2 = scaledBitmap;



        // Scaling to inputSize on both sides ignores the crop's aspect ratio.
        scaledBitmap = Bitmap.createScaledBitmap(bitmapCropped, inputSize, inputSize, true);

        long time = Calendar.getInstance().getTimeInMillis();
        BoxesAndClasses bc = doInference(scaledBitmap);
        long time2 = Calendar.getInstance().getTimeInMillis();

        time2 = Calendar.getInstance().getTimeInMillis();
        bitmapCropped.recycle();

        time2 = Calendar.getInstance().getTimeInMillis();
        time = Calendar.getInstance().getTimeInMillis();
        ArrayList<PositionScoreMapping> mappings = new ArrayList<>();
        for(int i = 0; i < NUM_ANCHORS; ++i) {
            // Surviving anchors pass their box values to anchors.absolutePosition in the order 1,
            // 0, 3, 2 along with the anchor index.
            if(bc.classes[i][0] < BACKGROUND_LIMIT) {
                // 1 is left
                RectF position2 = anchors.absolutePosition(bc.boxes[i][1], bc.boxes[i][0], bc.boxes[i][3], bc.boxes[i][2], i);
                mappings.add(new PositionScoreMapping(position2, bc.classes[i]));
            }
        }
        time2 = Calendar.getInstance().getTimeInMillis();



        // Decoded positions are scaled by the crop size and shifted by its corner: with left 100
        // and width 400, x 0.5 becomes 100 + 0.5 × 400 = 300 frame pixels.
        Matrix frameToCropTransform = new Matrix();
        frameToCropTransform.postScale(position.width(), position.height());
        frameToCropTransform.postTranslate(position.left, position.top);

        ArrayList<Recognition> recognitions = new ArrayList<Recognition>();

        time = Calendar.getInstance().getTimeInMillis();
        for (PositionScoreMapping m : mappings) {

            RectF position2 = new RectF(m.position);
            frameToCropTransform.mapRect(position2);


            float deviationScore = getScoreDeviation(m.scores);

            int maxSuite = getMaxSuite(m.scores);
            int maxRank = getMaxRank(m.scores) ;
            // Suit letter then rank letter, e.g. suit 0 and rank 12 give "HA".
            String title = (SUITE_LETTERS.substring(maxSuite, maxSuite + 1) + RANK_LETTERS.substring(maxRank, maxRank + 1));
            float newMetric = getNewTestScoreMetric(m.scores, maxSuite, maxRank);
            // If the suit or rank scores sum to zero the metric is NaN, this comparison fails and
            // the anchor is dropped.
            if(newMetric > MINIMUM_CONFIDENCE) {
                recognitions.add(new Recognition(
                        title,
                        newMetric,
                        deviationScore,
                        Common.integerRect(position2),
                        new Rect(position),
                        m.scores
                ));
            }
        }

        time2 = Calendar.getInstance().getTimeInMillis();
        return recognitions;
    }

    /**
     * Returns a RANK_LETTERS index for the highest rank score from RANK_OFFSET to 13; if none is
     * above 0 it returns the lowest allowed rank.
     */
    private int getMaxRank(float[] scores){
        int best = RANK_OFFSET;
        float bestScore = 0;
        for(int i = RANK_OFFSET; i < SUITE_OFFSET; ++i){
            if(scores[i] > bestScore){
                bestScore = scores[i];
                best = i;
            }
        }

        return best - ALL_RANK_OFFSET;
    }

    /**
     * Returns 0–3 for the highest of the four suit scores, or 0 when none is above 0.
     */
    private int getMaxSuite(float[] scores){

        int best = SUITE_OFFSET;
        float bestScore = 0;
        for(int i = SUITE_OFFSET; i < 18; ++i){
            if(scores[i] > bestScore){
                bestScore = scores[i];
                best = i;
            }
        }

        return best - SUITE_OFFSET;
    }

    /**
     * Best suit's share of the suit scores times best rank's share of the allowed rank scores,
     * times 2 × (1 − background). Example: 0.6 of 0.8 is 0.75 and 0.5 of 0.625 is 0.8, product
     * 0.6; with background 0.2 the result is 0.6 × 2 × 0.8 = 0.96, above 0.7.
     */
    private float getNewTestScoreMetric(float[] scores, int maxSuite, int maxRank){
        float bestSuite = scores[maxSuite + SUITE_OFFSET];
        float bestRank =  scores[(maxRank + ALL_RANK_OFFSET)];
        float backScore = scores[BACKGROUND_SCORE_POSITION];

        float rankPortion = 0f;
        for(int i = RANK_OFFSET; i < SUITE_OFFSET; ++i){
            rankPortion += scores[i];
        }

        float suitePortion = 0f;
        for(int i = SUITE_OFFSET; i < SUITE_OFFSET + 4; ++i){
            suitePortion += scores[i];
        }

        float beforeScale = bestSuite/suitePortion * bestRank/rankPortion;
        return beforeScale * 2f * (1f - backScore);
    }

    /**
     * Position k names the rank at score index k + 1; the suit letters follow score indices 14–17.
     */
    public static final String RANK_LETTERS = "23456789TJQKA";
    public static final String SUITE_LETTERS = "HDSC";

    /**
     * The mean covers ranks from RANK_OFFSET only, but squared deviations from it are summed over
     * all thirteen rank slots from index 1, and the square root of that sum is returned without
     * dividing by a count.
     */
    private float getScoreDeviation(float[] scores) {

        float meanRankScore = 0f;
        for(int i = RANK_OFFSET; i < SUITE_OFFSET; ++i){
            meanRankScore += scores[i];
        }
        meanRankScore = meanRankScore / NR_RANKS;

        for(int i = SUITE_OFFSET; i < scores.length; ++i){
            float f = scores[i];
        }

        float deviationScoreSquared = 0f;
        for(int i = 1; i < SUITE_OFFSET; ++i){
            float rankDeviation = (scores[i] - meanRankScore);
            deviationScoreSquared += rankDeviation*rankDeviation;
        }

        for(int i = SUITE_OFFSET; i < scores.length; ++i){
            float f = scores[i];
        }

        return (float) Math.sqrt(deviationScoreSquared);
    }

}

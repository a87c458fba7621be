/*
 * Holds the settings for one model in public fields: its name, a mean and quantization value each
 * for box encodings and class predictions, and its Anchors.
 */
package se.obvevik.pokerequityhud;

public class ModelConfig {

    public String modelName;
    public float boxEncodingsMean;
    public float boxEncodingsQuantization;
    public float classPredictionsMean;
    public float classPredictionsQuantization;
    public Anchors anchors;

    /**
     * Stores each argument as given, with no checks.
     */
    public ModelConfig(
            String modelName,
            float boxEncodingsMean,
            float boxEncodingsQuantization,
            float classPredictionsMean,
            float classPredictionsQuantization,
            Anchors anchors)
    {
        this.modelName = modelName;
        this.boxEncodingsMean = boxEncodingsMean;
        this.boxEncodingsQuantization = boxEncodingsQuantization;
        this.classPredictionsMean = classPredictionsMean;
        this.classPredictionsQuantization = classPredictionsQuantization;
        this.anchors = anchors;
    }

}

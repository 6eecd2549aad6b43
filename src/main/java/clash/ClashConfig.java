/*
 * Describes a colored clash-distance scheme of up to MAX_COLORS bands. Each band has a color and a
 * cumulative threshold scaled to 0-1, and threshold holds the total length in meters. The
 * length-based constructor builds the scaled thresholds with thresholds01 and total, and pads the
 * colors with convert. The canonical constructor then checks the padded arrays against numColors,
 * and lengths turns the scaled thresholds back into meters.
 */
package clash;

import java.awt.Color;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jogamp.vecmath.Tuple3f;

import rv3D.NotNull;

import tuples.Col3f;

import util.gen.RvUtil;

public record ClashConfig(
  @NotNull Float[] thresholds01,
  @NotNull Col3f[] colors,
  boolean blend,
  int numColors,
  float threshold,
  float granularity
) {

  /**
   * Tolerance for checking the last used threshold against 1, and for comparing threshold and
   * granularity in equals.
   */
  private static final double EPSILON_THRESHOLDS = 1E-4;
  private static final Col3f Black = new Col3f(Color.BLACK);
  public static final int MAX_COLORS = 6; 

  public static final Float[] DefaultThresholds01 = IntStream.range(1,MAX_COLORS).mapToObj(x->-1f).toArray(Float[]::new);
  public static final Tuple3f[] DefaultColors = IntStream.range(0, MAX_COLORS).mapToObj(x->Black).toArray(Tuple3f[]::new);
  /**
   * Replaces any length of zero or less in both total and thresholds01, so each band keeps a
   * positive width and the running sum still ends at the total.
   */
  private static final float EPSILON_LENGTH = (float) 1E-4;


  public ClashConfig(
    @NotNull Float[] thresholds01,
    @NotNull Col3f[] colors,
    boolean blend,
    int numColors,
    float threshold,
    float granularity
  ){
    // Both arrays must have exactly MAX_COLORS slots; unused bands are padded by the other
    // constructor rather than left out.
    final int lf01 = Objects.requireNonNull(thresholds01).length;
    final int lc = Objects.requireNonNull(colors).length;
    if (lc != MAX_COLORS){
      throw new IllegalArgumentException("we can only create 6 colors and 6 thresholds for now (update the shader if you need more, fill wit -1f if you need less)");
    }
    if(lc != lf01){
      throw new IllegalArgumentException("the config is necessarily N thresholds for N colors");
    }
    //// VALIDATION
    {
      String thresholds = RvUtil.sprintf("\n>>>thresholds : [%s], at i=%s : %s",
        Stream.of(thresholds01).map(String::valueOf).collect(Collectors.joining(", ")),
        "%d", "%f" 
      );
      for(int i=0; i< colors.length; i++){
        Objects.requireNonNull(colors[i]);
        final Float t = thresholds01[i];
        RvUtil.sprintf(thresholds, i, t);
        // Rules by index, for example with numColors = 2 and thresholds {0.25, 1, -MAX, ...}:
        // index 0 must lie strictly between 0 and 1, index 1 must equal 1 within
        // EPSILON_THRESHOLDS, and each later index must be negative.
        if(i < numColors -1){
          if(t<=0){
            throw new IllegalArgumentException(
              "all used thresholds need to be positive (until we do signed distances)\n"+
              " make sure to give the same number of colors and lengths" + thresholds
            );
          }
          if(t >= 1){
            throw new IllegalArgumentException(
              "for N distances, all thresholds at M < N should be between 0-1" + thresholds
            );
          }
        } else if (i == numColors -1 ){
          if(!RvUtil.epsilonEquals(t.floatValue(), 1.0, EPSILON_THRESHOLDS)){
            throw new IllegalArgumentException(
              "for N distances, the threshold at M = N should be exactly 1" + thresholds
            );
          }
        }else{
          if(t>= 0){
            throw new IllegalArgumentException(
              "for N distances, all thresholds at M > N should be > 1" + thresholds
            );
          }
        }
      }
    }
    ////INIT
    {
      this.blend = blend;
      this.colors = colors;
      this.granularity = granularity;
      this.numColors = numColors;
      this.threshold = threshold;
      this.thresholds01 = thresholds01;
    }
  }

  public ClashConfig(
    @NotNull float[] lengthsInMeters,
    @NotNull Color[] colors,
    boolean blend,
    float granularity
  ) {
    // numColors comes from the color count, so the threshold at index colors.length-1 must come
    // out at 1, and the canonical constructor rejects a lengths array of any other size.
    this(
        thresholds01(lengthsInMeters),
        convert(colors),
        blend,
        colors.length,
        total(lengthsInMeters),
        granularity);
  }

  /**
   * Goes through the canonical constructor, so the copy is validated again and is handed the same
   * array references.
   */
  public ClashConfig withGranularity(float granularity){
    return new ClashConfig(thresholds01, colors, blend, numColors, threshold, granularity);
  }

  private static Col3f[] convert(Color[] colors){
    if (colors.length > MAX_COLORS){
      throw new IllegalArgumentException("we can only create 6 colors and 6 thresholds for now (update the shader if you need more, fill wit -1f if you need less)");
    }
    if (colors.length == 0){
      throw new IllegalArgumentException("you need at least one color");
    }
    // Slots past the given colors all get one shared copy of the first color, so the array always
    // has MAX_COLORS non-null entries, as the canonical constructor requires.
    Col3f[] ret = new Col3f[MAX_COLORS];
    for(int i=0; i<colors.length;i++){
      ret[i] = new Col3f(colors[i]);
    }
    Col3f last = new Col3f(colors[0]);
    for(int i=colors.length; i<MAX_COLORS;i++){
      ret[i] = last;
    }
    return ret;
  }

  /**
   * threshold, granularity and numColors are left out, so configs that equals matches within its
   * epsilon tolerance still hash alike.
   */
  @Override
  public int hashCode() {
     return Objects.hash(Arrays.hashCode(this.thresholds01), Arrays.hashCode(this.colors), this.blend);
  }
  
  @Override
  public boolean equals(Object other) {return other instanceof ClashConfig c
    && c.blend == this.blend
    && RvUtil.epsilonEquals(c.threshold, this.threshold, EPSILON_THRESHOLDS)
    && RvUtil.epsilonEquals(c.granularity, this.granularity, EPSILON_THRESHOLDS)
    && Arrays.equals(c.thresholds01, this.thresholds01)
    && Arrays.equals(c.colors, this.colors);
  }

  @Override
  public String toString() {
    return "clash color config";
  }

  /**
   * we don't enable signed distance fields
   */
  public static Float[] thresholds01(float[] lengthsInMeters){
    if (lengthsInMeters.length > MAX_COLORS){
      throw new IllegalArgumentException("we can only create 6 colors and 6 thresholds for now (update the shader if you need more, fill wit -1f if you need less)");
    }
    final int lf= lengthsInMeters.length;
    final Float[] thresholds01 = new Float[MAX_COLORS];
    // Each slot holds the running sum divided by the total, so lengths {1, 3} give total 4 and
    // thresholds {0.25, 1.0}. Slots past the given lengths get -Float.MAX_VALUE, which validation
    // accepts as unused.
    final float total = total(lengthsInMeters);
    { ////create thresholds where all the ranges are exclusive
      float tally  = 0;
      for(int i=0; i<lf; i++){
        float length = lengthsInMeters[i];
        if (length <= 0){
          length = EPSILON_LENGTH;
        }
        tally += length;
        thresholds01[i] = tally / total;
      }
      for(int i=lf; i<MAX_COLORS; i++){
        thresholds01[i] = -Float.MAX_VALUE;
      }
    }
    return thresholds01;
  }

  private static float total(float[] lengthsInMeters){
    final int lf= lengthsInMeters.length;
    // Uses the same substitution as thresholds01, so the last tally equals this total; the sum can
    // only be zero or less for an empty array, which returns 0.
    final double sum = IntStream.range(0, lf).mapToDouble(i->lengthsInMeters[i] <= 0 ? EPSILON_LENGTH : lengthsInMeters[i]).sum();
    if (sum <= 0f){
      return EPSILON_LENGTH * lf;
    }else {
      return (float) sum;
    }
  }

  /**
   * With thresholds {0.25, 1.0} and threshold 4, previous steps 0 then 0.25, giving {1, 3}, the
   * original lengths.
   */
  public float[] lengths(){
    final float[] ret = new float[numColors()];
    float previous = 0;
    for(int i=0; i< ret.length;i++){
      final Float thr = this.thresholds01[i];
      ret[i] = (thr - previous) * threshold();
      previous = thr;
    }
    return ret;
  }

  /**
   * Returns only the first numColors entries, dropping the padding that convert added.
   */
  public Color[] awtColors(){
    Color[] ret = new Color[numColors];
    for(int i=0;i<ret.length;i++){
      ret[i] = this.colors[i].get();
    }
    return ret;
  }

  public @NotNull Float[] thresholds01() {
    return thresholds01;
  }

  @Override
  public @NotNull Col3f[] colors() {
    return colors;
  }
}

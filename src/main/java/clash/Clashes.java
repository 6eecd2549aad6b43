package clash;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.IntStream;

import octree.RvOctreeNode;
import octree.RvPointCloudOctreeNode;

import util.gen.RvUtil;

/**
 * distances of a node towards other nodes, this is *not* the config of coloured clash checking.
 */
public record Clashes(
  RvOctreeNode node,
  float[] distances01,
  ClashConfig config,
  boolean anySet ///just a cached information so that we can quickly check this.
  ) {

  /**
   * @param anySet just cached information, you can derive it yourself with {@link Clashes#anySet(float[])}
   */
  public Clashes(RvOctreeNode node, float[] distances01, ClashConfig config, boolean anySet){
    // config is needed only when there are distances to colour; an empty clash may carry none.
    Objects.requireNonNull(node);
    if(!RvUtil.isNullOrEmpty(distances01)){
      Objects.requireNonNull(config);
    }
    this.anySet = anySet;
    this.config= config;
    this.distances01 = distances01;
    this.node = node;
  }

  public Clashes(RvPointCloudOctreeNode rn) {
    this(rn, null, null, false);
  }

  public Clashes(RvOctreeNode node, float[] distances01, ClashConfig config) {
    // anySet is derived from the distances here; the four-argument constructor takes it on trust.
    this(node, distances01, config, anySet(distances01));
  }

  @Override
  public int hashCode() {
    return Objects.hash(Arrays.hashCode(distances01), node, config);
  }

  @Override
  public boolean equals(Object other) {
    // Nodes compare by identity; anySet is left out because it follows from the distances.
    return other instanceof Clashes c
       && c.node == this.node
       && Arrays.equals(c.distances01, this.distances01)
       && RvUtil.equalityCheck(c.config, this.config);
  }

  @Override
  public String toString() {
    return "clash for nodes " + this.node.toString(); //// TODO add details
  }

  public boolean isEmpty() {
    return RvUtil.isNullOrEmpty(this.distances01);
  }

  /**
   * True when at least one distance is positive; null or empty gives false.
   */
  public static boolean anySet(float[] distances){
    return !RvUtil.isNullOrEmpty(distances)
      && IntStream.range(0, distances.length).anyMatch(i->distances[i] > 0);
  }

  public int length() {
    if(isEmpty()){
      return 0;
    }
    return distances01.length;
  }

}

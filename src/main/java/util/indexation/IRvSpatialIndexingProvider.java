package util.indexation;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import tuples.Points;
import tuples.Vectors;

import util.gen.RvBoundingBox;

/**
 * A source of point records (an octree node, a locator, a file) that the indexing reads.
 */
public interface IRvSpatialIndexingProvider extends Iterable<IRvSpatialIndexingRecord> {

	/** number of records, an estimate for some sources */
	long size();

	CompletableFuture<Boolean> loadData();

	/** iterates over one record every granularity records */
	Iterator<IRvSpatialIndexingRecord> iterator(int granularity);

	/** every record */
	@Override
	default Iterator<IRvSpatialIndexingRecord> iterator() { return iterator(1); }

	default String name() { return getClass().getSimpleName(); }

	default boolean isLoaded() { return true; }

	default boolean canLoad() { return true; }

	default Spliterator<IRvSpatialIndexingRecord> spliterator() {
		return Spliterators.spliteratorUnknownSize(iterator(1), Spliterator.ORDERED | Spliterator.NONNULL);
	}

	default Stream<IRvSpatialIndexingRecord> stream(int granularity, boolean bParallelWhenPossible) {
		Spliterator<IRvSpatialIndexingRecord> split = granularity <= 1 ? spliterator()
				: Spliterators.spliteratorUnknownSize(iterator(granularity), Spliterator.ORDERED);
		return StreamSupport.stream(split, bParallelWhenPossible);
	}

	/** box of every record, after the transformer when one is given */
	default RvBoundingBox computeBoundingBox(SpatialIndexingParams params, UnaryOperator<IRvSpatialIndexingRecord> transformer) {
		RvBoundingBox box = new RvBoundingBox();
		Stream<IRvSpatialIndexingRecord> records = stream(1, false);
		(transformer != null ? records.map(transformer) : records).forEach(box::add);
		return box;
	}

	/**
	 * The record nearest to the origin along the ray (direction is a unit vector) among those that pass the
	 * predicate (null: all): its distance along the ray lies in [minDistance, maxDistance] and its distance to the
	 * ray stays under planarDistanceThresholdAt1m, times the distance along the ray when bConic. The record found is
	 * a copy, enriched with this source; null when none.
	 */
	default IRvSpatialIndexingRecord getHoveredRecord(Points.Point3d origin, Vectors.Vector3d direction,
			double minDistance, double maxDistance, double planarDistanceThresholdAt1m, int granularity,
			boolean bConic, Predicate<IRvSpatialIndexingRecord> predicate) {
		IRvSpatialIndexingRecord best = null;
		double bestScalD = maxDistance;
		Iterator<IRvSpatialIndexingRecord> records = iterator(Math.max(1, granularity));
		while (records.hasNext()) {
			IRvSpatialIndexingRecord rec = records.next();
			double vx = rec.getXD() - origin.x;
			double vy = rec.getYD() - origin.y;
			double vz = rec.getZD() - origin.z;
			double scalD = vx * direction.x + vy * direction.y + vz * direction.z;
			if (scalD < minDistance || scalD > bestScalD) continue;
			double dPlane = Math.sqrt(Math.max(0., vx * vx + vy * vy + vz * vz - scalD * scalD));
			if (dPlane >= planarDistanceThresholdAt1m * (bConic ? scalD : 1.)) continue;
			if (predicate != null && !predicate.test(rec)) continue;
			best = new IRvSpatialIndexingRecord.Enrich(new IRvSpatialIndexingRecord.Default(rec), this);
			bestScalD = scalD;
		}
		return best;
	}

	/** the same source, keeping only the records that pass the predicate */
	default IRvSpatialIndexingProvider filtered(Predicate<IRvSpatialIndexingRecord> predicate) {
		IRvSpatialIndexingProvider source = this;
		return new IRvSpatialIndexingProvider() {
			@Override public long size() { return source.size(); }
			@Override public CompletableFuture<Boolean> loadData() { return source.loadData(); }
			@Override public String name() { return source.name(); }
			@Override public boolean isLoaded() { return source.isLoaded(); }
			@Override public boolean canLoad() { return source.canLoad(); }
			@Override public Iterator<IRvSpatialIndexingRecord> iterator(int granularity) {
				return stream(granularity, false).iterator();
			}
			@Override public Stream<IRvSpatialIndexingRecord> stream(int granularity, boolean bParallelWhenPossible) {
				return source.stream(granularity, bParallelWhenPossible).filter(predicate);
			}
		};
	}
}

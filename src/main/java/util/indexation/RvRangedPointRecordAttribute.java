package util.indexation;

public class RvRangedPointRecordAttribute extends RvAttribute {
}

package util.debug;

public class RvScoringTweaker {
}

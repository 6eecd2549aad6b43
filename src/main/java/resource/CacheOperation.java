/*
 * Six named cache operations, as plain constants with no behaviour.
 */
package resource;

public enum CacheOperation { NONE, PRELOAD, FLUSH, RELOAD, FREE, OWN }

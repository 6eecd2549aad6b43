package pov.panoramic;

/**
 * Results of the projection, clash and demolition jobs.
 */
public enum ErrorCodes {
	SUCCESS,
	UNKNOWN,
	UNPREPARED,
	BUSY,
	SKIPPED,
	ABORT,
	EXCEPTION,
	COMPILE_FAILED,
	OCL_KERNEL_ERROR,
	CREATE_BUFFERS,
	DL_BUFFERS,
	MASK,
	PROJECTION;
}

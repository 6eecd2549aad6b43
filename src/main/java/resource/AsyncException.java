/*
 * Wraps a failure from an asynchronous resource load together with the resource and a Throwable
 * recorded at the call site. wrap sorts the problem into one of the two constructors, so the
 * stored exception is always an Exception. The log methods write a single info line for
 * cancellations and a fixed four-part error report for any other failure.
 */
package resource;

import java.io.PrintWriter;
import java.util.concurrent.CancellationException;

import javax.management.RuntimeErrorException;

import org.apache.logging.log4j.Logger;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.logging.Rvlog;

public class AsyncException extends RuntimeException {
	@NotNull private final Resource<?> resource;
	@NotNull public final Exception exception;
	/**
	 * Printed as a stack trace in the error report, so it shows where the asynchronous load was
	 * requested.
	 */
	@NotNull public final Throwable callSite;

	/**
	 * The wrapped problem is kept in the exception field and is not passed on as this exception's
	 * cause.
	 */
	AsyncException(@NotNull final Resource<?> r,  @NotNull Throwable site, @NotNull final Exception e) {
		this.resource = r;
		this.exception = e;
		this.callSite = site;
	}
	AsyncException(@NotNull final Resource<?> r, @NotNull Throwable site, @NotNull final Error e) {
		// Errors are converted into RuntimeErrorException so the exception field can stay typed as
		// Exception.
		this(r, site, new RuntimeErrorException(e, e.getMessage()));
	}
	public static RuntimeException wrap(Resource<?> res, Throwable t, Throwable callSite) {
		if (t instanceof Error) {
			return new AsyncException(res, callSite, (Error) t);
		}
		else if (t instanceof Exception) {
			return new AsyncException(res, callSite, (Exception) t);
		}
		else {
			// Throwables that are neither Error nor Exception are kept as the cause of an
			// UnsupportedOperationException.
			return new AsyncException(res, callSite, new UnsupportedOperationException("unknown type of problem", t));
		}
	}
	public void log(Logger logger) {
		if(isCancellation()){
			logger.info(  "loading resource asynchronously was cancelled : " + resource.toString() );
		}
		else{
			logger.error( "Error loading resource asynchronously" );
			logger.error( ">> " + resource.toString() );
			logger.error( RvUtil.sprintf(">> Error was : %s", this.exception) );
			logger.error( Rvlog.exceptionToString(this.callSite, ">> Asynchronous call site was :") );
		}
	}	
	/**
	 * append writes the strings one after another with no separator added between them.
	 */
	public void log(PrintWriter logger) {
		if(isCancellation()){
			logger.append( "loading resource asynchronously was cancelled : " + resource.toString() );
		}
		else{
			logger.append( "Error loading resource asynchronously" );
			logger.append( ">> " + resource.toString() );
			logger.append( RvUtil.sprintf(">> Error was : %s", this.exception) );
			logger.append( Rvlog.exceptionToString(this.callSite, ">> Asynchronous call site was :") );
		}
	}	
	/**
	 * Looks only at the exception and its direct cause, not at deeper causes.
	 */
	private boolean isCancellation() {
		if(	this.exception instanceof CancellationException ||
			this.exception.getCause() instanceof CancellationException ){
			return true;
		}
		return false;
	}
}

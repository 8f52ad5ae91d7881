/*
 * Declares the sink contract that LogHelper dispatches to: one method pair per level from verbose
 * to error, each with a plain form and a varargs form that also receives extra arguments.
 */
package com.obdera.frame.log;

public interface Logger {

	public void verbose(String tag,
						String msg);

	public void verbose(String tag,
						String msg,
						Object... args);

	public void debug(String tag,
					  String msg);

	public void debug(String tag,
					  String msg,
					  Object... args);

	public void info(String tag,
					 String msg);

	public void info(String tag,
					 String msg,
					 Object... args);

	public void warn(String tag,
					 String msg);

	public void warn(String tag,
					 String msg,
					 Object... args);

	public void error(String tag,
					  String msg);

	public void error(String tag,
					  String msg,
					  Object... args);

}

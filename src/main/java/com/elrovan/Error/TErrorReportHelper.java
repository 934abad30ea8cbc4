/*
 * Central error reporting: each entry point logs through Log4j, tagged with the calling class,
 * method and line, then forwards to an optional IShowErrorHelper for display. With no helper set,
 * errors are only logged. The short overloads of the internal and fatal methods fill missing
 * arguments with null and funnel into the four-argument versions. Those versions merge the message
 * and the exception's stack trace into one details string.
 */
package com.elrovan.Error;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.LogManager;

public class TErrorReportHelper {
	
	/**
	 * Stays null until SetShowErrorHelper is called; every Show method checks for null and then
	 * only logs.
	 */
	protected static IShowErrorHelper mShowErrorHelper = null;	
	
	public static void SetShowErrorHelper(IShowErrorHelper errorHelper) {
		
		mShowErrorHelper = errorHelper;
	}
	
	public static void LogError(String message) {
		LogManager.getLogger(TErrorReportHelper.class).error(getCallerInfo() + " - " + message);
	}
	
	public static void LogError(String message, Throwable ex) {
		LogManager.getLogger(TErrorReportHelper.class).error(getCallerInfo() + " - " + message, ex);
	}
	
	public static void ShowError(String message) {
		
		LogManager.getLogger(TErrorReportHelper.class).error(getCallerInfo() + " - " + message);
		
		if (mShowErrorHelper != null) {
			
			mShowErrorHelper.ShowError(message);
		}
	}
	
	public static void ShowDetailedError(String message, String details) {
		
		LogManager.getLogger(TErrorReportHelper.class).error(getCallerInfo() + " - " + message);
		
		if ((details != null) && !details.isEmpty()) {
			LogManager.getLogger(TErrorReportHelper.class).error("                 - " + details);
		}
		
		if (mShowErrorHelper != null) {
			
			mShowErrorHelper.ShowDetailedError(message, details);
		}
	}
	
	public static void ShowInternalAppError(String additionalFilesLabel, List<Path> additionalFiles, Throwable ex) {
		
		ShowInternalAppError(null, additionalFilesLabel, additionalFiles, ex);
	}
	
	public static void ShowInternalAppError(Throwable ex) {
		
		ShowInternalAppError(null, ex);
	}
	
	public static void ShowInternalAppError(String message) {
		
		ShowInternalAppError(message, null);		
	}
	
	public static void ShowFatalApplicationError(Throwable ex) {
		
		ShowFatalApplicationError(null, ex);
	}
	
	public static void ShowFatalApplicationError(String additionalFilesLabel, List<Path> additionalFiles, Throwable ex) {
		
		ShowFatalApplicationError(null, additionalFilesLabel, additionalFiles, ex);
	}
	
	public static void ShowFatalApplicationError(String message) {
		
		ShowFatalApplicationError(message, null);
	}
	
	public static void ShowInternalAppError(String message, Throwable ex) {
		
		ShowInternalAppError(message, null, null, ex);
	}
	
	public static void ShowApplicationError(String message, String additionalFilesLabel, List<Path> additionalFiles, Throwable ex) {
		
		// A null message is logged as the text "null", since string concatenation converts it.
		LogManager.getLogger(TErrorReportHelper.class).error("Application error " + getCallerInfo() + " - " + message, ex);

		String details = null;
		
		// Example: message "Save failed" with an IOException gives details "Save failed\n"
		// followed by the exception message and stack trace; with neither, details stays null and
		// the helper receives "".
		if ((message != null) && !message.isEmpty()) {		
			details = message;				
		}
		
		if (ex != null) {
			
			if (details == null) {				
				details = printExceptionDetails(ex);
			}
			else {				
				details += "\n" + printExceptionDetails(ex);				
			}
		}
				
		if (mShowErrorHelper != null) {
			
			// Unlike the internal and fatal variants, the helper also receives the raw message,
			// which may be null.
			mShowErrorHelper.ShowApplicationError(message, (details == null) ? "" : details,
					additionalFilesLabel, additionalFiles);
		}			
	}
	
	/**
	 * Same merging as ShowApplicationError, but the helper gets only the combined details, so the
	 * message reaches it solely through them.
	 */
	public static void ShowInternalAppError(String message, String additionalFilesLabel, List<Path> additionalFiles, Throwable ex) {
		
		LogManager.getLogger(TErrorReportHelper.class).error("Internal app error " + getCallerInfo() + " - " + message, ex);

		String details = null;
		
		if ((message != null) && !message.isEmpty()) {		
			details = message;				
		}
		
		if (ex != null) {
			
			if (details == null) {				
				details = printExceptionDetails(ex);
			}
			else {				
				details += "\n" + printExceptionDetails(ex);					 			
			}
		}
				
		if (mShowErrorHelper != null) {
			
			mShowErrorHelper.ShowInternalAppError((details == null) ? "" : details, 
					additionalFilesLabel, additionalFiles);
		}			
	}
	
	public static void ShowFatalApplicationError(String message, Throwable ex) {
		
		ShowFatalApplicationError(message, null, null, ex);		
	}
	
	/**
	 * Identical to the internal variant apart from the log prefix and the helper method called.
	 */
	public static void ShowFatalApplicationError(String message, String additionalFilesLabel, List<Path> additionalFiles, Throwable ex) {
		
		LogManager.getLogger(TErrorReportHelper.class).error("Fatal app error " + getCallerInfo() + " - " + message, ex);

		String details = null;
		
		if ((message != null) && !message.isEmpty()) {		
			details = message;				
		}
		
		if (ex != null) {
			
			if (details == null) {				
				details = printExceptionDetails(ex);
			}
			else {				
				details += "\n" + printExceptionDetails(ex);					 
			}
		}
				
		if (mShowErrorHelper != null) {
			
			mShowErrorHelper.ShowFatalApplicationError((details == null) ? "" : details,
					additionalFilesLabel, additionalFiles);
		}			
	}
	
	/**
	 * Returns the exception message, a line break, then the full printStackTrace output, whose
	 * first line is the exception's toString, so the message usually appears twice.
	 */
	protected static String printExceptionDetails(Throwable ex) {
		
		// Closing a StringWriter is declared to throw IOException, so the catch is required; its
		// fallback still returns the exception message and the failure text.
		try (StringWriter writer = new StringWriter()) {
			
			try (PrintWriter print = new PrintWriter(writer)) {
				
				print.print(ex.getMessage());
				print.println();			
				ex.printStackTrace(print);							
				return writer.toString();		
			}						
		}
		catch (IOException ioException) {
			return ex.getMessage() + "\n" + "printStackTrace failed" + "\n" + ioException.getMessage();						
		}			
	}
	
	/**
	 * Describes the first frame outside this class, keeping at most one package segment, e.g.
	 * com.elrovan.Error.Foo.bar at 42 gives "Error.Foo::bar [42]".
	 */
	protected static String getCallerInfo() {
		
		// The stack is walked from the innermost frame, so every frame of this class, including
		// nested overload calls, is skipped until the first outside caller.
		for (StackTraceElement ste : new Throwable().getStackTrace()) {			

			if (!ste.getClassName().equals(TErrorReportHelper.class.getName())) {		
				
				String className = ste.getClassName();
				
				int pos = className.lastIndexOf('.');
				
				if (pos != -1) {
					
					// pos2 finds the dot before the package segment that is kept; in a
					// single-level package, such as app.Main, there is none and only Main is kept,
					// while a class with no package keeps its full name.
					int pos2 = ste.getClassName().substring(0, pos).lastIndexOf('.');
					
					if (pos2 != -1) {
						className = className.substring(pos2 + 1);
					}
					else {
						className = className.substring(pos + 1);
					}
				}
				
				// getLineNumber may be negative when line information is unavailable, and that
				// number is printed as it is.
				return className + "::" + ste.getMethodName() + " [" + ste.getLineNumber() + "]";
			}
		}
		
		// Reached only if every frame belongs to this class, giving an empty tag.
		return "";
	}
}

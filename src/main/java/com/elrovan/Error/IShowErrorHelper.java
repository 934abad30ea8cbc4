/*
 * Displays errors to the user at rising severity; the application, internal and fatal variants
 * also take a label and a list of file paths to show alongside the details.
 */
package com.elrovan.Error;

import java.nio.file.Path;
import java.util.List;

public interface IShowErrorHelper {

	public void ShowError(String message);
	
	public void ShowDetailedError(String message, String details);	
	
	public void ShowApplicationError(String message, String details, String additionalFilesLabel, List<Path> additionalFiles);		
	public void ShowInternalAppError(String details, String additionalFilesLabel, List<Path> additionalFiles);
	public void ShowFatalApplicationError(String details, String additionalFilesLabel, List<Path> additionalFiles);
}

package com.elrovan.Application;

import org.apache.logging.log4j.LogManager;

/**
 * Receives the operation waiter's texts before its first Start. The library has no splash screen,
 * so each text is recorded in the application log.
 */
public class TGlobalApplicationPreloader {

	public static void SetMessage(String message) {
		
		LogManager.getLogger(TGlobalApplicationPreloader.class).info("Preloader message [" + message + "]");
	}
	
	public static void SetTitle(String title) {
		
		LogManager.getLogger(TGlobalApplicationPreloader.class).info("Preloader title [" + title + "]");
	}
}

package com.elrovan;

import com.elrovan.Application.TApplicationContext;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the tests' application context as a program built on the library does, before its first
 * log line.
 */
public class TestApp
{
	public static final String APP_NAME = "elrovanTest";

	public static TApplicationContext Init() throws Exception
	{
		System.clearProperty("com.elrovan.appName");
		final TApplicationContext context = new TApplicationContext();
		context.Init(APP_NAME, new String[0]);
		return context;
	}

	public static String ReadLog() throws Exception
	{
		return Files.readString(Paths.get(TApplicationContext.GetInstance().GetLogFolder(), APP_NAME + ".log"));
	}
}

/*
 * Tests TApplicationContext: what Init returns on a first or later run, the order in which name,
 * title and texts fall back, how settings layers merge and persist, and how config files are
 * collected. The tests share the relative "resources" folder, the user settings file under /var
 * and two JVM properties. Each test resets all of these and reinitialises the global context, so
 * no test sees another's layers.
 */
package com.elrovan.Application;

import static org.junit.jupiter.api.Assertions.*;

import com.elrovan.TestApp;
import com.elrovan.Utils.TFileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.configuration2.XMLConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TApplicationContextTest
{
	/**
	 * Relative to the working folder; the tests write global, default and extra settings and the
	 * resource bundle here.
	 */
	static final Path RESOURCES = Paths.get("resources");
	/**
	 * The user layer for the test application: /var/elrovanTest/elrovanTest.xml.
	 */
	static final Path USER_FILE = Paths.get("/var", TestApp.APP_NAME, TestApp.APP_NAME + ".xml");

	@BeforeAll
	static void init() throws Exception
	{
		TestApp.Init();
	}

	@AfterEach
	void cleanUp() throws Exception
	{
		TFileUtils.RemovePath(RESOURCES);
		Files.deleteIfExists(USER_FILE);
		System.clearProperty("com.elrovan.appName");
		System.clearProperty("com.elrovan.appTitle");
		// Rebuilds the global context without the removed files, for the next test and for the log
		// helpers.
		TestApp.Init();
	}

	static void write(Path file, String text) throws Exception
	{
		// Parents are created first because paths such as extraConfigs/x.xml start in folders that
		// do not exist yet.
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	@Test
	void firstInitMakesFoldersAndSavedSettingsMakeTheNextOneTrue() throws Exception
	{
		final Path dataFolder = Paths.get("/var/elrovanFresh");
		// Removed first so Init meets no saved user settings and reports a first run with false.
		TFileUtils.RemovePath(dataFolder);
		System.setProperty("com.elrovan.appName", "elrovanFresh");
		final TApplicationContext context = new TApplicationContext();
		assertFalse(context.Init(TestApp.APP_NAME, new String[0]));
		// The com.elrovan.appName property wins over the name passed to Init.
		assertEquals("elrovanFresh", context.GetAppName());
		assertTrue(Files.isDirectory(Paths.get(context.GetTempFolder())));
		assertTrue(Files.isDirectory(Paths.get(context.GetLogFolder())));
		assertNotNull(context.CollectConfigFilesToFolder());

		context.setSettingsValue("window.width", 640);
		context.saveSettings();
		final TApplicationContext next = new TApplicationContext();
		// Init returns true once a saved user file exists, and the saved 640 reads back as the
		// text "640".
		assertTrue(next.Init(TestApp.APP_NAME, new String[0]));
		assertEquals("640", next.getSettingsValue("window.width"));

		// A user file that can't be parsed makes Init return false and drop its values, without
		// throwing.
		Files.writeString(dataFolder.resolve("elrovanFresh.xml"), "<configuration><broken>");
		final TApplicationContext dropped = new TApplicationContext();
		assertFalse(dropped.Init(TestApp.APP_NAME, new String[0]));
		assertFalse(dropped.isSettingsValueNotEmpty("window.width"));

		write(RESOURCES.resolve("elrovanFresh.xml"), "<configuration><broken>");
		// A broken settings file in the resources folder, unlike a broken user file, makes Init
		// throw.
		assertThrows(Exception.class, () -> new TApplicationContext().Init(TestApp.APP_NAME, new String[0]));
	}

	@Test
	void namesTitlesAndTextsFallBackInOrder() throws Exception
	{
		assertEquals(TestApp.APP_NAME, TApplicationContext.GetInstance().GetAppName());
		assertEquals(TestApp.APP_NAME, TApplicationContext.GetInstance().GetAppTitle());

		System.setProperty("com.elrovan.appTitle", "Title from JVM");
		write(RESOURCES.resolve(TestApp.APP_NAME + ".properties"), "appTitle=Title from bundle\ngreeting=hello\n");
		TApplicationContext context = TestApp.Init();
		// The bundle's appTitle wins over the com.elrovan.appTitle property, which applies again
		// once the bundle is gone.
		assertEquals("Title from bundle", context.GetAppTitle());
		assertEquals("hello", context.GetAppResourceString("greeting", "x"));
		assertEquals("x", context.GetAppResourceString("missing", "x"));
		TFileUtils.RemovePath(RESOURCES);
		assertEquals("Title from JVM", TestApp.Init().GetAppTitle());

		// Written at the classpath root of the test classes and deleted in finally so later tests
		// don't see it.
		final Path properties = Paths.get(getClass().getResource("/").toURI()).resolve("application.properties");
		write(properties, "appName=elrovanNamed\nversion= 2.5 \nappTitle=Title from properties\n");
		try
		{
			System.setProperty("com.elrovan.appName", "elrovanOther");
			context = new TApplicationContext();
			context.Init(TestApp.APP_NAME, new String[0]);
			assertEquals("elrovanNamed", context.GetAppName());
			// The version " 2.5 " comes back trimmed, and appName from this file wins over the JVM
			// property.
			assertEquals("2.5", context.GetAppVersion());
			assertEquals("Title from properties", context.GetAppTitle());
		}
		finally
		{
			Files.delete(properties);
		}
	}

	static TApplicationContext initLayers() throws Exception
	{
		// Each key stands in the layer of its name and in every layer below it.
		for (String layer : new String[] { "user", "extra", "global", "default" })
		{
			final StringBuilder keys = new StringBuilder("<configuration>");
			for (String key : new String[] { "user", "extra", "global", "default" })
			{
				// For "global" this writes user, extra and global keys all holding "global"; the
				// user file holds only its own key.
				keys.append("<" + key + ">" + layer + "</" + key + ">");
				if (key.equals(layer))
					break;
			}
			keys.append("</configuration>");
			// user goes to USER_FILE, extra to resources/extraConfigs/x.xml, global to
			// resources/elrovanTest.xml and default to resources/elrovanBase.xml.
			final Path file = layer.equals("user") ? USER_FILE
					: layer.equals("extra") ? RESOURCES.resolve("extraConfigs/x.xml")
					: RESOURCES.resolve((layer.equals("global") ? TestApp.APP_NAME : "elrovanBase") + ".xml");
			write(file, keys.toString());
		}
		System.setProperty("com.elrovan.appName", TestApp.APP_NAME);
		final TApplicationContext context = new TApplicationContext();
		// The name passed selects the default file elrovanBase.xml, and the appName property
		// selects the global and user files; true follows from the user file existing.
		assertTrue(context.Init("elrovanBase", new String[0]));
		return context;
	}

	@Test
	void settingsMergeUserOverExtraOverGlobalOverDefaultAndUpdatePersists() throws Exception
	{
		final TApplicationContext context = initLayers();
		for (String key : new String[] { "user", "extra", "global", "default" })
			assertEquals(key, context.getSettingsValue(key));
		assertEquals("global", context.GetConfiguration().getString("global"));
		assertEquals("none", context.getSettingsValue("absent", "none"));
		assertFalse(context.isSettingsValueNotEmpty("absent"));

		final XMLConfiguration update = new XMLConfiguration();
		update.setProperty("extra", "updated");
		update.setProperty("added", "new");
		// Merges into the current values: extra is replaced, added is new, user keeps its value,
		// and the result is written to the user file.
		context.UpdateSettings(update);
		assertEquals("updated", context.getSettingsValue("extra"));
		assertEquals("new", context.getSettingsValue("added"));
		assertEquals("user", context.getSettingsValue("user"));
		final String onDisk = Files.readString(USER_FILE);
		assertTrue(onDisk.contains("<extra>updated</extra>") && onDisk.contains("<user>user</user>"), onDisk);
	}

	@Test
	void collectConfigFilesCopiesEveryLayerAndSystemProperties() throws Exception
	{
		final Path folder = initLayers().CollectConfigFilesToFolder();
		// The user file is copied byte for byte under a "user_" prefix, the global file under
		// "global_" and the default under "defaultGlobal_".
		assertEquals("<configuration><user>user</user></configuration>", Files.readString(folder.resolve("user_" + TestApp.APP_NAME + ".xml")));
		assertTrue(Files.exists(folder.resolve("extraConfigs/x.xml")));
		assertTrue(Files.exists(folder.resolve("global_" + TestApp.APP_NAME + ".xml")));
		assertTrue(Files.exists(folder.resolve("defaultGlobal_elrovanBase.xml")));
		// System details are written as "Name=[value" lines; only the start of each line is
		// checked.
		final String system = Files.readString(folder.resolve("systemProperties.txt"));
		for (String line : new String[] { "Operating System=[", "Processors count=[", "Total system memory=[", "java.version=[" })
			assertTrue(system.contains(line), line);
	}
}

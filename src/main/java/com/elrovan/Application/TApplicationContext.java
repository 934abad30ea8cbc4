/*
 * Holds application-wide state that Init sets up once: the app name, the per-user data, log and
 * temp folders, the resources folder with a class loader over it, the localized resource bundle,
 * and a layered XML settings view. Init must run before most getters, because they return fields
 * it fills; the constructor only registers the instance for the static GetInstance and IsInited.
 * Settings come from a writable user file plus files in the resources folder, merged into one
 * CombinedConfiguration. Writes go to the user layer and are persisted by saveSettings or
 * UpdateSettings. CollectConfigFilesToFolder copies those files and a system report into a temp
 * folder.
 */
package com.elrovan.Application;

import com.elrovan.Utils.TDataConvertionUtils;
import com.elrovan.Utils.TFileUtils;
import com.elrovan.Utils.TPathUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;

import org.apache.commons.configuration2.CombinedConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.io.FileLocatorUtils;
import org.apache.commons.configuration2.tree.MergeCombiner;
import org.apache.commons.configuration2.tree.NodeCombiner;
import org.apache.logging.log4j.LogManager;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

public class TApplicationContext
{
	/**
	 * Each construction replaces the static instance, so the most recently constructed context is
	 * the one GetInstance returns.
	 */
	public TApplicationContext()
	{
		mInstance = this;
	}
	/**
	 * Returns true only when the user settings file existed and was read; any exception thrown
	 * here leaves mIsInited false, so IsInited keeps reporting false.
	 */
	public boolean Init(final String _defaultAppName,final String[] _args) throws Exception
	{
		mCmdArgs= _args;

		mApplicationProperties=new Properties();
		// A missing application.properties on the classpath is allowed and leaves the properties
		// empty; GetApplicationProperty then yields "" for every key.
		try(InputStream stream = this.getClass().getResourceAsStream("/application.properties"))
		{
			if (stream!=null)
				mApplicationProperties.load(stream);
		}

		mDefaultAppName=_defaultAppName;
		// The app name comes from the first non-empty source: "appName" in application.properties,
		// then the com.elrovan.appName system property, then _defaultAppName.
		mAppName=GetApplicationProperty("appName");
		// GetApplicationProperty never returns null, so the null test only matters for the later
		// sources.
		if (mAppName == null || mAppName.isEmpty())
			mAppName = GetInitParam("appName");
		if (mAppName == null || mAppName.isEmpty())
			mAppName = _defaultAppName;

		final String osName= System.getProperty("os.name").toLowerCase();
		// On Windows the data folder sits under ALLUSERSPROFILE when the forAllUsers init
		// parameter converts to true, otherwise under APPDATA, with the app name appended.
		if (osName.contains("windows"))
		{
			if(TDataConvertionUtils.boolConvert(GetInitParam("forAllUsers"), false))
				mAppDataFolder= TPathUtils.CheckPathEnd( System.getenv("ALLUSERSPROFILE"))+mAppName+ File.separator;
			else
				mAppDataFolder= TPathUtils.CheckPathEnd( System.getenv("APPDATA"))+mAppName+ File.separator;
		}
		else if (osName.contains("linux"))
		{
			// For an app named Foo on Linux this gives /var/Foo/.
			mAppDataFolder= File.separator+"var"+File.separator+mAppName+ File.separator;
			
		}
		else 
			mAppDataFolder= TPathUtils.CheckPathEnd( System.getenv("APPDATA"))+GetApplicationProperty("osAppName")+ File.separator;

		try
		{
			// A relative File resolves against the working directory, so the resources folder
			// depends on where the process was started, not on where the class files are.
			mAppResourcesFolder = TPathUtils.CheckPathEnd(new File("resources").getCanonicalPath());
		}
		catch (java.io.IOException exptIO) 
		{
			System.out.println("TApplicationContext::Init IOException "+exptIO.getMessage());
			mAppResourcesFolder=	"resources"+ File.separator;
		}
		File tmpFile=new File("resources");
		final File resourceFolder= new File(GetResourceFolder());
		// File.toURI ends the URL with a slash when the folder exists, which is why callers such
		// as the css URL below can append a relative path directly.
		mAppResourcesFolderURL=resourceFolder.toURI().toURL().toString();
		// This loader lets ResourceBundle.getBundle find .properties files placed directly in the
		// resources folder.
		mAppResourcesClassLoader = new URLClassLoader(new URL[] {resourceFolder.toURI().toURL()});

		
		final File tempFolder = new File(mAppDataFolder+"temp");
		// mkdirs also creates the data folder itself; its false result on failure is not checked,
		// so a missing folder only shows up later.
		tempFolder.mkdirs();

		// Must run before the first LogManager call below, so the folder and configuration-file
		// properties are set when Log4j configures itself.
		initLogging();

		
		LogManager.getLogger(TApplicationContext.class).info("Application ["+GetAppName()+"]");
		LogManager.getLogger(TApplicationContext.class).info("Version ["+GetAppVersion()+"]");
        SystemInfo si = new SystemInfo();
        LogManager.getLogger(TApplicationContext.class).info("System ["+si.getOperatingSystem()+"]");
		LogManager.getLogger(TApplicationContext.class).info("Init mAppDataFolder ["+mAppDataFolder+"]");
		LogManager.getLogger(TApplicationContext.class).info("Init mAppResourcesFolder ["+mAppResourcesFolder+"]");
		LogManager.getLogger(TApplicationContext.class).info("TApplicationContext::Init tmpFile.toString() "+tmpFile.toString());
		LogManager.getLogger(TApplicationContext.class).info("TApplicationContext::Init tmpFile.getCanonicalPath() "+tmpFile.getCanonicalPath());
		LogManager.getLogger(TApplicationContext.class).info("TApplicationContext::Init tmpFile.getAbsolutePath() "+tmpFile.getAbsolutePath());
		LogManager.getLogger(TApplicationContext.class).info("TApplicationContext::Init tmpFile.getPath() "+tmpFile.getPath());
		LogManager.getLogger(TApplicationContext.class).info("TApplicationContext::Init File.separator ["+ File.separator+"]");
		LogManager.getLogger(TApplicationContext.class).info("TApplicationContext::Init mAppResourcesFolderURL ["+mAppResourcesFolderURL+"]");
		Path tmpPath=Paths.get(GetInstance().GetResourceFolder(),"css","zzz.css");
		LogManager.getLogger(TApplicationContext.class).info("TApplicationContext::Init tmpPath ["+tmpPath.toString()+"]");
		String tmpUrl=GetInstance().GetResourceFolderURL()+"css/zzz.css";
		LogManager.getLogger(TApplicationContext.class).info("TApplicationContext::Init tmpUrl ["+tmpUrl+"]");

		// Must follow the resources-folder setup, because every file read after the user file is
		// located relative to GetResourceFolder.
		final boolean isSettingsFileExist=initSettings(_defaultAppName);

		try
		{
			// Bundle lookup order: one named after the app name, then one named after the default
			// app name, then an empty bundle. The empty bundle keeps GetAppResourceBundle
			// non-null, so GetAppResourceString falls back to its default instead of failing.
			mAppResourceBundle = ResourceBundle.getBundle(mAppName, Locale.getDefault(), GetResourceFolderClassLoader());
		}
		catch (MissingResourceException e)
		{
			if (mDefaultAppName.equalsIgnoreCase(mAppName) )
				mAppResourceBundle = new PropertyResourceBundle(new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8)));
			else
			{
				try
				{
					mAppResourceBundle = ResourceBundle.getBundle(mDefaultAppName, Locale.getDefault(), GetResourceFolderClassLoader());
				}
				catch (MissingResourceException eMRE)
				{
					mAppResourceBundle = new PropertyResourceBundle(new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8)));
				}
			}

		}
		mIsInited=true;
	
		return isSettingsFileExist;
	}

	/**
	 * Exposes the log folder and app name as system properties for the Log4j configuration to
	 * reference.
	 */
	protected void initLogging()
	{
		new File(GetLogFolder()).mkdirs();
		System.setProperty("com.elrovan.LogFolder",GetLogFolder());
		System.setProperty("com.elrovan.LogFileName",GetAppName());

		File log4jConfig=new File(GetResourceFolder()+"log4j2.xml");
		if (log4jConfig.exists())
		{
			System.setProperty("log4j.configurationFile", log4jConfig.getAbsolutePath());
		}
		// Checked second, so a libs/log4j2.xml overrides one in the resources folder when both
		// exist.
		log4jConfig=new File("libs"+File.separator+"log4j2.xml");
		if (log4jConfig.exists())
		{
			System.setProperty("log4j.configurationFile", log4jConfig.getAbsolutePath());
		}
	}
	
	/**
	 * Returns the new folder, or null after logging if any step other than copying a single
	 * extraConfigs file fails. File names are prefixed so the user, global and default-app copies
	 * of like-named files cannot collide.
	 */
	public Path CollectConfigFilesToFolder()
	{
		try
		{
			final Path returnVal=TFileUtils.CreateTempFolder();

			if(mUserConfigurationFile.exists())
				Files.copy(mUserConfigurationFile.toPath(), Paths.get(returnVal.toString(),"user_"+GetAppName() + ".xml"), StandardCopyOption.COPY_ATTRIBUTES);

			Path tmpPath=Paths.get(GetResourceFolder(),"extraConfigs");
			if ( Files.exists(tmpPath))
			{
				final String extraConfigsFolder= Files.createDirectory(Paths.get(returnVal.toString(),"extraConfigs")).toString();
				try (DirectoryStream<Path> stream = Files.newDirectoryStream(tmpPath, "*.xml"))
				{
					// A failed copy of one extra config is logged and skipped, so the others are
					// still collected.
					stream.forEach((pathItem) -> {
						try
						{
							Files.copy(pathItem,
									Paths.get(extraConfigsFolder, pathItem.getFileName().toString()), StandardCopyOption.COPY_ATTRIBUTES);
						}
						catch (IOException exptIO2)
						{
							LogManager.getLogger(TApplicationContext.class).error("CollectConfigFileToFolder extraConfigs failed", exptIO2);
						}
					});


				}
			}

			tmpPath=Paths.get(GetResourceFolder(),GetAppName() + ".xml");
			if (Files.exists(tmpPath))
			{
				Files.copy(tmpPath,
						Paths.get(returnVal.toString(), "global_"+tmpPath.getFileName().toString()), StandardCopyOption.COPY_ATTRIBUTES);
			}

			// Mirrors the condition in initSettings, so the default-app file is collected only
			// when it was also loaded as a settings layer.
			if (!mDefaultAppName.isEmpty()&&!mDefaultAppName.equalsIgnoreCase(GetAppName()))
			{
				tmpPath=Paths.get(GetResourceFolder(),mDefaultAppName + ".xml");
				if (Files.exists(tmpPath))
				{
					Files.copy(tmpPath,
							Paths.get(returnVal.toString(), "defaultGlobal_"+tmpPath.getFileName().toString()), StandardCopyOption.COPY_ATTRIBUTES);
				}

			}
			try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(returnVal.toString(),"systemProperties.txt")))
			{
				SystemInfo  systemInfo = new SystemInfo();

				writer.write("Operating System=["+systemInfo.getOperatingSystem()+"]");
				writer.newLine();
				HardwareAbstractionLayer hw = systemInfo.getHardware();
				GlobalMemory mem= hw.getMemory();
				CentralProcessor proc= hw.getProcessor();

				writer.write("System s/n=["+proc.getSystemSerialNumber()+"]");
				writer.newLine();
				// Rounds bytes to the nearest megabyte: 8589934592 bytes gives 8192.0 plus 0.5,
				// which truncates to 8192, and 1572864 bytes gives 1.5 plus 0.5, which becomes 2.
				int totalMem=(int)((double)mem.getTotal()/(1024*1024)+0.5);
				int freeMem=(int)((double)mem.getAvailable()/(1024*1024)+0.5);

				int procCnt=proc.getPhysicalProcessorCount();
				double cpuLoad=proc.getSystemCpuLoad();

				writer.write("Processors count=["+procCnt+"]");
				writer.newLine();
				writer.write("CPU loading=["+cpuLoad+"]");
				writer.newLine();
				writer.write("Processor id=["+proc.getIdentifier()+"]");
				writer.newLine();
				writer.write("64 bit CPU=["+proc.isCpu64bit()+"]");

				writer.newLine();
				writer.write("Total system memory=["+totalMem+" mb]");
				writer.newLine();
				writer.write("Free system memory=["+freeMem+" mb]");
				writer.newLine();
				int i=0;
				for (NetworkIF ni: hw.getNetworkIFs())
				{
					writer.write("interface"+i+"=["+ni.getDisplayName()+", MAC="+ni.getMacaddr()+", IP=");
					// Only the first IPv4 address of each interface is written; an interface
					// without one gets an empty IP field.
					if (ni.getIPv4addr()!=null &&ni.getIPv4addr().length>0 )
					{
						writer.write(ni.getIPv4addr()[0]);
					}
					writer.write("]");
					writer.newLine();
					i++;

				}
				writer.newLine();

				// This includes the com.elrovan.* properties set by initLogging and any passed on
				// the command line.
				for (final Map.Entry<Object, Object> entry : System.getProperties().entrySet())
				{
					writer.write(entry.getKey().toString());
					writer.write("=[");
					writer.write(entry.getValue().toString());
					writer.write("]");
					writer.newLine();
				}
			}

			return returnVal;
		}
		catch (Exception e)
		{
			LogManager.getLogger(TApplicationContext.class).error("CollectConfigFileToFolder failed", e);
		}
		return null;
	}

	protected boolean initSettings(final String _defaultAppName) throws Exception
	{
		boolean isSettingsFileExist=false;

		final NodeCombiner combiner= new MergeCombiner();
		mAppConfiguration= new CombinedConfiguration(combiner);
		mUserConfigurationFile=new File(GetAppDataFolder() + GetAppName() + ".xml");
		mUserConfiguration = new XMLConfiguration();
		// The base path lets relative references inside the user XML resolve against the data
		// folder.
		mUserConfiguration.initFileLocator(FileLocatorUtils.fileLocator().basePath(GetAppDataFolder()).create());

		if(mUserConfigurationFile.exists())
		{
			LogManager.getLogger(TApplicationContext.class).info("initSettings load from mUserConfigurationFile "+mUserConfigurationFile.getAbsolutePath()+"]");
			try(InputStream settingsStream = new FileInputStream(mUserConfigurationFile))
			{
				mUserConfiguration.read(settingsStream);
				isSettingsFileExist=true;
			}
			catch (Exception e)
			{
				LogManager.getLogger(TApplicationContext.class).error("Read user configuration from file ["+mUserConfigurationFile.getAbsolutePath()+"] failed", e);
				// A fresh empty configuration replaces the partly read one before it is added
				// below, so a corrupt user file starts the user layer empty rather than failing
				// Init; saving later overwrites that file.
				mUserConfiguration = new XMLConfiguration();
				mUserConfiguration.initFileLocator(FileLocatorUtils.fileLocator().basePath(GetAppDataFolder()).create());
			}
		}
		else
			LogManager.getLogger(TApplicationContext.class).warn("initSettings Not Exist mUserConfigurationFile "+mUserConfigurationFile.getAbsolutePath()+"]");


		// The user layer is always added, even when empty, so setSettingsValue has a layer
		// registered in the combined view to write into.
		mAppConfiguration.addConfiguration(mUserConfiguration);
			Path tmpPath=Paths.get(GetResourceFolder(),"extraConfigs");
		if ( Files.exists(tmpPath))
		{
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(tmpPath, "*.xml"))
			{
				stream.forEach((pathItem) -> {
					LogManager.getLogger(TApplicationContext.class).info("initSettings load from extraConfigs ["+pathItem.toString()+"]");

					try (InputStream in1 = Files.newInputStream(pathItem))
					{

						final XMLConfiguration tmpConfig1= new XMLConfiguration();
						tmpConfig1.initFileLocator(FileLocatorUtils.fileLocator().basePath(GetResourceFolder()).create());
						tmpConfig1.read(in1);
						// The lambda adds to mAppConfiguration in the directory stream's iteration
						// order, which the file system decides, so precedence among extra configs
						// follows that order.
						mAppConfiguration.addConfiguration(tmpConfig1);
					}
					catch (Exception exptIO1)
					{
						LogManager.getLogger(TApplicationContext.class).error("Read dbConnections configuration from file ["+pathItem.toString()+"] failed",exptIO1);
					}

				});


			}
		}
		else
			LogManager.getLogger(TApplicationContext.class).warn("initSettings not exist extraConfigs folder ["+tmpPath.toString()+"]");


		tmpPath=Paths.get(GetResourceFolder(),GetAppName() + ".xml");
		if (Files.exists(tmpPath))
		{
			LogManager.getLogger(TApplicationContext.class).info("initSettings load from global config ["+tmpPath.toString()+"]");
			try (InputStream in = Files.newInputStream(tmpPath))
			{
				final XMLConfiguration tmpConfig= new XMLConfiguration();
				tmpConfig.initFileLocator(FileLocatorUtils.fileLocator().basePath(GetResourceFolder()).create());
				tmpConfig.read(in);
				mAppConfiguration.addConfiguration(tmpConfig);

			}
			catch (Exception e)
			{
				LogManager.getLogger(TApplicationContext.class).error("Read base app configuration from file ["+tmpPath.toString()+"] failed", e);
				// Unlike the user file and extra configs, an unreadable global config aborts Init
				// by rethrowing.
				throw new Exception("Read base app configuration from file ["+tmpPath.toString()+"] failed", e);

			}
		}
		else
			LogManager.getLogger(TApplicationContext.class).warn("initSettings not exist global config ["+tmpPath.toString()+"]");

		LogManager.getLogger(TApplicationContext.class).info("initSettings defaultAppName ["+_defaultAppName+"] GetAppName ["+GetAppName()+"] "+_defaultAppName.equalsIgnoreCase(GetAppName()));
		// Skipped when the default name is empty or equals the app name ignoring case, so the same
		// file is never loaded twice.
		if ((!_defaultAppName.isEmpty()) && (!_defaultAppName.equalsIgnoreCase(GetAppName())))
		{
			tmpPath=Paths.get(GetResourceFolder(),_defaultAppName + ".xml");
			if (Files.exists(tmpPath))
			{
				LogManager.getLogger(TApplicationContext.class).info("initSettings load from default app config ["+tmpPath.toString()+"]");
				try (InputStream in = Files.newInputStream(tmpPath))
				{
					final XMLConfiguration tmpConfig= new XMLConfiguration();
					tmpConfig.initFileLocator(FileLocatorUtils.fileLocator().basePath(GetResourceFolder()).create());
					tmpConfig.read(in);
					mAppConfiguration.addConfiguration(tmpConfig);
				}
				catch (Exception e)
				{
					LogManager.getLogger(TApplicationContext.class).error("Read base app configuration from file ["+tmpPath.toString()+"] failed", e);
					throw new Exception("Read base app configuration from file ["+tmpPath.toString()+"] failed", e);

				}
			}
			else
				LogManager.getLogger(TApplicationContext.class).warn("initSettings not exist default app config ["+tmpPath.toString()+"]");

		}
		return isSettingsFileExist;
	}
		
	public String GetAppVersion()
	{
		return GetApplicationProperty("version");
	}
	
	public String GetAppDataFolder()
	{
		return mAppDataFolder;
	}
	
	public String GetLogFolder()
	{
		return mAppDataFolder+"logs"+ File.separator;
	}

	/**
	 * Returns _defaultValue when the key is absent from the bundle or its value is empty.
	 */
	public String GetAppResourceString(final String _name,final String _defaultValue)
	{
		if (GetAppResourceBundle().containsKey(_name))
		{
			final String value=GetAppResourceBundle().getString(_name);
			if ((value!=null)&&(!value.isEmpty()))
				return value;
		}
		return _defaultValue;
	}
	public ResourceBundle GetAppResourceBundle()
	{
		return mAppResourceBundle;
	}

	/**
	 * The title comes from the first non-empty source: bundle "appTitle" (only after Init), then
	 * application.properties, then the com.elrovan.appTitle system property, then the app name.
	 */
	public String GetAppTitle()
	{
		String title=null;
		// Bundle and application.properties are consulted only after Init; before it, only the
		// system property and mAppName are used.
		if (TApplicationContext.IsInited())
		{
			title=GetAppResourceString("appTitle",null);
			if ((title==null)||(title.isEmpty()))
				title=GetApplicationProperty("appTitle");
		}
		if ((title==null)||(title.isEmpty()))
			title=GetInitParam("appTitle");
		if ((title!=null)&&(!title.isEmpty()))
			return title;
		return mAppName;
	}
	public String GetTempFolder() throws Exception
	{
		return mAppDataFolder + "temp"+ File.separator;
	}


	public boolean isSettingsValueNotEmpty(final String _key)
	{
		// The key must exist and hold a non-empty string; the && keeps getString from being called
		// on a missing key.
		return mAppConfiguration.containsKey(_key)&& !mAppConfiguration.getString(_key).isEmpty();
	}

	public String getSettingsValue(String _key)
	{
		// A missing key yields "" rather than null.
		return mAppConfiguration.getString(_key,"");
	}

	public String getSettingsValue(String _key,final String _defValue)
	{
		return mAppConfiguration.getString(_key,_defValue);
	}
	/**
	 * Changes only the in-memory user layer; nothing reaches the file until saveSettings is
	 * called.
	 */
	public void setSettingsValue(String _key,Object _value)
	{
		mUserConfiguration.setProperty(_key,_value);
	}


	public void saveSettings() throws Exception
	{
		LogManager.getLogger(TApplicationContext.class).info("saveSettings ["+mUserConfigurationFile.getAbsolutePath()+"]");
		try(FileWriter fw = new FileWriter(mUserConfigurationFile))
		{
			mUserConfiguration.write(fw);
			// Invalidating makes the combined view rebuild from its layers on next access, so
			// reads reflect the user layer just written.
			mAppConfiguration.invalidate();

		}
		catch (Exception e)
		{
			LogManager.getLogger(TApplicationContext.class).error("Save settings failed", e);
			throw new Exception("Save settings failed", e);
		}
	}

	/**
	 * Adds _newConfig ahead of the current user settings, so its values win where both define a
	 * node; the merged result replaces the user file.
	 */
	public void UpdateSettings(final Configuration _newConfig) throws Exception
	{

		final NodeCombiner combiner= new MergeCombiner();
		final CombinedConfiguration tmpCombinedConfiguration= new CombinedConfiguration(combiner);
		tmpCombinedConfiguration.addConfiguration(_newConfig);
		tmpCombinedConfiguration.addConfiguration(mUserConfiguration);

		final  XMLConfiguration tmpConfig=new XMLConfiguration(tmpCombinedConfiguration);

		tmpConfig.initFileLocator(FileLocatorUtils.fileLocator().basePath(GetAppDataFolder()).create());

		try(FileWriter fw = new FileWriter(mUserConfigurationFile))
		{
			tmpConfig.write(fw);
		}
		catch (Exception e)
		{
			LogManager.getLogger(TApplicationContext.class).error("Save settings failed", e);
			throw new Exception("Save settings failed", e);
		}
		try(InputStream settingsStream = new FileInputStream(mUserConfigurationFile))
		{
			// Reloads the same object rather than replacing it, because mAppConfiguration holds
			// this instance as its first layer; a new object would leave the combined view reading
			// stale values.
			mUserConfiguration.clear();
			mUserConfiguration.read(settingsStream);
			mAppConfiguration.invalidate();

		}
		catch (final Exception e)
		{
			LogManager.getLogger(TApplicationContext.class).error("Read user configuration from file ["+mUserConfigurationFile.getAbsolutePath()+"] failed", e);
			throw new Exception("Read user configuration from file ["+mUserConfigurationFile.getAbsolutePath()+"] failed", e);
		}

	}
	public String GetAppName() 			
	{
		return mAppName;
	}

	public String GetDefaultAppName() 			
	{
		return mDefaultAppName;
	}

	public String GetResourceFolder()
	{
		return mAppResourcesFolder;
	}
	public String GetResourceFolderURL()
	{
		return mAppResourcesFolderURL;
	}


	public ClassLoader GetResourceFolderClassLoader()
	{
		return mAppResourcesClassLoader;
	}

	public  ImmutableHierarchicalConfiguration GetConfiguration()
	{
		return mAppConfiguration;
	}

	public Configuration GetUserConfiguration()
	{
		return mUserConfiguration;
	}


	/**
	 * Init parameters are JVM system properties with the com.elrovan. prefix; for example,
	 * -Dcom.elrovan.appName=Foo gives "Foo" for "appName".
	 */
	public String GetInitParam(final String paramName)
	{
	    // Init parameters are JVM system properties with the com.elrovan. prefix; for example,
	    // -Dcom.elrovan.appName=Foo gives "Foo" for "appName".
	    return System.getProperty("com.elrovan."+paramName);
	}	

	public String GetApplicationProperty(final String _name)
	{
		// Returns a trimmed value or "" for a missing key, never null; requires Init to have
		// created mApplicationProperties.
		return mApplicationProperties.getProperty(_name,"").trim(); 
	}	
	public Properties GetApplicationProperties()
	{
		return mApplicationProperties;
	}

	public String[] GetCmdArgs()
	{
		return mCmdArgs;
	}

	public void Destroy()
	{
	}
	
	public void SaveGUIThread()
	{
		mGUIThreadID=Thread.currentThread().getId();
	}	
	
	public boolean IsGUIThread()
	{
		// Java thread ids are positive, so this is false on every thread until SaveGUIThread has
		// run.
		return (Thread.currentThread().getId()==mGUIThreadID);
	}
	
	public ExecutorService GetExecutorService()
	{
		return mExecutorService;
	}	
	public void SetExecutorService(ExecutorService _service)
	{
		mExecutorService=_service;
	}	
	
	protected String					mDefaultAppName=null;
	protected String					mAppName=null;
	protected String					mAppDataFolder=null;
	protected String					mAppResourcesFolder=null;
	protected String					mAppResourcesFolderURL=null;
	protected ClassLoader				mAppResourcesClassLoader=null;
	protected Properties				mApplicationProperties=null;
	protected String[]					mCmdArgs=null;
	/**
	 * The value -1 marks that no GUI thread has been recorded yet.
	 */
	protected long						mGUIThreadID=-1;
	/**
	 * The merged read view; only mUserConfiguration inside it is ever written back to disk.
	 */
	protected CombinedConfiguration     mAppConfiguration=null;
	protected XMLConfiguration 		    mUserConfiguration=null;
	/**
	 * <appName>.xml inside the data folder; both save methods overwrite it.
	 */
	protected File 					    mUserConfigurationFile=null;
	protected ExecutorService			mExecutorService=null;
	protected ResourceBundle 			mAppResourceBundle=null;
	/**
	 * Set to true only as the last step of Init.
	 */
	protected boolean					mIsInited=false;
	public static boolean IsInited()
	{
		if ((mInstance!=null)&&(mInstance.mIsInited))
			return true;
		return false;
	}
	public static TApplicationContext GetInstance()
	{
		return mInstance;
	}
	
	/**
	 * Set by the constructor rather than created on demand, so GetInstance returns null until one
	 * context has been built.
	 */
	protected static TApplicationContext mInstance=null;
	
	
}

/*
 * Tests TPathUtils, TFileUtils and TURLHelper against the temp folder that TApplicationContext
 * reports once TestApp.Init has run. The first two tests create real folders and files under that
 * temp folder, check where and whether each file exists, then delete what they made. The third
 * test checks only string results: base paths, file names, extensions, numbered folder layouts,
 * path prefixes and equality, and URL cleaning.
 */
package com.elrovan.Utils;

import static org.junit.jupiter.api.Assertions.*;

import com.elrovan.Application.TApplicationContext;
import com.elrovan.Error.TException;
import com.elrovan.TestApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TPathUtilsTest
{
	@BeforeAll
	static void init() throws Exception
	{
		// Must run before any test, because every temp path below comes from
		// TApplicationContext.GetInstance().GetTempFolder().
		TestApp.Init();
	}

	@Test
	void tempFilesFoldersRemovalAndReading() throws Exception
	{
		final Path tempFolder = Paths.get(TApplicationContext.GetInstance().GetTempFolder());
		final Path folder = TFileUtils.CreateTempFolder();
		assertEquals(tempFolder, folder.getParent());
		assertEquals(tempFolder, TFileUtils.GetTempFilePath("a", ".txt").getParent());
		final File unique = TPathUtils.GetTempFile();
		assertEquals(tempFolder.toFile(), unique.getParentFile());
		assertFalse(unique.exists());
		assertTrue(unique.getName().startsWith("tmp_") && unique.getName().endsWith(".tmp"));
		final File created = TPathUtils.GetTempFile(folder.toString(), "p_", ".s");
		assertTrue(created.exists() && created.getName().startsWith("p_"));

		final Path text = TFileUtils.GetTempFilePath(folder, "text", ".txt");
		Files.writeString(text, "héllo wörld");
		assertEquals("héllo wörld", TFileUtils.ReadFileAsString(text.toString()));
		assertEquals("héllo wörld", TFileUtils.ReadFileAsString(text.toFile()));

		Files.createDirectories(folder.resolve("sub/deeper"));
		Files.writeString(folder.resolve("sub/deeper/x"), "x");
		// RemoveFolderContent deletes nested subfolders recursively but keeps the folder itself,
		// whereas RemovePath below deletes the folder as well.
		TFileUtils.RemoveFolderContent(folder);
		assertTrue(Files.isDirectory(folder));
		assertEquals(0, folder.toFile().list().length);

		Files.createDirectories(folder.resolve("sub/deeper"));
		Files.writeString(folder.resolve("sub/deeper/x"), "x");
		TFileUtils.RemovePath(folder);
		assertFalse(Files.exists(folder));
		assertThrows(TException.class, () -> TPathUtils.RemovePath(""));
	}

	@Test
	void copyIntoNewFoldersAndUniqueFiles() throws Exception
	{
		final Path folder = TFileUtils.CreateTempFolder();
		final Path source = folder.resolve("source.txt");
		Files.writeString(source, "content");
		// The target's missing parent folders "new/sub" are created by the copy.
		TPathUtils.oldCopyFile(source.toString(), folder.resolve("new/sub/copy.txt").toString());
		assertEquals("content", Files.readString(folder.resolve("new/sub/copy.txt")));
		// "new" now exists as a folder, so the file is copied into it and keeps its source name.
		TPathUtils.oldCopyFile(source.toString(), folder.resolve("new").toString());
		assertEquals("content", Files.readString(folder.resolve("new/source.txt")));
		assertThrows(TException.class, () -> TPathUtils.oldCopyFile(folder.resolve("missing").toString(), folder.toString()));

		final File unique = TPathUtils.GenerateUniqueFile(folder.toString(), "u_", ".dat");
		assertEquals(folder.toFile(), unique.getParentFile());
		assertFalse(unique.exists());
		assertTrue(unique.getName().startsWith("u_") && unique.getName().endsWith(".dat"));
		TPathUtils.RemovePath(folder.toFile());
		assertFalse(Files.exists(folder));
	}

	@Test
	void pathStringRules()
	{
		// GetBasePath cuts at the last '/' or '\'; a path ending in a separator, or one with none,
		// comes back unchanged.
		assertEquals("a/b", TPathUtils.GetBasePath("a/b/c.txt"));
		assertEquals("a\\b", TPathUtils.GetBasePath("a\\b\\c"));
		assertEquals("a/b/", TPathUtils.GetBasePath("a/b/"));
		assertEquals("c.txt", TPathUtils.GetBasePath("c.txt"));
		// Only the last extension is stripped, so "a.b.txt" gives "a.b".
		assertEquals("a.b", TPathUtils.GetFileName("dir\\a.b.txt"));
		assertEquals("", TPathUtils.GetFileName("dir/"));
		assertEquals("gz", TPathUtils.GetExtension("a.tar.gz"));
		assertEquals("", TPathUtils.GetExtension("a"));
		assertEquals("a.pdf", TPathUtils.ChangeExtension("a.txt", "pdf"));
		assertEquals("a.pdf", TPathUtils.ChangeExtension("a", "pdf"));

		// 12345 is zero-padded to six digits, "012345", and split into the folders "01/23". That
		// name is then repeated as both the folder and the file.
		assertEquals("base/01/23/012345/012345", TPathUtils.BuildSplittedImagePath("base", 12345));
		assertEquals("base/12/34/123456", TPathUtils.BuildSplittedPath("base/", 123456));
		// A two-digit value gives a single padded level: 7 becomes "07".
		assertEquals("base/07", TPathUtils.BuildSplittedPath("base", 7));
		assertEquals("base/12/34/", TPathUtils.BuildSplittedFolder("base", 123456));
		assertEquals("base/01/23/45/", TPathUtils.BuildFullySplittedFolder("base", 12345));

		// A leading separator yields an empty first element.
		assertArrayEquals(new String[] { "", "usr", "lib" }, TPathUtils.SplitFilePath("/usr/lib"));
		assertArrayEquals(new String[] { "a", "b" }, TPathUtils.SplitFilePath("a/b"));
		// A prefix must end at a component boundary, and the match is case-sensitive.
		assertTrue(TPathUtils.PathStartsWith("/usr/lib/x", "/usr/lib"));
		assertFalse(TPathUtils.PathStartsWith("/usr/lib", "/usr/li"));
		assertFalse(TPathUtils.PathStartsWith("/Usr/lib", "/usr"));
		assertTrue(TPathUtils.PathStartsWithIgnoreCase("/Usr/lib", "/usr"));
		// An empty prefix matches any path, but an empty path matches no non-empty prefix.
		assertTrue(TPathUtils.PathStartsWith("/a", ""));
		assertFalse(TPathUtils.PathStartsWith("", "/a"));
		// A trailing separator is ignored, but a doubled separator is not collapsed.
		assertTrue(TPathUtils.PathsEqual("a/b", "a/b/"));
		assertFalse(TPathUtils.PathsEqual("a/b", "a//b"));
		assertFalse(TPathUtils.PathsEqual("A/b", "a/b"));
		assertTrue(TPathUtils.PathsEqualIgnoreCase("A/b", "a/b"));
		// "/usr/lib/x" splits into "", "usr", "lib", "x". Components from index 1 are joined, and
		// an index past the last one gives "".
		assertEquals("usr/lib/x", TPathUtils.GetSubPath("/usr/lib/x", 1));
		assertEquals("", TPathUtils.GetSubPath("/usr/lib/x", 4));

		assertEquals("Example.org/path", TURLHelper.CleanURL("https://www.Example.org/path/"));
		assertEquals("host", TURLHelper.CleanURL("host"));
	}
}

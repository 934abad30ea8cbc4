/*
 * Static helpers for temporary files and folders, recursive deletion and reading a whole file as
 * text. The temp helpers create real files or directories, by default under the folder reported by
 * the TApplicationContext singleton. The two deletion routines differ: RemoveFolderContent empties
 * a folder but keeps it, while RemovePath deletes the path itself after recursing through a
 * directory stream. Both log failures instead of throwing them. File reading goes through
 * ReadStreamAsString, which decodes UTF-8 and closes the stream it is given.
 */
package com.elrovan.Utils;

import com.elrovan.Application.TApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.logging.log4j.LogManager;

public class TFileUtils {
    /**
     * Files.createTempFile makes the empty file on disk, not just a name. The folder comes from
     * the application context and must already exist.
     */
    public static Path GetTempFilePath(String namePrefix, String nameSuffix) throws Exception {
        return Files.createTempFile(Paths.get(TApplicationContext.GetInstance().GetTempFolder()), namePrefix, nameSuffix);
    }

    public static Path GetTempFilePath(Path tempFolder, String namePrefix, String nameSuffix) throws Exception {
        return Files.createTempFile(tempFolder, namePrefix, nameSuffix);
    }

    public static Path CreateTempFolder() throws Exception {
        return Files.createTempDirectory(Paths.get(TApplicationContext.GetInstance().GetTempFolder()), "tmp_");
    }

    public static void RemoveFolderContent(final Path folder) {
        LogManager.getLogger(TFileUtils.class).info("RemoveFolderContent [" + folder.toString() + "]");
        try {
            // The walk is depth-first, so each file and subfolder is deleted before its parent's
            // postVisitDirectory runs. The first delete that throws ends the walk and is logged by
            // the catch below, not rethrown.
            Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    LogManager.getLogger(TFileUtils.class).info("postVisitDirectory [" + dir.toString() + "]");
                    // The root itself is reached last and is kept, so only its content is removed.
                    if (dir.compareTo(folder) != 0) {
                        Files.delete(dir);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    LogManager.getLogger(TFileUtils.class).info("visitFile [" + file.toString() + "]");
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    // An entry that can't be read is logged and skipped rather than stopping the
                    // walk.
                    LogManager.getLogger(TFileUtils.class).info("visitFileFailed [" + file.toString() + "]");
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LogManager.getLogger(TFileUtils.class).error("RemoveFolderContent failed", e);
        }
    }

    public static void RemovePath(Path folder) {
        if (Files.isDirectory(folder)) {
            // If listing fails, the error is only logged and the delete below is still attempted.
            // For a non-empty folder that delete fails and is logged in turn.
            try (DirectoryStream<Path> pathList = Files.newDirectoryStream(folder)) {
                pathList.forEach((pathItem) -> {
                    RemovePath(pathItem);
                });
            } catch (IOException e) {
                LogManager.getLogger(TFileUtils.class).error("Files.newDirectoryStream(folder) failed", e);
            }
        }
        try {
            Files.delete(folder);
        } catch (IOException e) {
            LogManager.getLogger(TFileUtils.class).error("Files.delete( folder ) failed", e);
        }
    }

    /**
     * ReadStreamAsString takes over the stream opened here and closes it after reading.
     */
    public static String ReadFileAsString(String filePath) throws IOException {
        InputStream ios = new FileInputStream(filePath);
        return ReadStreamAsString(ios);
    }

    public static String ReadFileAsString(File file) throws IOException {
        InputStream ios = new FileInputStream(file);
        return ReadStreamAsString(ios);
    }

    public static String ReadStreamAsString(InputStream inStream) throws IOException {
        StringBuffer strData = new StringBuffer(1000);
        // Bytes are decoded as UTF-8 whatever the platform charset. Closing the reader also closes
        // inStream, so callers must not reuse it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF8"));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            strData.append(readData);
            buf = new char[1024];
        }
        reader.close();
        return strData.toString();
    }
}

package com.elrovan.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CancellationException;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives for support reports.
 */
public class TZipHelper {

    /**
     * Writes every file below folder into zipFile, named relative to folder with '/' separators.
     * An empty folder gives an empty zip. A cancelled token (it may be null) stops it with
     * CancellationException.
     */
    public static void packFolder(Path folder, Path zipFile, CancellationToken cancelToken) throws Exception
    {
        try (ZipOutputStream zipStream = new ZipOutputStream(Files.newOutputStream(zipFile));
             Stream<Path> paths = Files.walk(folder))
        {
            for (Path path : (Iterable<Path>) paths::iterator)
            {
                if(cancelToken != null && cancelToken.isCancelled())
                    throw new CancellationException();
                if(!Files.isRegularFile(path))
                    continue;
                zipStream.putNextEntry(new ZipEntry(folder.relativize(path).toString().replace(File.separatorChar, '/')));
                Files.copy(path, zipStream);
                zipStream.closeEntry();
            }
        }
    }
}

/*
 * String and java.io.File path helpers: temp and unique file naming, splitting numeric ids into
 * nested folder paths, name and extension parsing, recursive deletion, copying, and component-wise
 * path comparison. CheckPathEnd is the shared step that makes a folder string end in a separator
 * before names are appended to it. SplitFilePath turns a path into components with an optional
 * root element. The prefix, equality, sub-path and Windows-style helpers all work on that array
 * rather than on raw characters. Reported failures surface as TException, with IOExceptions
 * wrapped inside it.
 */
package com.elrovan.Utils;

import com.elrovan.Application.TApplicationContext;
import com.elrovan.Error.TException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.UUID;

public class TPathUtils
{
    public static boolean CheckAbsolutePath( String path )
    {
        return false;
    }

    /**
     * CheckAbsolutePath returns false for every input, so the result is always basePath + fileName
     * with no separator inserted. The caller must supply basePath's trailing separator, for
     * example through CheckPathEnd.
     */
    public static String BuildFullPathPath( String basePath, String fileName )
    {
        if( CheckAbsolutePath(fileName) )
            return fileName;

        return basePath + fileName;
    }

    /**
     * Returns the text before whichever of '/' or '\' comes last: "a/b\c.txt" gives "a/b". A path
     * with no separator, or one ending in either separator, is returned unchanged.
     */
    public static String GetBasePath( String path )
    {
        int pos1 = path.lastIndexOf('/');
        int pos2 = path.lastIndexOf('\\');

        if( pos1 == -1 && pos2 == -1 || pos1 == path.length() - 1 || pos2 == path.length() - 1 )
            return path;

        return pos1 > pos2 ? path.substring( 0, pos1 ) : path.substring( 0, pos2 );
    }

    /**
     * The regex class holds '/' and '.', and each is replaced by '_', so "a/b.txt" becomes
     * "a_b_txt". A backslash is left as it is.
     */
    public static String GetSafeFileName( String name )
    {
        return name.replaceAll("[\\/.]", "_");
    }

    // generate unique temp file name
    public static File GetTempFile() throws Exception
    {
        // Only picks a free name under the application temp folder. Unlike the three-argument
        // GetTempFile, nothing is created on disk.
        return GenerateUniqueFile( TApplicationContext.GetInstance().GetTempFolder(), "tmp_", ".tmp" );
    }
    
    public static File GetTempFile( String tempFolder ) throws TException
    {
        // With an empty prefix and suffix, the name is just the normalized folder followed by a
        // random UUID.
        return GetTempFile( tempFolder, "", "" );
    }

    public static File GetTempFile( String tempFolder, String namePrefix ) throws TException
    {
        return GetTempFile( tempFolder, namePrefix, "" );
    }

    public static String GenerateUniqueFilePath( String baseFolder, String namePrefix, String nameSuffix ) throws TException
    {
        return GenerateUniqueFile(baseFolder, namePrefix, nameSuffix).getPath();
    }

    // generate unique file
    public static File GenerateUniqueFile( String baseFolder, String namePrefix, String nameSuffix ) throws TException
    {
        // CheckPathEnd adds a separator when baseFolder lacks one. With folder "tmp" and prefix
        // "x_", names take the form "tmp/x_<uuid><suffix>" on a platform whose separator is '/'.
        String  baseFileName = CheckPathEnd( baseFolder ) + namePrefix;
        File    tmpFile = null;
        String  tempName;
        int     tryCount = 10;

        do
        {
            // The counter is tested before it is decremented, so eleven names are tried (tryCount
            // 10 down to 0) and the twelfth pass throws. Only existence is checked; the file is
            // not created.
            if( tryCount < 0 )
                throw new TException("GenerateUniqueFile try counter limit exhausted");

            tempName = baseFileName + UUID.randomUUID().toString() + nameSuffix;
            tmpFile = new File( tempName );

            tryCount--;
        }
        while( tmpFile.exists() );

        return tmpFile;
    }

    public static File GetTempFile( String tempFolder, String namePrefix, String nameSuffix ) throws TException
    {
        File    tmpFile = null;
        String  tempName;
        int     tryCount = 10;

        try
        {
            // createNewFile creates the file and returns false if the name already exists, so the
            // loop ends only once a new empty file has been made. It has the same eleven-attempt
            // limit as GenerateUniqueFile. An IOException, such as a missing folder, becomes a
            // TException.
            do
            {
                if( tryCount < 0 )
                    throw new TException("Try counter limit exhausted");

                tempName = GetTempFileName( tempFolder, namePrefix, nameSuffix );
                tmpFile = new File( tempName );

                tryCount--;
            }
            while( !tmpFile.createNewFile() );
        }
        catch( IOException e )
        { throw new TException( e ); }

        return tmpFile;
    }

    public static  String GetTempFileName( String tempFolder, String namePrefix, String nameSuffix )
    {
        return CheckPathEnd( tempFolder ) + namePrefix + UUID.randomUUID().toString() + nameSuffix;
    }

    public static String GetPlatformTempFolder()
    {
        // Takes the JVM temp directory and makes it end with a separator through CheckPathEnd.
        return CheckPathEnd( System.getProperty( "java.io.tmpdir" ) );
    }

    public static String CheckPathEnd( String path )
    {
        // A null path yields "", and a blank one trims to "". No separator is added to an empty
        // base, so later concatenation produces a relative name.
        if( path == null )
            return "";

        String  newPath = path.trim();
        if( newPath.length() == 0 )
            return newPath;

        // A trailing separator of either kind counts as present. "C:\dir\" is kept as it is, while
        // "/tmp" gets File.separator appended.
        if( newPath.charAt( newPath.length() - 1 ) != '\\' && newPath.charAt( newPath.length() - 1 ) != '/' )
        {
            newPath += File.separator;
        }

        return newPath;
    }

    /**
     * For id 12345 the digits are padded to "012345". The pairs "01" and "23" become folders, and
     * the loop leaves off the last pair. The result is base/01/23/012345/012345: a folder named by
     * the padded id, holding a file of the same name.
     */
    public static String BuildSplittedImagePath( String basePath, Integer id )
    {
        String strID = id.toString();
        // Padding to an even length keeps every substring(i, i + 2) in range.
        if( strID.length() % 2 == 1 )
            strID = "0" + id.toString();

        String newPath = CheckPathEnd( basePath );
        for( int i = 0; i < strID.length() - 2; i += 2 )
            newPath += strID.substring( i, i + 2 ) + File.separator;
        newPath += strID + File.separator;
        newPath += strID;

        return newPath;
    }

    /**
     * The same pairing without the extra folder: id 12345 gives base/01/23/012345. A one- or
     * two-digit id such as 7 gives base/07, since the loop never runs.
     */
    public static String BuildSplittedPath( String basePath, Integer id )
    {
        String strID = id.toString();
        if( strID.length() % 2 == 1 )
            strID = "0" + id.toString();

        String newPath = CheckPathEnd( basePath );
        for( int i = 0; i < strID.length() - 2; i += 2 )
            newPath += strID.substring( i, i + 2 ) + File.separator;
        newPath += strID;

        return newPath;
    }

    /**
     * Builds only the folder part: id 12345 gives base/01/23/. An id of up to two digits yields
     * just the normalized base.
     */
    public static String BuildSplittedFolder( String basePath, Integer id )
    {
        String strID = id.toString();
        if( strID.length() % 2 == 1 )
            strID = "0" + id.toString();

        String newPath = CheckPathEnd( basePath );
        for( int i = 0; i < strID.length() - 2; i += 2 )
            newPath += strID.substring( i, i + 2 ) + File.separator;

        return newPath;
    }

    /**
     * The loop runs to the end of the padded id, so every pair becomes a folder: 12345 gives
     * base/01/23/45/.
     */
    public static String BuildFullySplittedFolder( String basePath, Integer id )
    {
        String strID = id.toString();
        if( strID.length() % 2 == 1 )
            strID = "0" + id.toString();

        String newPath = CheckPathEnd( basePath );
        for( int i = 0; i < strID.length(); i += 2 )
            newPath += strID.substring( i, i + 2 ) + File.separator;

        return newPath;
    }

    /**
     * Returns the text after the last '.', without the dot. "a.tar.gz" gives "gz", and a name with
     * no dot gives "".
     */
    public static String GetExtension( String fileName )
    {
        int     idx = fileName.lastIndexOf( '.' );
        return  idx == -1 ? "" : fileName.substring( idx + 1 );
    }

    /**
     * Drops the folder part and then the last extension: "dir/a.tar.gz" gives "a.tar". A path
     * ending in a separator yields "", and a bare "a" stays "a".
     */
    public static String GetFileName( String fileName )
    {
        int     pos1 = fileName.lastIndexOf( '/' );
        int     pos2 = fileName.lastIndexOf( '\\' );
        String res;

        if( pos1 == -1 && pos2 == -1 )
            res = fileName;
        else if( pos1 == fileName.length() - 1 || pos2 == fileName.length() - 1 )
            return "";
        else
            res = pos1 > pos2 ? fileName.substring( pos1 + 1 ) : fileName.substring( pos2 + 1 );

        pos1 = res.lastIndexOf( '.' );
        return  pos1 == -1 ? res : res.substring(0, pos1);
    }

    /**
     * Strips the extension the same way as GetFileName but finds the name with File.getName, which
     * follows the platform's separator rules. A null path returns null.
     */
    public static String GetBaseName( String filePath )
    {
        if( filePath == null )
            return null;

        String  name = new File( filePath ).getName();
        int     idx = name.lastIndexOf( '.' );
        return  idx == -1 ? name : name.substring(0, idx);
        
    }
    
    /**
     * Compares without the dot and ignores case, so "ZIP" matches but ".zip" does not. This is the
     * form GetExtension returns.
     */
    public static boolean IsArchiveExtension( String extension )
    {
        return extension.equalsIgnoreCase("zip") ||
                extension.equalsIgnoreCase("rar") ||
                extension.equalsIgnoreCase("gz") ||
                extension.equalsIgnoreCase("tgz") ||
                extension.equalsIgnoreCase("bz2") ||
                extension.equalsIgnoreCase("z") ||
                extension.equalsIgnoreCase("7z");
    }

    public static boolean IsRasterImageExtension( String extension )
    {
        return extension.equalsIgnoreCase("jpg") ||
                extension.equalsIgnoreCase("jpeg") ||
                extension.equalsIgnoreCase("tif") ||
                extension.equalsIgnoreCase("tiff") ||
                extension.equalsIgnoreCase("bmp") ||
                extension.equalsIgnoreCase("gif");
    }

    /**
     * Keeps the dot and swaps what follows it: ("a.txt", "pdf") gives "a.pdf". A name with no dot
     * gets one added, so ("a", "pdf") also gives "a.pdf".
     */
    public static String ChangeExtension( String fileName, final String newExt )
    {
        int  idx = fileName.lastIndexOf( '.' );

        return  idx == -1 ? fileName + "." + newExt : fileName.substring(0, idx + 1) + newExt;
    }

    public static String RemoveExtension( String fileName )
    {
        int  idx = fileName.lastIndexOf( '.' );

        return  idx == -1 ? fileName : fileName.substring(0, idx);
    }

    public static void RemovePath( String path ) throws TException
    {
        if( path.isEmpty() )
            throw new TException("Empty path to delete");

        RemovePath( new File(path) );
    }

    /**
     * Entries are removed before the folder itself, since File.delete removes only empty
     * directories; a missing file is not an error, one that can't be listed or deleted is.
     */
    public static void RemovePath( File file ) throws TException
    {
        File[] files;

        if( file == null )
            throw new TException( "Null file to delete" );

        if( file.exists() )
        {
            if( file.isDirectory() ) {
                files = file.listFiles();
                if( files == null )
                    throw new TException( "Can't list folder to delete: " + file.getPath() );
                for( int i = 0; i < files.length; ++i )
                {
                    if( files[i].isDirectory() )
                        RemovePath( files[i] );
                    else if( !files[i].delete() )
                        throw new TException( "Can't delete: " + files[i].getPath() );
                }
            }
            if( !file.delete() )
                throw new TException( "Can't delete: " + file.getPath() );
        }
    }

    /**
     * Copies until read returns -1, then closes both streams, so callers hand over ownership of in
     * and out. Any failure is wrapped in a TException.
     */
    public static  void CopyInputStream( final InputStream in, final OutputStream out ) throws TException
    {
        try
        {
            byte[] buffer = new byte[1024];
            int len;

            while( ( len = in.read( buffer ) ) >= 0 )
                out.write( buffer, 0, len );

            in.close();
            out.close();
        }
        catch( Exception ex )
        { throw new TException( ex ); }
    }

    public static void CopyFile( File srcFile, File dstFile ) throws TException
    {
        try {
            // Without REPLACE_EXISTING, Files.copy fails if dstFile exists. NOFOLLOW_LINKS copies
            // a symbolic link itself rather than its target. Either IOException becomes a
            // TException.
            Files.copy( srcFile.toPath(), dstFile.toPath(), LinkOption.NOFOLLOW_LINKS );
        }
        catch( IOException e ) { throw new TException( e ); }
    }

    public static void oldCopyFile( final String srcPath, final String dstPath ) throws TException
    {
        if( srcPath.isEmpty() )
            throw new TException("Empty source path to copy");

        if( dstPath.isEmpty() )
            throw new TException("Empty destination path to copy");

        File in = new File( srcPath );
        if( !in.exists() || !in.isFile() )
            throw new TException("Copy source file either doesn't exist or isn't a file: " + srcPath);

        File out = new File( dstPath );
        // A missing destination gets its parent folders created first. A destination with no
        // parent uses the current folder.
        if( !out.exists() )
        {
            String dstDir = out.getParent();
            if( dstDir == null )
                dstDir = "./";

            File outd = new File( dstDir );
            if( !outd.exists() )
            {
                if( !outd.mkdirs() )
                    throw new TException("Can't create destination dir to copy: " + dstDir);

                out = new File( dstPath );
            }
        }

        // A directory destination receives the file under the source's name, so copying "a/x.txt"
        // to "out" writes "out/x.txt".
        if( out.isDirectory() )
            out = new File( out, in.getName() );
        else if( out.exists() && !out.canWrite() )
            throw new TException("Can't copy to file. Destination file is write-protected: " + out.getPath());

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try
        {
            inChannel = new FileInputStream( in ).getChannel();
            outChannel = new FileOutputStream( out ).getChannel();
            // one transfer may move fewer bytes than asked
            for( long position = 0; position < inChannel.size(); )
                position += inChannel.transferTo( position, inChannel.size() - position, outChannel );
            // force(true) pushes content and metadata to storage before the channels close.
            inChannel.force( true );
            outChannel.force( true );
        }
        catch( Exception e )
        { throw new TException( e ); }
        finally
        {
            // Errors while closing are swallowed, so they never replace an exception thrown by the
            // copy.
            try
            {
                if( inChannel != null )
                    inChannel.close();

                if( outChannel != null )
                    outChannel.close();
            }
            catch( Exception e )
            {}
        }
    }

    /**
     * Collects components from leaf to root through getParentFile, inserting each at the front and
     * skipping empty names. An absolute path also gets a leading root element: the text through
     * the first ':' if there is one, otherwise "". So "/usr/lib" gives ["", "usr", "lib"], and
     * relative "a/b" gives ["a", "b"].
     */
    public static String[] SplitFilePath( final String path )
    {
        ArrayList<String>   list = new ArrayList<String>();
        File                file = new File( path );
        int                 idx;
        String              root = null;

        if( file.isAbsolute() )
        {
            idx = path.indexOf( ':' );
            if( idx != -1 )
                root = path.substring(0, idx + 1 );
            else
                root = "";
        }

        do
        {
            if( !file.getName().isEmpty() )
                list.add( 0, file.getName() );
            file = file.getParentFile();
        }
        while( file != null );

        if( root != null )
            list.add( 0, root );

        return list.toArray( new String[0] );
    }

    /**
     * Matches whole components, not characters, so "/usr/lib" starts with "/usr" but not with
     * "/us". The leading root element keeps an absolute path from matching a relative one. An
     * empty subPath matches anything, and an empty path matches only an empty subPath.
     */
    public static boolean PathStartsWithIgnoreCase( final String path, final String subPath )
    {
        if( path.isEmpty() )
            return subPath.isEmpty();
        else if( subPath.isEmpty() )
            return true;

        String[] pathElems = SplitFilePath( path );
        String[] subPathElems = SplitFilePath( subPath );

        if( subPathElems.length > pathElems.length )
            return false;

        for( int i = 0; i < subPathElems.length; i++ )
        {
            if( !subPathElems[i].equalsIgnoreCase( pathElems[i] ) )
                return false;
        }

        return true;
    }

    /**
     * Works like PathStartsWithIgnoreCase, but components must match case-sensitively.
     */
    public static boolean PathStartsWith( final String path, final String subPath )
    {
        if( path.isEmpty() )
            return subPath.isEmpty();
        else if( subPath.isEmpty() )
            return true;

        String[] pathElems = SplitFilePath( path );
        String[] subPathElems = SplitFilePath( subPath );

        if( subPathElems.length > pathElems.length )
            return false;

        for( int i = 0; i < subPathElems.length; i++ )
        {
            if( !subPathElems[i].equals( pathElems[i] ) )
                return false;
        }

        return true;
    }

    /**
     * CheckPathEnd runs first, so "/a/b" and "/a/b/" compare equal. The length test is then a
     * quick reject, and the remaining components are compared ignoring case.
     */
    public static boolean PathsEqualIgnoreCase( String path1, String path2 )
    {
        path1 = CheckPathEnd( path1 );
        path2 = CheckPathEnd( path2 );

        if( path1.length() != path2.length() )
            return false;

        String[] pathElems1 = SplitFilePath( path1 );
        String[] pathElems2 = SplitFilePath( path2 );

        if( pathElems1.length != pathElems2.length )
            return false;

        for( int i = 0; i < pathElems1.length; i++ )
        {
            if( !pathElems1[i].equalsIgnoreCase( pathElems2[i] ) )
                return false;
        }

        return true;
    }

    /**
     * Case-sensitive counterpart of PathsEqualIgnoreCase.
     */
    public static boolean PathsEqual( String path1, String path2 )
    {
        path1 = CheckPathEnd( path1 );
        path2 = CheckPathEnd( path2 );

        if( path1.length() != path2.length() )
            return false;

        String[] pathElems1 = SplitFilePath( path1 );
        String[] pathElems2 = SplitFilePath( path2 );

        if( pathElems1.length != pathElems2.length )
            return false;

        for( int i = 0; i < pathElems1.length; i++ )
        {
            if( !pathElems1[i].equals( pathElems2[i] ) )
                return false;
        }

        return true;
    }

    /**
     * Joins the components from startIdx onward with '/', whatever separator the input used.
     * Because the root element sits at index 0, "/usr/lib" with index 1 gives "usr/lib". An
     * out-of-range index gives "".
     */
    public static String GetSubPath( final String path, int startIdx )
    {
        String[] pathElems = SplitFilePath( path );

        if( startIdx < 0 || startIdx >= pathElems.length )
            return "";

        String subPath = "";
        for( int i = startIdx; i < pathElems.length; i++ )
        {
            if( i > startIdx )
                subPath = subPath.concat( "/" );
            subPath = subPath.concat( pathElems[i] );
        }

        return subPath;
    }

    /**
     * The root element is counted too, so "/usr/lib" has 3 components.
     */
    public static int GetPathComponentsCount( String path )
    {
        String[] pathElems = SplitFilePath( path );

        return pathElems.length;
    }

    public static String GetWindowsStylePath( String path )
    {
        String[] pathElems = SplitFilePath( path );
        String winStylePath = "";

        for( int i = 0; i < pathElems.length; i++ )
        {
            if( i > 0 )
                winStylePath = winStylePath.concat( "\\" );

            winStylePath = winStylePath.concat( pathElems[i] );
        }

        return winStylePath;
    }

}

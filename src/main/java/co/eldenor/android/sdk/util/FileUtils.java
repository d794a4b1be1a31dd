/*
 * Saves, opens and deletes files in the app's private internal storage through a Context. Failures
 * are reported by return value and log entries instead of exceptions. Both save overloads copy the
 * full content with Spring's FileCopyUtils and then close the output stream in a finally block.
 */
package co.eldenor.android.sdk.util;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.util.FileCopyUtils;

public final class FileUtils {

    private static final String TAG = FileUtils.class.getName();

    private FileUtils() {
    }

    public static boolean save( Context context, byte[] content, String fileName ) {
        OutputStream outputStream;
        try {
            // MODE_PRIVATE writes the file for this app only and replaces any existing file of the
            // same name.
            outputStream = context.openFileOutput( fileName, Context.MODE_PRIVATE );
        } catch ( IOException e ) {
            Log.e( TAG, "Failed to open file output stream for attachment content", e );
            return false;
        }
        try {
            FileCopyUtils.copy( content, outputStream );
        } catch ( IOException e ) {
            Log.e( TAG, "Failed to copy attachment content to internal storage", e );
            return false;
        } finally {
            try {
                outputStream.close();
            } catch ( IOException e ) {
                Log.e( TAG, "Failed to close file output stream for attachment content", e );
            }
        }

        return true;
    }

    public static long save( Context context, InputStream contentInput, String fileName ) {
        OutputStream outStream;
        try {
            outStream = context.openFileOutput( fileName, Context.MODE_PRIVATE );
        } catch ( IOException e ) {
            Log.e( TAG, "Failed to open file output stream for attachment content", e );
            return -1;
        }
        // Stays -1 when the copy throws, the same value returned when the file cannot be opened.
        long copiedAmount = -1;
        try {
            // FileCopyUtils returns the number of bytes copied, for example 2048 for a 2 KB
            // stream.
            copiedAmount = FileCopyUtils.copy( contentInput, outStream );
        } catch ( IOException e ) {
            Log.e( TAG, "Failed to copy attachment content to internal storage", e );
        } finally {
            try {
                outStream.close();
            } catch ( IOException e ) {
                Log.e( TAG, "Failed to close file output stream for attachment content", e );
            }
        }

        return copiedAmount;
    }

    /**
     * The caller owns the returned stream and must close it. Null means the file was not found.
     */
    public static InputStream load( Context context, String fileName ) {
        InputStream inputStream;
        try {
            inputStream = context.openFileInput( fileName );
        } catch ( FileNotFoundException e ) {
            Log.w( TAG, "Failed to find file " + fileName );
            return null;
        }
        return inputStream;
    }

    public static boolean delete( Context adminContext, String fileName ) {
        // Context.deleteFile returns false when the file could not be deleted, including when it
        // does not exist.
        return adminContext.deleteFile( fileName );
    }
}
